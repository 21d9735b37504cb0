/*
 * Turns JDBC query results into a column-oriented JSON object with nbCol, nbRow and cols. Each
 * column is a ColumnInfo holding its label, a simplified type code, the database type name and one
 * value per row. One reqData overload builds a row-limited SELECT for a table name using a
 * database-type code. The other runs caller SQL inside a read-only transaction that is always
 * rolled back. Both overloads hand the result set to buildResult, and toDataType's codes decide
 * how each value is converted. A separate pair of methods runs native SQL through a Hibernate
 * session with paging.
 */
package com.daldaria.common.util;

import com.daldaria.data.json.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.json.simple.JSONAware;

public class DBTable 
{
    /**
     * Simplified type codes stored in ColumnInfo.type and written to the JSON type field.
     * buildResult uses them to pick the Java type of each value.
     */
    public final static int TYP_DATA_STRING = 1;
    public final static int TYP_DATA_INTEGER = 2;
    public final static int TYP_DATA_DOUBLE = 3;
    public final static int TYP_DATA_DATETIME = 4;
    public final static int TYP_DATA_BOOLEAN = 5;
    public final static int TYP_DATA_OTHER = 0;
    
    /**
     * Manual demo: connects over JDBC, prints 3 rows of one table using type code 400, then prints
     * up to 100 rows of a raw SELECT on the same table.
     */
    public static void main(String[] args) throws Exception
    {
        String dbUrl="jdbc:postgresql://localhost:5432/rissi";
        String dbDriver = "org.postgresql.Driver";
        String dbUser = "root";
        String dbPwd = "";
        
        String sql="SELECT * FROM ta_mat_material";
        
        // create a connection to the database
        Class.forName(dbDriver);
        Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPwd);
        
        int maxRows=3;
        JSONObject obj;
        obj = reqData(conn, "ta_mat_material", maxRows, 400);
        System.out.println(obj.toJSONString());
        
