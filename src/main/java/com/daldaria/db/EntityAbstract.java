/*
 * Base class for entities whose attributes are read and written by name, using reflection on the
 * fields declared by the concrete subclass. Every typed getter and setter goes through the private
 * get and set helpers. set compares the old and new values and reports only real changes as {old,
 * new} pairs, which the bulk setters gather into a map keyed by field name. Two static switches,
 * shared by all entities, control debug printing of skipped assignments and UTF-8 encoding of
 * incoming strings. The class also builds a tree from a flat list through the I_ID, I_Parent and
 * O_Children fields.
 */
package com.daldaria.db;

import com.daldaria.common.tool.ToolJSON;
import com.daldaria.common.tool.ToolString;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * T is the type accepted by doMergeWith. Lookups only see fields declared on the runtime class, so
 * the subclass must declare the named fields itself rather than inherit them.
 */
public abstract class EntityAbstract<T> implements Serializable {
	
	/**
	 * Both switches are static, so each affects every entity: debug prints to standard error the
	 * message of each assignment the bulk setters skip, and encode-URL passes String values
	 * through ToolString.reqEncodeUTF8 before they are compared and stored.
	 */
	private static boolean mode_Debug = false, mode_EncodeURL = false;
	
	public static void setModeDebug(boolean yes) { mode_Debug = yes; }
	public static void setModeEncodeURL(boolean yes) { mode_EncodeURL = yes; }

	/**
	 * Field names looked up by reflection; reqId, doInitDBFlag and doBuildTreeStructure only find
	 * fields declared with exactly these names.
	 */
	public static final String ATT_NAME_I_ID = "I_ID";
	public static final String ATT_NAME_I_PARENT = "I_Parent";
	public static final String ATT_NAME_O_CHILDREN = "O_Children";

	public static final String ATT_NAME_I_DB_FLAG = "I_DB_Flag";
	public static final int DB_FLAG_VAL_NORMAL = 0;
	public static final int DB_FLAG_VAL_DEL = 1;

	public Integer reqId() {
		// The cast expects I_ID to hold an Integer; a missing field already comes back as null
		// from get.
		return (Integer) get(this, ATT_NAME_I_ID);
	}
	
	public abstract Serializable reqRef();
	public abstract void doMergeWith(T otherObj);
	
	////////////////////////////////////////////////////////////////////
	public final Object req(String attName)
	{
		// Returns the raw value, or null both when the field holds null and when it is missing or
		// unreadable.
		return get(this, attName);
	}	
	
	//data getters
	public final Map<String, Object> reqMapAttr(String... attrFilter) throws Exception { return reqMapAttr(this, attrFilter); }
			
	//data setters	
	public final Object[] reqSet(String attName, Object newValue) throws Exception { return set(this, attName, newValue); }
	/**
	 * Arguments alternate name and value, e.g. reqSetAttr("I_ID", 5, "I_Parent", 1); the result
	 * maps each name whose value actually changed to {old, new}.
	 */
	public final Map<String, Object[]> reqSetAttr(Object... lstParam) throws Exception { return setAttributsFromLstObj(this, lstParam); }
	/**
	 * attrFilter lists names to exclude, not names to keep.
	 */
	public final Map<String, Object[]> reqSetAttrFromMap(Map<String, Object> tabValue, String... attrFilter) throws Exception { return setAttributsFromMap(this, tabValue, attrFilter); }
	public final Map<String, Object[]> reqSetAttrFromEntity(EntityAbstract entity, String... attrFilter) throws Exception
	{ 
		// The filter is applied while reading the other entity, so the fields it names are never
		// copied; names this class does not declare, or values of an incompatible type, are
		// skipped without failing the call.
		Map<String, Object> tabValue = reqMapAttr(entity, attrFilter);		
		return setAttributsFromMap(this, tabValue);
	}
	public final Map<String, Object[]> reqSetAttrFromJson(JSONObject tabValue, String... attrFilter) throws Exception { return setAttributsFromJson(this, tabValue, attrFilter); }
	/**
	 * Any failure, such as the field being absent, is swallowed by setAttributsFromLstObj.
	 */
	public void doInitDBFlag() throws Exception { setAttributsFromLstObj(this, ATT_NAME_I_DB_FLAG, DB_FLAG_VAL_NORMAL); }

