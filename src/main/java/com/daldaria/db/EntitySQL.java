/*
 * Builds a select query string step by step from entity classes, each named in the text by its
 * fully qualified class name and an alias. The constructor writes the aliases t1, t2, … into a
 * static field named alias on each class, in argument order, and reqFrom and reqJoin read them
 * back, so construction must come first. Builder methods return this for chaining.
 */
package com.daldaria.db;

import java.lang.reflect.Field;

public class EntitySQL {
	
	private String sql_select = "", sql_from = "", sql_group = "", sql_having = "", sql_where = "", sql_order = ""; 
	private static final String FIELD_ALIAS = "alias";
	
	public EntitySQL(Class ... clz) throws Exception
	{	
		int count = 0; 
		for(Class cl : clz)
		{
			count++;
			Field field = cl.getDeclaredField(FIELD_ALIAS);	
			if(field != null) {
				field.setAccessible(true);			
				// The alias field is set with a null target, so it must be static; it is then
				// shared by all EntitySQL objects, and a later construction overwrites earlier
				// aliases.
				field.set(null, "t" + count);	
			}			
		}		
	}

	public EntitySQL reqSelect(String... fields)
	{
		sql_select = (sql_select.length() == 0) ? "select " : sql_select + ",";
		for(String f : fields) sql_select += f + ",";
		// Drops the trailing comma: reqSelect("a","b") gives "select a,b", and a later reqSelect("c") "select a,b,c".
		sql_select = sql_select.substring(0, sql_select.length() - 1);
		return this;
	}
	
	public EntitySQL reqFrom(Class... clz) throws Exception
	{		
		sql_from = (sql_from.length() == 0) ? "from " : sql_from + ",";
		for(Class cl : clz)
		{						
			Field alias = cl.getDeclaredField(FIELD_ALIAS);
			sql_from += cl.getName() + " " + (String)alias.get(null) + ",";
		}
		sql_from = sql_from.substring(0, sql_from.length() - 1);
		return this;
	}
	
	
	public EntitySQL reqJoin(String type, Class clz, String cond) throws Exception
	{
		Field alias = clz.getDeclaredField(FIELD_ALIAS);
		// Appends to the from part, so it follows reqFrom; e.g. reqJoin("left", B.class, cond)
		// adds " left join" then B's full name, "t2 on" and cond, when B was the second
		// constructor argument.
		sql_from += " " + type + " join " + clz.getName() + " " + (String)alias.get(null) + " on " + cond;
		return this;
	}
	
	public EntitySQL reqWhere(String pre, String cond) throws Exception
	{
		if(sql_where.length() == 0) sql_where = "where ";
		if(pre == null) pre = "";
		sql_where += pre + " " + cond;
		return this;
	}
	
	public String reqSQLSelect() {
		return sql_select + " " + sql_from + " " + sql_group + " " + sql_having + " " + sql_where + " " + sql_order;
	}

}