        System.out.println("=======================================================================");
        obj = reqData(conn, sql, 100);
        System.out.println(obj.toJSONString());
    }

    /**
     * Types not listed here, such as NUMERIC, FLOAT or BIT, map to TYP_DATA_OTHER, so their values
     * stay in string form.
     */
    private static int toDataType(int type)
    {
        switch (type)
        {
        case Types.BIGINT:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
            return TYP_DATA_INTEGER;
        case Types.DECIMAL:
        case Types.DOUBLE:
        case Types.REAL:
            return TYP_DATA_DOUBLE;
        case Types.CHAR:
        case Types.NCHAR: 
        case Types.NVARCHAR: 
        case Types.VARCHAR:
        case Types.LONGVARCHAR: 
        case Types.LONGNVARCHAR: 
            return TYP_DATA_STRING;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
        case Types.TIME_WITH_TIMEZONE:
            return TYP_DATA_DATETIME;
        case Types.BOOLEAN:
            return TYP_DATA_BOOLEAN;
        }
        return TYP_DATA_OTHER;
    }
    
    /**
     * One result column. Values are added one per row in row order, so getValue(i) returns row i's
     * value, with null for SQL NULL. JSONAware lets a column be nested directly inside the result
     * object.
     */
    static class ColumnInfo implements JSONAware
    {
        private String label;
        private int type;
        private String typeName;
        private List values;
        public ColumnInfo(String label, int type, String typeName)
        {
            super();
            values=new ArrayList();
            this.label=label;
            this.type=type;
            this.typeName=typeName;
        }
        public String label()
        {
            return this.label;
        }
        public int type()
        {
            return this.type;
        }
        public String typeName()
        {
            return this.typeName;
        }
        public void addValue(Object value)
        {
            values.add(value);
        }
        public Object getValue(int i)
        {
            return values.get(i);
        }
        public String toJSONString()
        {
            JSONObject o=new JSONObject();
            o.put("label", label);
            o.put("type", type);
            o.put("typeName", typeName);
            o.put("values", values);
            return o.toJSONString();
        }
    }
 
    /**
     * Reads up to maxRows rows of a database table into a JSON object.
     * @param conn Connection to database
     * @param tableName Name of table to be read
     * @param maxRows maximum number of rows to read
     * @param dbType database type, selects the row limiting syntax
     * @return the column data, or null on error.
     * @throws Exception 
     */
    public static JSONObject reqData(Connection conn, String tableName, int maxRows, int dbType) throws Exception 
    {
        // Null or empty arguments and a closed connection are reported on stderr and yield null
        // instead of an exception.
        if (conn == null) {
            System.err.println("DBTablePrinter Error: No connection to database (Connection is null)!");
            return null;
        }
        if (tableName == null) {
            System.err.println("DBTablePrinter Error: No table name (tableName is null)!");
            return null;
        }
        if (tableName.length() == 0) {
            System.err.println("DBTablePrinter Error: Empty table name!");
            return null;
        }

        Statement stmt = null;
        ResultSet rs = null;
        try {
            // check if connection is valid
            if (conn.isClosed()) {
                System.err.println("DBTablePrinter Error: Connection is closed!");
                return null;
            }

            String sqlSelectAll = null;
            // Codes 100 and 400, and any unknown code, use FETCH FIRST n ROWS ONLY; 200 uses
            // SELECT TOP n; 300 uses LIMIT n. For example, code 300 with maxRows 3 gives SELECT *
            // FROM t LIMIT 3.
            switch (dbType)
            {
            case 100: //ORACLE
            case 400: //POSTGRESQL
                sqlSelectAll=new StringBuilder("SELECT * FROM ").append(tableName).append(" FETCH FIRST ").append(maxRows).append(" ROWS ONLY ").toString();
                break;
            case 200: //MSSQL SERV
                sqlSelectAll=new StringBuilder("SELECT TOP ").append(maxRows).append(" * FROM ").append(tableName).toString();
                break;
            case 300: //MYSQL
                sqlSelectAll=new StringBuilder("SELECT * FROM ").append(tableName).append(" LIMIT ").append(maxRows).toString();
                break;
            default:
                sqlSelectAll=new StringBuilder("SELECT * FROM ").append(tableName).append(" FETCH FIRST ").append(maxRows).append(" ROWS ONLY ").toString();
            }
            
            stmt = conn.createStatement();
            // The row cap is applied three times: in the SQL text, by the driver through
            // setMaxRows, and again by buildResult's own counter.
            stmt.setFetchSize(maxRows);
            stmt.setMaxRows(maxRows);
            rs = stmt.executeQuery(sqlSelectAll);
            
            return buildResult(rs, maxRows);

        } catch (SQLException e) {
            // Only SQLException is turned into a null result. Other exceptions propagate to the
            // caller.
            System.err.println("SQL exception in DBTablePrinter. Message:");
            System.err.println(e.getMessage());
            return null;
        } finally {
            // Closing the statement also closes its result set under JDBC, so the later rs.close()
            // has no further effect. Errors during cleanup are ignored.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                // ignore
            }
        }
    }
    
    /**
     * Reads up to maxRows rows of a query into a JSON object. The query runs in a read-only transaction of its own,
     * rolled back at the end, so it changes nothing; the connection must be in auto-commit mode.
     */
    public static JSONObject reqData(Connection conn, String sql, int maxRows) throws Exception
    {
        // A non-positive maxRows becomes 10000 rows.
        if (maxRows <= 0)
            maxRows = 10000;

        // The original read-only flag is saved so the finally block can restore it.
        boolean readOnly=conn.isReadOnly();
        // Only auto-commit connections are accepted, because the finally block rolls back and
        // turns auto-commit back on. On a connection with an open transaction, that would discard
        // and change the caller's pending work.
        if (!conn.getAutoCommit())
        {
            throw new Exception("SQL command is not authorized!");
        }
        // The read-only flag and the explicit transaction let the final rollback undo anything the
        // statement did.
        conn.setReadOnly(true);
        conn.setAutoCommit(false);
        try (Statement stmt = conn.createStatement())
        {
        stmt.setFetchSize(maxRows);
        stmt.setMaxRows(maxRows);
        ResultSet rs = stmt.executeQuery(sql);
        
        // The statement is closed by try-with-resources before the finally block rolls back.
        return buildResult(rs, maxRows);
        } finally {
            // Auto-commit is restored to true, which the check above guarantees was its original
            // value.
            conn.rollback();
            conn.setAutoCommit(true);
            conn.setReadOnly(readOnly);
        }
    }

    /**
     * A non-positive rowMax means no row limit. A null or closed result set gives null, and an
     * SQLException is logged and rethrown.
     */
    private static JSONObject buildResult(ResultSet rs, int rowMax) throws SQLException
    {
        try 
        {
            if (rowMax <= 0)
                rowMax = Integer.MAX_VALUE;
            
            // check if result set is valid
            if (rs == null) 
            {
                System.err.println("DBTablePrinter Error: Result set is null!");
                return null;
            }
            if (rs.isClosed()) {
                System.err.println("DBTablePrinter Error: Result Set is closed!");
                return null;
            }
            
            JSONObject result=new JSONObject();
            
            // get the resultset metadata to know the column names, types, etc.
            ResultSetMetaData rsmd = rs.getMetaData();
            final int colCount = rsmd.getColumnCount(); 
            List<ColumnInfo> columns=new ArrayList<ColumnInfo>();
            List<String> tabNames=new ArrayList<String>();

            // JDBC column indexes start at 1 while the columns list starts at 0, which is why
            // values are read with i+1 below.
            for (int i = 1; i <= colCount; i++) 
            {
                // get label, type and typeName of that column and put that info into the list of column infos
                String colLab = rsmd.getColumnLabel(i);
                String colTypName = rsmd.getColumnTypeName(i);
                int colTyp = rsmd.getColumnType(i);
                colTyp=toDataType(colTyp);
                ColumnInfo c=new ColumnInfo(colLab, colTyp, colTypName);
                columns.add(c);
                if (!tabNames.contains(rsmd.getTableName(i)))
                    tabNames.add(rsmd.getTableName(i));
            }

            int typ; ColumnInfo col;
            int rowCount=0;
            // read each row into the column value lists
            while (rs.next()) 
            {
                for (int i = 0; i < colCount; i++)
                {
                    col=columns.get(i);
                    typ=col.type();
                    // Each value is first read as a string so that SQL NULL stays null whatever
                    // the column type. A non-null value is re-read as Boolean, Double or Long by
                    // type code, for example an INTEGER column holding 42 becomes Long 42. Dates
                    // and other types keep the driver's string form.
                    Object val=rs.getString(i+1);
                    if (val != null)
                    {
                        switch (typ)
                        {
                        case TYP_DATA_BOOLEAN:
                            val=rs.getBoolean(i+1);
                            break;
                        case TYP_DATA_DOUBLE:
                            val=rs.getDouble(i+1);
                            break;
                        case TYP_DATA_INTEGER:
                            val=rs.getLong(i+1);
                            break;
                        default:
                            break;
                        }
                    }
                    col.addValue(val);
                }
                // The limit is checked after each row is stored, so a rowMax of 3 stops after the
                // third row without calling next() again.
                rowCount++;
                if (rowCount >= rowMax)
                    break;
            }
            // Closing twice does no harm, since JDBC close on an already closed result set has no
            // effect.
            rs.close();

            // The result holds the column count, the number of rows read and the list of
            // ColumnInfo objects.
            result.put("nbCol", colCount);
            result.put("nbRow", rowCount);
            result.put("cols", columns);
            return result;
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                // ignore
            }
        }
    }
    
    /**
     * Builds a Hibernate configuration from the connection settings alone. The session factory and
     * session are both closed by try-with-resources once the query returns.
     */
    private static List queryWithHibernate(String dbUrl, String dbDriver, String dbUser, String dbPwd, String sql, int rowBegin, int nbRow) throws Exception
    {
        Configuration conf=new Configuration();
        conf.setProperty("hibernate.connection.driver_class", dbDriver);
        conf.setProperty("hibernate.connection.url", dbUrl);
        conf.setProperty("hibernate.connection.username", dbUser);
        conf.setProperty("hibernate.connection.password", dbPwd);
              
        try (SessionFactory sessFactory=conf.buildSessionFactory(); Session sess=sessFactory.openSession())
        {
        return runQuery(sess, rowBegin, nbRow, sql);
        }
    }

    /**
     * params alternate between name and value, so ("id", 5, "code", "x") binds :id to 5 and :code
     * to "x", and an odd count throws. With rowBegin 20 and nbRow 10, the query returns rows 21 to
     * 30 of the result.
     */
    private static List runQuery(Session sess, int rowBegin, int nbRow, String sql, Object... params) throws Exception
    {
        sess.setDefaultReadOnly( true );
        SQLQuery query=sess.createSQLQuery(sql);
        if (params != null && params.length > 0)
        {
            if (params.length % 2 != 0)
                throw new Exception("Ex in Params.length");
            String colName; Object val;
            for (int i = 0; i < params.length; i+=2)
            {
                colName=(String)params[i];
                val=params[i+1];
                query.setParameter(colName, val);
            }
        }
        query.setFirstResult(rowBegin);
        query.setMaxResults(nbRow);        
        return query.list();
    }
}