	///////////////////////////////////////////////////
	//BY REFLECTION
	
	private static final Object get(EntityAbstract ent, String attName)
	{
		try {
			Class<? extends Object> clazz = ent.getClass();
			// getDeclaredField ignores fields inherited from a superclass, so such names end in
			// the catch.
			Field field = clazz.getDeclaredField(attName);
			if(field == null) return null;
			field.setAccessible(true);
			// Every reflective failure yields null, so callers cannot tell a missing field from a
			// null value.
			return field.get(ent);
		} catch (Exception e) {return null; }
    }
    
    //set a new value / return the old value and the new one
	private static final Object[] set(EntityAbstract ent, String attName, Object newValue) throws Exception
	{
		// Returns {oldValue, newValue} only when the stored value really changes, otherwise null,
		// so the bulk setters record only true changes; JSONObject and JSONArray values are
		// ignored the same way.
		Class<? extends Object> clazz = ent.getClass();		
		Field field = clazz.getDeclaredField(attName);
		if(field == null) throw new Exception("Err: Cannot find field " + attName);
		
		//check type compatibility: exception
		if(newValue instanceof JSONObject || newValue instanceof JSONArray) return null;
		// A null value skips the type check.
		if(newValue != null && !canBeAssignableFrom(field, newValue)) throw new Exception("Err: data type of param is not the same with one of field");
		
		// Encoding happens before the comparison, so a raw string whose encoded form equals the
		// stored value is not reported as a change.
		if(mode_EncodeURL && newValue != null && newValue instanceof String) newValue = ToolString.reqEncodeUTF8((String)newValue);
		
		try {
			field.setAccessible(true);
			Object oldValue = field.get(ent); 
			if(newValue != null) {
				// Compared with equals, so assigning Integer 5 over a stored 5 changes nothing and
				// returns null.
				if(!newValue.equals(oldValue)) {
					field.set(ent, newValue);
					return new Object[] {oldValue, newValue};	
				}
			}else {
				// A null new value counts as a change only when the stored value is non-null.
				if(oldValue != null) {
					if(!oldValue.equals(newValue)) {
						field.set(ent, newValue);
						return new Object[] {oldValue, newValue};
					}
				}
			}
		}catch(Exception e) {
			// Wraps reflective errors, e.g. storing null in a primitive field.
			throw new Exception("Problem with data type : " + e.getMessage());	
		}
		return null;
	}
	
	//Set attributs values from list of objects: Params ordered by couple of (attName, value)
	private static final Map<String, Object[]> setAttributsFromLstObj(EntityAbstract ent, Object... lstParam) throws Exception
	{
		// An odd length fails the whole call before any field is touched.
		if(lstParam.length % 2 != 0) throw new Exception("Error in params, the length of params must be even");
		Hashtable<String, Object[]> tab = new Hashtable<String, Object[]>();
		
		// Each pair is applied on its own: a non-String name, an unknown field or a wrong type
		// skips only that pair, and the message is printed when debug mode is on.
		for(int i = 0; i < lstParam.length; i += 2) {
			try
			{
				String attName = (String)lstParam[i];
				Object newValue = lstParam[i + 1];				
				Object[] pairValue = set(ent, attName, newValue);
				if(pairValue != null) tab.put(attName, pairValue);
			}catch(Exception e) {
				if(mode_Debug) System.err.println(e.getMessage());
			}
		}
		return tab;
	}
	
	/**
	 * Applies each map entry except keys listed in attrFilter and returns the changed fields as
	 * name to {old, new}; a failing entry is skipped, as in setAttributsFromLstObj.
	 */
	private static final Map<String, Object[]> setAttributsFromMap(EntityAbstract ent, Map<String, Object> tabValue, String... attrFilter) throws Exception
	{		
		if(tabValue == null) throw new Exception("Error in params");
		HashSet<String> dict = new HashSet<String>();
		if(attrFilter != null && attrFilter.length > 0)
		{
			for(String s : attrFilter) dict.add(s);
		}
		Hashtable<String, Object[]> tab = new Hashtable<String, Object[]>();
		for(Map.Entry<String, Object> e : tabValue.entrySet()) {
			try {
				String attName = e.getKey();
				if(dict.contains(attName)) continue;
				Object newValue = e.getValue();
				Object[] pairValue = set(ent, attName, newValue);
				if(pairValue != null) tab.put(attName, pairValue);				
			}catch(Exception ex) {
				if(mode_Debug) System.err.println(ex.getMessage());
			}
		}
		return tab;
	}
	
	
	/**
	 * Same as setAttributsFromMap, but iterates the entries of a JSONObject; nested JSON values
	 * are ignored because set returns null for them.
	 */
	private final Map<String, Object[]> setAttributsFromJson(EntityAbstract ent, JSONObject tabValue, String... attrFilter) throws Exception
	{		
		if(tabValue == null) throw new Exception("Error in params");
		
		HashSet<String> dict = new HashSet<String>();
		if(attrFilter != null && attrFilter.length > 0)
		{
			for(String s : attrFilter) dict.add(s);
		}
		Hashtable<String, Object[]> tab = new Hashtable<String, Object[]>();
		for(Object en : tabValue.entrySet()) {
			try {
				@SuppressWarnings("unchecked")
				Map.Entry<String, Object> e = (Map.Entry<String, Object>)en;			
				String attName = e.getKey();
				if(dict.contains(attName)) continue;
				Object newValue = e.getValue();
				Object[] pairValue = set(ent, attName, newValue);
				if(pairValue != null) tab.put(attName, pairValue);
			}catch(Exception ex) {
				if(mode_Debug) System.err.println(ex.getMessage());
			}
		}
		return tab;
	}
	 
	
	///////////////////////////////////////////////////
	//BY REFLECTION: Get List of fields with same type of a specific field
    protected static final List<Field> getFields(EntityAbstract ent, Class type) {
    	// Keeps fields whose declared type equals the given type or is a supertype of it, e.g.
    	// with type ArrayList, fields declared as List or Object match.
    	List<Field> list = new ArrayList<Field>();
    	Class<?> clazz = ent.getClass();
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getType().isAssignableFrom(type)) {
                list.add(f);
            }
        }
        return list;
    }
    
    /**
     * Same as the instance doInitDBFlag, but applied to the given entity.
     */
    protected final void doInitDBFlag(EntityAbstract ent) throws Exception {
    	setAttributsFromLstObj(ent, ATT_NAME_I_DB_FLAG, DB_FLAG_VAL_NORMAL);
    }
    
    /**
     * For an Integer, Float, Double, Character, Long, Short, Boolean or Byte field, the value's
     * class must be exactly that wrapper, e.g. an Integer field rejects a Long or Short value.
     */
    private static boolean isAssignableFrom(Field field, Object obj) {
    	if (field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
    		if(obj.getClass().equals(Integer.class) || field.getType().equals(int.class)) return true;
    		return false;
    	}
    	if (field.getType().equals(Float.class) || field.getType().equals(float.class))  {
    		if(obj.getClass().equals(Float.class) || field.getType().equals(float.class)) return true;
    		return false;
    	}
    	if (field.getType().equals(Double.class) || field.getType().equals(double.class))  {
    		if(obj.getClass().equals(Double.class) || field.getType().equals(double.class)) return true;
    		return false;
    	}    		
    	if (field.getType().equals(Character.class) || field.getType().equals(char.class))  {
    		if(obj.getClass().equals(Character.class) || field.getType().equals(char.class)) return true;
    		return false;
    	}    		
    	if (field.getType().equals(Long.class) || field.getType().equals(long.class)) {
    		if(obj.getClass().equals(Long.class) || field.getType().equals(long.class)) return true;
    		return false;
    	}
    	if (field.getType().equals(Short.class) || field.getType().equals(short.class))  {
    		if(obj.getClass().equals(Short.class) || field.getType().equals(short.class)) return true;
    		return false;
    	}
    	if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) {
    		if(obj.getClass().equals(Boolean.class) || field.getType().equals(boolean.class)) return true;
    		return false;
    	}
    	if (field.getType().equals(Byte.class) || field.getType().equals(byte.class)) {
    		if(obj.getClass().equals(Byte.class) || field.getType().equals(byte.class)) return true;
    		return false;
    	}
    	// Other field types accept any value whose class is the field type or a subclass of it.
    	return field.getType().isAssignableFrom(obj.getClass());
    }
    
    public static boolean canBeAssignableFrom(Field field, Object obj) {
    	return isAssignableFrom(field, obj);
    }
    
    /**
     * Codes returned by reqDataType; there is no separate short code, and short fields report
     * INT_TYPE.
     */
    final static int NULL_TYPE = 0, INT_TYPE = 1, LONG_TYPE = 2, DOUBLE_TYPE = 3, FLOAT_TYPE = 4, BYTE_TYPE = 5, BOOLEAN_TYPE = 6, CHAR_TYPE = 7;
    
    /**
     * Any other field type, such as String or Date, gives NULL_TYPE, as does a missing field after
     * its stack trace is printed.
     */
    public int reqDataType(String attName) {
    	
    	Class<? extends Object> clazz = this.getClass();
    	try {
    		Field field = clazz.getDeclaredField(attName);
    		if (field.getType().equals(Integer.class) || field.getType().equals(int.class)) return INT_TYPE;
            if (field.getType().equals(Float.class) || field.getType().equals(float.class)) return FLOAT_TYPE;
            if (field.getType().equals(Double.class) || field.getType().equals(double.class)) return DOUBLE_TYPE;
            if (field.getType().equals(Character.class) || field.getType().equals(char.class)) return CHAR_TYPE;
            if (field.getType().equals(Long.class) || field.getType().equals(long.class)) return LONG_TYPE;
            if (field.getType().equals(Short.class) || field.getType().equals(short.class)) return INT_TYPE;
            if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)) return BOOLEAN_TYPE;
            if (field.getType().equals(Byte.class) || field.getType().equals(byte.class)) return BYTE_TYPE;
    		return NULL_TYPE;
    	} catch (NoSuchFieldException | SecurityException e) {
    		e.printStackTrace();
    		return NULL_TYPE;
    	}     	    	
    }

    /**
     * Fills children with the entities from listAll whose I_Parent equals ent's I_ID, then
     * recurses into each child with its own O_Children list. Matches are removed from listAll,
     * which must be a mutable list. As a result each entity is attached at most once, and deeper
     * searches scan fewer items. Example: ent has I_ID 1 and listAll is [A(I_ID 2, parent 1),
     * B(I_ID 3, parent 2)]. A moves into children, then the call for A moves B into A's
     * O_Children.
     */
    public static void doBuildTreeStructure(EntityAbstract ent, List<EntityAbstract> listAll, List<EntityAbstract> children) {
    	if(listAll == null || children == null) return;
    	// ent needs a non-null Integer I_ID; unboxing null here throws NullPointerException.
    	int myID = (int)get(ent, ATT_NAME_I_ID);
    	
    	for(EntityAbstract o : listAll) {
    		Object parent = get(o, ATT_NAME_I_PARENT);
    		// Entities with no parent are roots and never match.
    		if(parent == null) continue;
    		if((int)parent == myID) children.add(o);	
    	}    	
    	
    	if(children.size() > 0) {
    		listAll.removeAll(children);
    		for(EntityAbstract o : children) {
        		// A null O_Children ends that branch through the null check at the top.
        		List lstChildren = (List)get(o, ATT_NAME_O_CHILDREN);
        		doBuildTreeStructure(o, listAll, lstChildren);
        	}
    	}    	
    }
    
    ////////////////////////////////////////////////////////////////
	//REQUETE
    
    public static final Map<String, Object> reqMapAttr(EntityAbstract entity, String... attrFilter) throws Exception
    {
    	// Returns a new map from name to value for the runtime class's own instance fields, minus
    	// the names in attrFilter; inherited fields are not included.
    	Class<? extends Object> clazz = entity.getClass();
		// getDeclaredFields also returns static fields of the subclass; they are left out below.
		Field[] fields = clazz.getDeclaredFields();
		if(fields == null) return null;
		HashSet<String> dict = new HashSet<String>();
		if(attrFilter != null && attrFilter.length > 0)
		{
			for(String s : attrFilter) dict.add(s);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for(Field f: fields) {
			String attName = f.getName();
			if(Modifier.isStatic(f.getModifiers())) continue;
			if(dict.contains(attName)) continue;
			f.setAccessible(true);			
			// Failures to read a field propagate as the method's exception instead of being
			// skipped.
			Object val = f.get(entity);	
			map.put(f.getName(), val);	
		}		
		return map;
    }
    
    
    public static Collection reqSetAttrValues(Collection listeEntities, String attrName)
    {
    	// A HashSet holds each distinct non-null value once, e.g. all I_Parent values of a list,
    	// and loses order; elements that are not entities are skipped.
    	Collection rs = new HashSet();
    	for(Object e : listeEntities)
    	{
    		if(e instanceof EntityAbstract) {
    			Object o = ((EntityAbstract)e).req(attrName);
    			if(o != null) rs.add(o);
    		}
    	}
    	return rs;
    }
    
    public static final Integer reqInt(EntityAbstract ent, String attName)
	{
		// Typed getters return null both for a missing field and for a value of another class;
		// reqStr converts any non-null value with toString.
		Object o = get(ent, attName);
		if(o instanceof java.lang.Integer) return (Integer)o;
    	return null;
	}
	
    public static final Double reqDouble(EntityAbstract ent, String attName)
	{
		Object o = get(ent, attName);
		if(o instanceof java.lang.Double) return (Double)o;
    	return null;
	}
    
    public static final String reqStr(EntityAbstract ent, String attName)
  	{
  		Object o = get(ent, attName);
  		if(o != null) return o.toString();
      	return null;
  	}
    
    public static final Boolean reqBool(EntityAbstract ent, String attName)
	{
		Object o = get(ent, attName);
		if(o instanceof java.lang.Boolean) return (Boolean)o;
    	return null;
	}
    
    public static final Date reqDate(EntityAbstract ent, String attName)
	{
		Object o = get(ent, attName);
		if(o instanceof java.util.Date) return (Date)o;
    	return null;
	}
    
    public static final List reqList(EntityAbstract ent, String attName)
	{
		Object o = get(ent, attName);
		if(o instanceof List) return (List)o;
    	return null;
	}
    
    public final Integer reqInt(String attName)
	{
		// Instance forms of the static typed getters above, with the same null rules.
		Object o = get(this, attName);
		if(o instanceof java.lang.Integer) return (Integer)o;
    	return null;
	}
	
    public final Double reqDouble(String attName)
	{
		Object o = get(this, attName);
		if(o instanceof java.lang.Double) return (Double)o;
    	return null;
	}
    
    public final String reqStr(String attName)
  	{
  		Object o = get(this, attName);
  		if(o != null) return o.toString();
      	return null;
  	}
    
    public final Boolean reqBool(String attName)
	{
		Object o = get(this, attName);
		if(o instanceof java.lang.Boolean) return (Boolean)o;
    	return null;
	}
    
    public final Date reqDate(String attName)
	{
		Object o = get(this, attName);
		if(o instanceof java.util.Date) return (Date)o;
    	return null;
	}
    
    public final List reqList(String attName)
	{
		Object o = get(this, attName);
		if(o instanceof List) return (List)o;
    	return null;
	}
    
    @Override
    public String toString()
    {
    	return ToolJSON.reqJSonStringWithOnlyBasicType("obj", this);
    }
    
    public final JSONObject reqJson(String attName)
	{
		// Parses a String field into a JSON object; a null field or a field of any other type
		// gives null.
		Object o = get(this, attName);
		if(o == null) return null;		
		if(o instanceof String) return ToolJSON.reqJSonFromString((String)o);
		return null;		
	}
	
    public final JSONArray reqJsonArray(String attName)
	{
		Object o = get(this, attName);
		if(o == null) return null;		
		if(o instanceof String) return ToolJSON.reqJSonArrayFromString((String)o);
		return null;
		
	}
    
}
