/*
 * Converts between JSON text and Java values: it parses strings and files into JSONObject or
 * JSONArray, and builds JSON text by hand from single values, name/value pairs, collections,
 * arrays, maps, dictionaries and the reflected fields of other objects. The public string builders
 * either take one value or alternating name/value pairs and pass them to pairsToJson or
 * valueToJson. Those call reqJsonValue, which dispatches on runtime type and recurses through
 * collectionValueToJson, reqFieldMap and mapToJson. The static settings (depth cap, null literal,
 * visibility and encoding defaults) are read on every call, so a change made through doSetDeepMax
 * affects all later conversions. The parsing methods report failure or a wrong root type by
 * returning null, not by throwing.
 */
package com.daldaria.common.tool;

import com.daldaria.api.main.JSONNameMappingDefault;
import com.daldaria.api.main.JSONNameMappingInterface;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.data.json.lib.parser.JSONParser;
import com.daldaria.db.EntityAbstract;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so the configuration fields below are shared by all callers in the JVM.
 */
public class ToolJSON
{

    /**
     * Depth cap checked by reqJsonValue, mapToJson and collectionValueToJson, which return null
     * once it is passed; callers then drop the value, so cyclic or very deep graphs are cut off.
     * One nested object level adds about three to the counter: a top-level value reaches
     * reqJsonValue at 1, its object field is handled by mapToJson at 2, collectionValueToJson at 3
     * and reqJsonValue at 4. The default of 100 therefore allows roughly 33 levels of reflected
     * objects.
     */
    private static int maxDeep = 100;
    /**
     * Literal written for null values, for null collection and array elements, and for a null
     * returned at the top level.
     */
    private static String nullString = "null";

    /**
     * Flags used by the reqJSonString, reqJSonStringWithNull and basic-type variants: public and
     * private fields are reflected and protected ones are skipped. Package-private fields carry
     * none of the three modifiers, so the visibility filter never removes them.
     */
    private static boolean defaultPublic = true;
    private static boolean defaultProtected = false;
    private static boolean defaultPrivate = true;
    /**
     * When true, string values go through ToolString.reqEncodeUTF8 and are not escaped by
     * reqStringForJS.
     */
    private static boolean defaultEncodeUrl = true;

    // LISTES MODULE DE CORRESPONDANCE JSONNAME-ATTRNAME
    private static List<JSONNameMappingInterface> nameMappingModules = new ArrayList<>();

    /**
     * Appends to the shared list without checking for duplicates. Field names in this class are
     * mapped through JSONNameMappingDefault.reqJsonName, not by walking this list.
     */
    public static void doAddJsonNameMappingModule(JSONNameMappingInterface module)
    {
        nameMappingModules.add(module);
    }

    /**
     * Returns the live list itself, so changes made by the caller are seen by every later caller.
     */
    public static List<JSONNameMappingInterface> reqJsonNameMappingModules()
    {
        return nameMappingModules;
    }

    public static void doSetDeepMax(int deep)
    {
        // A zero or negative depth is ignored, leaving the previous cap in place.
        if (deep > 0)
            maxDeep = deep;
    }

    /**
     * Same result as reqJSonObjectFromString.
     */
    public static JSONObject reqJSonFromString(String p_JSON)
    {
        return reqJSonObjectFromString(p_JSON);
    }

    /**
     * Returns null when the text cannot be parsed and also when it parses to an array or scalar,
     * because asJsonObject keeps only a JSONObject root.
     */
    public static JSONObject reqJSonObjectFromString(String p_JSON)
    {
        JSONParser parser = new JSONParser();
        try
        {
            // parse returns a plain Object, so the root type is checked only afterwards.
            Object res = parser.parse(p_JSON);
            return asJsonObject(res);
        } catch (Exception e)
        {
            return null;
        } catch (StackOverflowError e)
        {
            // Deeply nested input can exhaust the stack in the recursive parser; this is logged
            // and execution falls through to the final return null.
            ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
        }
        return null;
    }

    /**
     * Mirror of reqJSonObjectFromString that keeps only an array root; an object root gives null.
     */
    public static JSONArray reqJSonArrayFromString(String p_JSON)
    {
        JSONParser parser = new JSONParser();
        try
        {
            Object res = parser.parse(p_JSON);
            return asJsonArray(res);
        } catch (Exception e)
        {
            return null;
        } catch (StackOverflowError e)
        {
            ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
        }
        return null;
    }

    /**
     * Builds a flat JSONArray in iteration order. Numbers, booleans and strings are stored as they
     * are, dates become formatted strings and anything else becomes its toString text. For example
     * [3, true, List.of("a")] yields 3, true and the string "[a]", because nested values are not
     * recursed. Null elements stay null, an empty collection gives an empty array, and a null
     * collection throws a NullPointerException from the for-each.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static JSONArray reqJSonArray(Collection lst)
    {
        JSONArray arr = new JSONArray();
        for (Object value : lst)
        {
            if (value instanceof Number)
                arr.add((Number) value);
            else if (value instanceof Boolean)
                arr.add((Boolean) value);
            else if (value instanceof String)
                arr.add((String) value);
            else if (value instanceof Date)
                arr.add(ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss"));
            else
                arr.add(value == null ? null : value.toString());
        }
        return arr;
    }

    /**
     * Same result as reqJSonObjectFromFile.
     */
    public static JSONObject reqJSonFromFile(String path)
    {
        JSONParser parser = new JSONParser();
        // try-with-resources closes the reader on every path. FileReader decodes with the default
        // charset. A missing file throws FileNotFoundException, which is caught and gives null.
        try (FileReader reader = new FileReader(path))
        {
            Object res = parser.parse(reader);
            return asJsonObject(res);
        } catch (Exception e)
        {
            return null;
        } catch (StackOverflowError e)
        {
            ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
        }
        return null;
    }

    public static JSONObject reqJSonObjectFromFile(String path)
    {
        JSONParser parser = new JSONParser();
        try (FileReader reader = new FileReader(path))
        {
            Object res = parser.parse(reader);
            return asJsonObject(res);
        } catch (Exception e)
        {
            return null;
        } catch (StackOverflowError e)
        {
            ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
        }
        return null;
    }

    /**
     * File counterpart of reqJSonArrayFromString; a non-array root gives null.
     */
    public static JSONArray reqJSonArrayFromFile(String path)
    {
        JSONParser parser = new JSONParser();
        try (FileReader reader = new FileReader(path))
        {
            Object res = parser.parse(reader);
            return asJsonArray(res);
        } catch (Exception e)
        {
            return null;
        } catch (StackOverflowError e)
        {
            ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
        }
        return null;
    }

    // mappingCols: triples of (type code, entity attribute name, json name)
    public static JSONArray reqJsonArrayFromEntities(List listEnt, Object... mappingCols)
    {
        // mappingCols is read in steps of three: an Integer type code, the attribute name passed
        // to ent.req, and the output key. For example (1, "id", "i", 4, "name", "n") produces
        // {"i": <Integer id>, "n": <name as text>} for each entity. A length that is not a
        // multiple of three throws ArrayIndexOutOfBoundsException on the last group.
        JSONArray aaData = new JSONArray();
        for (Object obj : listEnt)
        {
            // Every list element must be an EntityAbstract; any other element throws a
            // ClassCastException.
            EntityAbstract ent = (EntityAbstract) obj;
            JSONObject o = new JSONObject();
            for (int k = 0; k < mappingCols.length; k += 3)
            {
                Object val = ent.req((String) mappingCols[k + 1]);
                // A null attribute is stored as JSON null whatever its type code.
                if (val == null)
                    o.put((String) mappingCols[k + 2], null);
                else
                {
                    // Codes 1 to 3 cast the value to Integer, Long or Double and throw when the
                    // runtime type differs, for example an Integer under code 2. Code 5 requires a
                    // Date. Code 4 and unknown codes store toString.
                    int type = (Integer) mappingCols[k];
                    switch (type)
                    {
                        case 1:
                            o.put((String) mappingCols[k + 2], (Integer) val);
                            break;
                        case 2:
                            o.put((String) mappingCols[k + 2], (Long) val);
                            break;
                        case 3:
                            o.put((String) mappingCols[k + 2], (Double) val);
                            break;
                        case 4:
                            o.put((String) mappingCols[k + 2], val.toString());
                            break;
                        case 5:
                            o.put((String) mappingCols[k + 2], ToolDate.reqString((Date) val, "yyyy-MM-dd HH:mm:ss"));
                            break;
                        default:
                            o.put((String) mappingCols[k + 2], val.toString());
                    }
                }
            }
            aaData.add(o);
        }
        return aaData;
    }

    // ------------------------- Request Json with Object reflection
    // -------------------------
    // ------------------------- cast obj to json object
    // -------------------------
    private static JSONArray asJsonArray(Object res)
    {
        // Narrows a parse result; a null or non-array result gives null.
        if (res instanceof JSONArray)
            return (JSONArray) res;
        else
            return null;
    }

    private static JSONObject asJsonObject(Object res)
    {
        // Narrows a parse result; a null or non-object result gives null.
        if (res instanceof JSONObject)
            return (JSONObject) res;
        else
            return null;
    }

    // ------------------------- request json
    // -------------------------
    public static String reqJSonString(Object... others)
    {
        // No arguments gives an empty object.
        if (others == null || others.length == 0)
            return "{}";
        // A single argument is rendered as the value itself, not wrapped in an object. For example
        // reqJSonString(5) gives "5" and a list gives "[...]".
        if (others.length == 1)
            return valueToJson(0, null, others[0], false, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl);
        // An odd count above one cannot form pairs and gives "{}".
        if (others.length % 2 != 0 || others.length == 0)
            return "{}";
        // An even count is read as alternating names and values; ("id", 3, "ok", true) gives
        // {"id":3,"ok":true}. Each name must be a String or a ClassCastException is thrown, and
        // names are written without escaping.
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append(pairsToJson(0, null, false, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl, others));
        sb.append("}");
        return sb.toString();
    }

    public static String reqJSonString(Set<String> attrFilterName, Object... others)
    {
        // attrFilterName lists fields to leave out, written as "full.class.Name.field" or
        // "SimpleName.field". It applies only to objects rendered by reflection.
        if (others == null || others.length == 0)
            return "{}";
        if (others.length == 1)
            return valueToJson(0, attrFilterName, others[0], false, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl);
        // Unlike the unfiltered variant, an odd pair count here returns null rather than "{}".
        if (others.length % 2 != 0)
            return null;
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append(pairsToJson(0, attrFilterName, false, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl, others));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Sets withNull to true, so null reflected fields and null AbstractMap entries are written as
     * null instead of being dropped. A null pair value is written as null in both variants.
     */
    public static String reqJSonStringWithNull(Object... others)
    {
        if (others == null || others.length == 0)
            return "{}";
        if (others.length == 1)
            return valueToJson(0, null, others[0], true, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl);
        if (others.length % 2 != 0 || others.length == 0)
            return "{}";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append(pairsToJson(0, null, true, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl, others));
        sb.append("}");
        return sb.toString();
    }

    public static String reqJSonStringWithNull(Set<String> attrFilterName, Object... others)
    {
        if (others == null || others.length == 0)
            return "{}";
        if (others.length == 1)
            return valueToJson(0, attrFilterName, others[0], true, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl);
        // An odd pair count returns null, as in the filtered reqJSonString.
        if (others.length % 2 != 0)
            return null;
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append(pairsToJson(0, attrFilterName, true, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl, others));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Exposes every switch: null handling, which field visibilities are reflected, and whether
     * strings are URL-encoded or escaped.
     */
    public static String reqJSonStringGeneric(Set<String> attrFilterName, boolean withNullVal, boolean withPublicAttr, boolean withProtectedAttr,
            boolean withPrivateAttr, boolean encodeURL, Object... others)
    {
        if (others == null || others.length == 0)
            return "{}";
        if (others.length == 1)
            return valueToJson(0, attrFilterName, others[0], withNullVal, withPublicAttr, withProtectedAttr, withPrivateAttr, encodeURL);
        if (others.length % 2 != 0 || others.length == 0)
            return "{}";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append(pairsToJson(0, attrFilterName, withNullVal, withPublicAttr, withProtectedAttr, withPrivateAttr, encodeURL, others));
        sb.append("}");
        return sb.toString();
    }

    private static String pairsToJson(int deep, Set<String> attrFilterName, boolean withNull, boolean getPublicVar, boolean getProtectedVar, boolean getPrivateVar,
            boolean encodeURL, Object... others)
    {
        StringBuffer sb = new StringBuffer();
        // Assumes others holds an even number of entries; an odd count would read past the end.
        // The public callers check this before calling.
        for (int i = 0; i < others.length; i += 2)
        {
            String name = (String) others[i];
            Object val = others[i + 1];
            sb.append(namedValueToJson(deep + 1, attrFilterName, name, val, withNull, getPublicVar, getProtectedVar, getPrivateVar, encodeURL)).append(",");
        }
        // Removes the trailing comma. With no pairs the length would become -1 and throw, which
        // the callers prevent by requiring at least two arguments.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private static String namedValueToJson(int deep, Set<String> attrFilterName, String name, Object data, boolean withNull, boolean getPublicVar, boolean getProtectedVar,
            boolean getPrivateVar, boolean encodeURL)
    {
        StringBuffer sb = new StringBuffer();
        // The name is inserted as given, so a quote or backslash inside it is not escaped.
        sb.append("\"" + name + "\":");
        String json = "{}";
        // A null value becomes the null literal whatever withNull says; withNull only affects map
        // entries and reflected fields.
        if (data != null)
            try
            {
                json = reqJsonValue(attrFilterName, data, withNull, getPublicVar, getProtectedVar, getPrivateVar, encodeURL, deep + 1);
            } catch (Exception e)
            {
                // A reflection failure is printed and the "{}" default is kept. If reqJsonValue
                // returns null because of the depth cap, appending the null String writes the text
                // null.
                e.printStackTrace();
            }
        else
            json = nullString;
        sb.append(json);
        return sb.toString();
    }

    /**
     * Same as namedValueToJson without the name prefix. It is used when a single argument is
     * passed.
     */
    private static String valueToJson(int deep, Set<String> attrFilterName, Object data, boolean withNull, boolean getPublicVar, boolean getProtectedVar,
            boolean getPrivateVar, boolean encodeURL)
    {
        StringBuffer sb = new StringBuffer();
        String json = "{}";
        if (data != null)
            try
            {
                json = reqJsonValue(attrFilterName, data, withNull, getPublicVar, getProtectedVar, getPrivateVar, encodeURL, deep + 1);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        else
            json = nullString;
        sb.append(json);
        return sb.toString();
    }

    /**
     * Checks types in a fixed order. Primitive arrays come first because they are not Object[].
     * Collections come before Object[], then Dictionary and AbstractMap, then scalars. Anything
     * else, including a Map that does not extend AbstractMap, is reflected field by field.
     */
    private static String reqJsonValue(Set<String> attrFilterName, Object value, boolean withNull, boolean isPublic, boolean isProtected, boolean isPrivate,
            boolean encodeURL, int deep) throws IllegalArgumentException, IllegalAccessException
    {
        // Null here means "omit" to the collection and map callers.
        if (deep > maxDeep)
            return null;

        // Arrays.toString separates elements with a comma and a space, so int[]{1, 2} gives "[1,
        // 2]". char elements appear without quotes, for example [a, b].
        String primitiveArrayJson = reqPrimitiveArrayJson(value);
        if (primitiveArrayJson != null)
            return primitiveArrayJson;

        if (value instanceof Collection)
        {
            // format:[el1,el2,el3...]
            StringBuffer st = new StringBuffer();
            st.append("[");
            // A null element is written as null. An element whose rendering is null or empty,
            // which happens when the depth cap is hit, is skipped together with its comma.
            for (Object el : ((Collection) value))
                if (el != null)
                {
                    String s = reqJsonValue(attrFilterName, el, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
                    if (s != null && s.length() > 0)
                        st.append(s).append(",");
                } else
                    st.append(nullString).append(",");
            // Removes the trailing comma only if at least one element was added, so an empty
            // collection gives "[]".
            if (st.length() > 1)
                st.setLength(st.length() - 1);
            st.append("]");
            return st.toString();
        } else if (value instanceof Object[])
        {
            // format:[v1,v2,v3...]
            StringBuffer st = new StringBuffer();
            st.append("[");
            // Any reference array matches Object[] through array covariance, for example String[]
            // or Integer[]. Elements are handled as in the collection branch.
            for (Object el : ((Object[]) value))
                if (el != null)
                {
                    String s = reqJsonValue(attrFilterName, el, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
                    if (s != null && s.length() > 0)
                        st.append(s).append(",");
                } else
                    st.append(nullString).append(",");
            if (st.length() > 1)
                st.setLength(st.length() - 1);
            st.append("]");
            return st.toString();
        } else if (value instanceof Dictionary)
        {
            // format:{k1:v1,k2:v2,k3:v3...}
            StringBuffer st = new StringBuffer();
            st.append("{");
            // Keys are taken from toString. Depth is passed unchanged because fieldToJson adds one
            // before it recurses.
            Dictionary dict = (Dictionary) value;
            Enumeration key = dict.keys();
            while (key.hasMoreElements())
            {
                Object keyS = key.nextElement();
                Object val = dict.get(keyS);
                // fieldToJson returns an empty string for a skipped entry, and no comma is added
                // for it.
                String sJ = fieldToJson(attrFilterName, keyS.toString(), val, withNull, isPublic, isProtected, isPrivate, encodeURL, deep);
                if (sJ.length() > 0)
                    st.append(sJ).append(",");
            }
            if (st.length() > 1)
                st.setLength(st.length() - 1);
            st.append("}");
            return st.toString();
        } else if (value instanceof AbstractMap)
        {
            // format:{k1:v1,k2:v2,k3:v3...}
            StringBuffer st = new StringBuffer();
            st.append("{");
            // Entries appear in the map's own iteration order. A null key, which HashMap allows,
            // throws a NullPointerException from keyS.toString().
            AbstractMap dict = (AbstractMap) value;
            Set key = dict.keySet();
            for (Object keyS : key)
            {
                Object val = dict.get(keyS);
                String sJ = fieldToJson(attrFilterName, keyS.toString(), val, withNull, isPublic, isProtected, isPrivate, encodeURL, deep);
                if (sJ.length() > 0)
                    st.append(sJ).append(",");
            }
            if (st.length() > 1)
                st.setLength(st.length() - 1);
            st.append("}");
            return st.toString();
        } else if (value instanceof Number)
            return value.toString();
        else if (value instanceof Boolean)
            return value.toString();
        else if (value instanceof String)
            if (encodeURL)
                return "\"" + ToolString.reqEncodeUTF8((String) value) + "\"";
            else
                return "\"" + reqStringForJS(value, true) + "\"";
        else if (value instanceof Date)
            return "\"" + ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss") + "\"";
        else
        {
            // format:{attr1:value1,attr2:value2...}
            Map<String, Object> map = reqFieldMap(attrFilterName, value, withNull, isPublic, isProtected, isPrivate);
            // getDeclaredFields inside reqFieldMap reads only fields declared by the runtime
            // class, so inherited fields do not appear.
            return mapToJson(attrFilterName, map, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
        }
    }

    // primitive array
    private static String reqPrimitiveArrayJson(Object o)
    {
        // Returns null for anything that is not a primitive array, which tells reqJsonValue to
        // keep dispatching.
        if (o instanceof boolean[])
            return Arrays.toString((boolean[]) o);
        else if (o instanceof short[])
            return Arrays.toString((short[]) o);
        else if (o instanceof byte[])
            return Arrays.toString((byte[]) o);
        else if (o instanceof char[])
            return Arrays.toString((char[]) o);
        else if (o instanceof int[])
            return Arrays.toString((int[]) o);
        else if (o instanceof long[])
            return Arrays.toString((long[]) o);
        else if (o instanceof float[])
            return Arrays.toString((float[]) o);
        else if (o instanceof double[])
            return Arrays.toString((double[]) o);
        else
            return null;
    }

    /**
     * Renders the name-to-value map built by reflection. Because reqFieldMap fills a HashMap,
     * fields come out in hash order, not declaration order.
     */
    private static String mapToJson(Set<String> attrFilterName, Map<String, Object> map, boolean withNull, boolean isPublic, boolean isProtected, boolean isPrivate,
            boolean encodeURL, int deep) throws IllegalArgumentException, IllegalAccessException
    {
        // Past the cap the whole object is omitted by its caller.
        if (deep > maxDeep)
            return null;
        StringBuffer st = new StringBuffer();
        st.append("{");

        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            String name = entry.getKey();
            Object value = entry.getValue();

            // A null value is written directly; the map contains nulls only when reqFieldMap was
            // called with withNull.
            if (value == null)
                st.append("\"").append(name).append("\":").append(nullString);
            else if (value instanceof Number)
                st.append("\"").append(name).append("\":").append(value);
            else if (value instanceof Boolean)
                st.append("\"").append(name).append("\":").append(value);
            else if (value instanceof String)
            {
                if (encodeURL)
                    st.append("\"").append(name).append("\":\"").append(ToolString.reqEncodeUTF8((String) value)).append("\"");
                else
                    st.append("\"").append(name).append("\":\"").append(reqStringForJS(value, true)).append("\"");
            } else if (value instanceof Date)
                st.append("\"").append(name).append("\":\"").append(ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss")).append("\"");
            else
            {
                // Nested collections, arrays, maps and objects go through collectionValueToJson. A
                // null or empty result drops the field entirely, and continue skips the comma. An
                // empty list field therefore disappears instead of showing [].
                String valSt = collectionValueToJson(attrFilterName, value, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
                if (valSt != null && !valSt.equals(""))
                    st.append("\"").append(name).append("\":").append(valSt);
                else
                    continue;
            }
            st.append(",");
        }

        // Removes the trailing comma; a map with no entries gives "{}".
        if (st.length() > 1)
            st.setLength(st.length() - 1);
        st.append("}");
        return st.toString();
    }

    // NAME:VALUE
    private static String fieldToJson(Set<String> attrFilterName, String name, Object value, boolean withNull, boolean isPublic, boolean isProtected,
            boolean isPrivate, boolean encodeURL, int deep) throws IllegalArgumentException, IllegalAccessException
    {
        // Skipped nulls return an empty string, which the Dictionary and AbstractMap loops drop.
        if (value == null && !withNull)
            return "";

        StringBuffer st = new StringBuffer();
        if (value == null)
            st.append("\"").append(name).append("\":").append(nullString);
        else if (value instanceof Number)
            st.append("\"").append(name).append("\":").append(value);
        else if (value instanceof Boolean)
            st.append("\"").append(name).append("\":").append(value);
        else if (value instanceof String)
            if (encodeURL)
                st.append("\"").append(name).append("\":\"").append(ToolString.reqEncodeUTF8((String) value)).append("\"");
            else
                st.append("\"").append(name).append("\":\"").append(reqStringForJS(value, true)).append("\"");
        else if (value instanceof Date)
            st.append("\"").append(name).append("\":\"").append(ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss")).append("\"");
        else
        {
            // If the nested value renders to nothing, for example an empty collection, st stays
            // empty.
            String valSt = collectionValueToJson(attrFilterName, value, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
            if (valSt != null && !valSt.equals(""))
                st.append("\"").append(name).append("\":").append(valSt);
        }
        // Any real entry has at least the two quotes and a colon, so a length above 2 separates
        // written entries from skipped ones.
        return (st.length() > 2) ? st.toString() : "";
    }

    /**
     * Used for values nested inside maps and objects. Collections are handled here, and everything
     * else is passed on to reqJsonValue.
     */
    private static String collectionValueToJson(Set<String> attrFilterName, Object val, boolean withNull, boolean isPublic, boolean isProtected, boolean isPrivate,
            boolean encodeURL, int deep) throws IllegalArgumentException, IllegalAccessException
    {
        // Returning null lets the caller omit the value.
        if (deep > maxDeep)
            return null;
        if (val == null)
            return null;
        if (val instanceof Collection)
        {
            Collection collec = (Collection) val;
            // An empty collection gives null, so its field is omitted. This differs from
            // reqJsonValue, which renders a top-level empty collection as "[]".
            if (collec.size() == 0)
                return null;
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            for (Object ele : collec)
                if (ele != null)
                {
                    // Elements recurse through this method, so nested collections follow the same
                    // empty-means-omitted rule.
                    String s = collectionValueToJson(attrFilterName, ele, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
                    if (s != null && s.length() > 0)
                        buf.append(s).append(',');
                } else
                    buf.append(nullString).append(',');
            if (buf.length() > 1)
                buf.setLength(buf.length() - 1);
            buf.append("]");
            return buf.toString();
        }
        // Adds one more to deep on the way into the general dispatcher.
        return reqJsonValue(attrFilterName, val, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
    }

    /**
     * Collects the instance fields of one object into a map keyed by output name. Fields are
     * removed by the exclusion set, then by the visibility switches, then dropped if null while
     * withNull is false.
     */
    private static Map<String, Object> reqFieldMap(Set<String> attrFilterName, Object val, boolean withNull, boolean isPublic, boolean isProtected, boolean isPrivate)
            throws IllegalArgumentException, IllegalAccessException
    {
        if (val == null)
            return null;
        Class<? extends Object> valClass = val.getClass();
        Map<String, Object> map = new HashMap<String, Object>();
        // getDeclaredFields covers only the runtime class, not its superclasses.
        Field[] fields = valClass.getDeclaredFields();
        String classNameFull = val.getClass().getName(), className = val.getClass().getSimpleName();
        for (int i = 0; i < fields.length; i++)
        {
            // Static fields are skipped first, so constants and shared counters never appear.
            int typeVar = fields[i].getModifiers();
            if (Modifier.isStatic(typeVar))
                continue;
            // Access is enabled before filtering so that private and protected fields can be read
            // by the get below.
            fields[i].setAccessible(true);
            // SECOND FILTER
            if (attrFilterName != null && (attrFilterName.contains(classNameFull + "." + fields[i].getName())
                    || (attrFilterName.contains(className + "." + fields[i].getName()))))
                continue;
            // THIRD FILTER
            if ((Modifier.isPublic(typeVar) && !isPublic) || (Modifier.isProtected(typeVar) && !isProtected) || (Modifier.isPrivate(typeVar) && !isPrivate))
                continue;

            Object value = fields[i].get(val);

            String name = fields[i].getName();
            // A field is kept if it is non-null, or if it is null and withNull is true.
            if (value != null || withNull)
            {
                // The output key comes from the simple class name and the field name. If two
                // fields map to the same key, the later field in the loop overwrites the earlier
                // one in the HashMap.
                String jsonName = JSONNameMappingDefault.reqJsonName(className, name);
                map.put(jsonName, value);
            }
        }
        return map;
    }

    // ------------------------- only basic type request
    // -------------------------
    public static String reqJSonStringWithOnlyBasicType(Object... others)
    {

        // Only pairs are accepted: a single value or any odd count gives "{}". A null varargs
        // array throws on others.length.
        if (others.length % 2 != 0 || others.length == 0)
            return "{}";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        sb.append(basicPairsToJson(0, null, false, defaultPublic, defaultProtected, defaultPrivate, defaultEncodeUrl, others));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Same loop as pairsToJson, but the values are rendered by basicPairToJson.
     */
    private static String basicPairsToJson(int deep, Set<String> attrFilterName, boolean withNull, boolean getPublicVar, boolean getProtectedVar,
            boolean getPrivateVar, boolean encodeURL, Object... others)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < others.length; i += 2)
        {
            String name = (String) others[i];
            Object val = others[i + 1];
            sb.append(basicPairToJson(deep + 1, attrFilterName, withNull, getPublicVar, getProtectedVar, getPrivateVar, encodeURL, name, val)).append(",");
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Same layout as namedValueToJson. A null value writes the null literal, and a failure keeps
     * "{}" after printing the stack trace.
     */
    private static String basicPairToJson(int deep, Set<String> attrFilterName, boolean withNull, boolean getPublicVar, boolean getProtectedVar,
            boolean getPrivateVar, boolean encodeURL, String name, Object data)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\"" + name + "\":");
        String json = "{}";
        if (data != null)
            try
            {
                json = basicValueToJson(attrFilterName, data, withNull, getPublicVar, getProtectedVar, getPrivateVar, encodeURL, deep + 1);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        else
            json = nullString;
        sb.append(json);
        return sb.toString();
    }

    /**
     * Has no depth check and no collection, array or map branches. A collection or map value is
     * reflected like any plain object, so only its own declared basic-typed fields appear; its
     * elements are never iterated.
     */
    private static String basicValueToJson(Set<String> attrFilterName, Object value, boolean withNull, boolean isPublic, boolean isProtected, boolean isPrivate,
            boolean encodeURL, int deep) throws IllegalArgumentException, IllegalAccessException
    {
        String primitiveArrayJson = reqPrimitiveArrayJson(value);
        if (primitiveArrayJson != null)
            return primitiveArrayJson;

        if (value instanceof Number)
            return value.toString();
        else if (value instanceof Boolean)
            return value.toString();
        else if (value instanceof String)
            if (encodeURL)
                return "\"" + ToolString.reqEncodeUTF8((String) value) + "\"";
            else
                return "\"" + reqStringForJS(value, true) + "\"";
        else if (value instanceof Date)
            return "\"" + ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss") + "\"";
        else
        {
            // reqBasicFieldMap stores only non-null scalars, so mapToJson never reaches its
            // nested-value branch from here.
            Map<String, Object> map = reqBasicFieldMap(attrFilterName, value, withNull, isPublic, isProtected, isPrivate, encodeURL);
            return mapToJson(attrFilterName, map, withNull, isPublic, isProtected, isPrivate, encodeURL, deep + 1);
        }
    }

    /**
     * Like reqFieldMap, except that nulls are always skipped whatever withNull says and only
     * scalar field values are kept.
     */
    private static Map<String, Object> reqBasicFieldMap(Set<String> attrFilterName, Object val, boolean withNull, boolean isPublic, boolean isProtected,
            boolean isPrivate, boolean encodeURL) throws IllegalArgumentException, IllegalAccessException
    {
        Class<? extends Object> valClass = val.getClass();
        Map<String, Object> map = new HashMap<String, Object>();
        Field[] fields = valClass.getDeclaredFields();
        String classNameFull = val.getClass().getName(), className = val.getClass().getSimpleName();
        for (int i = 0; i < fields.length; i++)
        {
            int typeVar = fields[i].getModifiers();
            if (Modifier.isStatic(typeVar))
                continue;
            fields[i].setAccessible(true);
            // SECOND FILTER
            if (attrFilterName != null && (attrFilterName.contains(classNameFull + "." + fields[i].getName())
                    || (attrFilterName.contains(className + "." + fields[i].getName()))))
                continue;
            // THIRD FILTER
            if ((Modifier.isPublic(typeVar) && !isPublic) || (Modifier.isProtected(typeVar) && !isProtected) || (Modifier.isPrivate(typeVar) && !isPrivate))
                continue;

            Object value = fields[i].get(val);
            String name = fields[i].getName();
            // Null fields are dropped here, before the type test.
            if (value == null)
                continue;

            // FILTER BASIC TYPE
            if (value instanceof Number || value instanceof String || value instanceof Date || value instanceof Boolean)
            {
                // Field.get boxes primitive fields, so int or boolean fields pass as Number or
                // Boolean. char fields box to Character, which matches none of the four types, so
                // they are dropped.
                String jsonName = JSONNameMappingDefault.reqJsonName(className, name);
                map.put(jsonName, value);
            }
        }
        return map;
    }

    // -------------------------------------------------------------------------------------

    private static char[][] charReplacements = { { '\b', 'b' }, { }, { '\t', 't' }, { '\n', 'n' }, { '\f', 'f' }, { '\r', 'r' } };

    /**
     * Escapes text for a double-quoted JSON or JavaScript string. A null value throws on toString.
     */
    public static String reqStringForJS(Object value, boolean changeDoubleQuote)
    {

        String s = value.toString();
        // Backslashes are doubled before anything else so that the backslashes added by the later
        // replacements are not doubled again. For example x\y becomes x\\y, and a tab becomes
        // backslash-t, not backslash-backslash-t.
        s = s.replace("\\", "\\\\");
        for (char[] ctr : charReplacements)
        {
            // entries without a (control character, escape letter) pair are skipped
            if (ctr.length < 2)
                continue;
            // Each control character in the table becomes a backslash plus its letter. Other
            // control characters and non-ASCII text pass through unchanged.
            s = s.replace(String.valueOf(ctr[0]), "\\" + ctr[1]);
        }

        // With false, double quotes are left as they are.
        if (changeDoubleQuote)
            s = s.replace("\"", "\\\"");
        return s;
    }

    // -------------------------------------------------------------------------------------

    private static void testBasicTypes()
    {
        // Builds sample arrays and a Hashtable and prints the output of the basic-type path for a
        // Hashtable value.
        Object[] o = { "", null, "String", 4, null, new Date(), 4.5 };

        Object[] o1 = { "old", "String" };
        Object[] o2 = { 3, 4 };

        Hashtable<String, Object[]> tab = new Hashtable<String, Object[]>();

        tab.put("", o1);
        tab.put("", o2);
        // Under basicValueToJson the Hashtable is reflected as an object and not iterated.
        System.out.println(reqJSonStringWithOnlyBasicType("val", tab));
    }

    private static void testJsonArray()
    {
        // Builds a two-element JSONArray and prints it through the default and the null-keeping
        // builders so the two outputs can be compared.
        JSONArray arr = new JSONArray();
        JSONObject o1 = new JSONObject();
        o1.put("", 1);
        o1.put("", null);

        JSONObject o2 = new JSONObject();
        o2.put("", 2);

        arr.add(o1);
        arr.add(o2);
        System.out.println(reqJSonString("test", arr));
        System.out.println(reqJSonStringWithNull("test", arr));
    }

    /**
     * Runs only testStringJson.
     */
    public static void main(String[] args)
    {
        testStringJson();
    }

    private static void testStringJson()
    {
        String s = "<div>//<span style=\\\"white-space:pre\\\">\t\t</span>if (!localStorage.language)&nbsp; do_gl_Set_Lang_Build_UI_URL_PATH();</div><div><span style=\\\"white-space:pre\\\">\t\t</span>do_gl_Set_Lang_Build_UI_URL_PATH();</div>\"";
        // Includes protected fields, drops nulls and turns URL encoding off, so the string is
        // escaped by reqStringForJS before the round trip.
        s = reqJSonStringGeneric(null, false, true, true, true, false, "val", s);
        System.out.println(s);
        // Parses the generated text back; the result is null if the parser rejects it.
        JSONObject msg = reqJSonObjectFromString(s);

        // Parses a longer literal payload. The parse result is assigned but only the input string
        // is printed.
        s = "{\"val\":[{\"dt\":\"2021-01-22 09:44:27\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2131,\"body\":\"cokc sdci\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:44:45\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2132,\"body\":\"\"khjil\" lksdjcl\" \" oj\"po\"&nbsp;<img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_0.png') -525px 0px no-repeat;background-size:675px 175px;\" alt=\":cry:\"><img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_0.png') -275px 0px no-repeat;background-size:675px 175px;\" alt=\":stuck_out_tongue_winking_eye:\"><img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_0.png') -425px 0px no-repeat;background-size:675px 175px;\" alt=\":relieved:\"><img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_3.png') -575px 0px no-repeat;background-size:850px 75px;\" alt=\":sunrise_over_mountains:\">\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:45:46\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2133,\"body\":\"<div class=\"div-chat-img-parent\"><img src=\"/files/_unkown/1/-1/20210122/1611305141399_image.png\" id=\"remove\" class=\"chat-display-img\"></div>\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:46:25\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2134,\"body\":\"thowif g th\u00e1\u00bb\ufffdi gian \"\"((-\u00c3\u00a0o\u00c3\u00a9)\u00c3\u00a7\"_'()'(\u00c3\u00a7-)=*$$\u00c2\u00b2\u00c2\u00b2 \u00c3\u00a7\u00c3\u00a7\u00c3\u00a7\u00c3\u00b9\u00c3\u00b9%%%/./\u00c2\u00a7/---\\\\^^^^\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:46:28\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2135,\"body\":\"ihjsdoicsiodjhviojso\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:46:32\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2136,\"body\":\"ukjhkjhkjhkjhkxwc th\u00c3\u00aclsdjl\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"}]}\r\n";
        msg = reqJSonObjectFromString(s);
        System.out.println(s);
    }

    private static void testParse()
    {
        // Parses the same document on its own and as both elements of a two-element array, then
        // prints the object and the second array element.
        String s = "{\"glossary\": { \"title\": \"example glossary\",\"GlossDiv\": {\"title\": \"S\",\"GlossList\": {\"GlossEntry\": {   \"ID\": \"SGML\",\"SortAs\": \"SGML\",\"GlossTerm\": \"Standard Generalized Markup Language\",\"Acronym\": \"SGML\",\"Abbrev\": \"ISO 8879:1986\",\"GlossDef\": {\"para\": \"A meta-markup language, used to create markup languages such as DocBook.\",\"GlossSeeAlso\": [\"GML\", \"XML\"]},\"GlossSee\": \"markup\"}}}}}";
        String array = "[" + s + "," + s + "]";
        JSONObject o = reqJSonObjectFromString(s);
        JSONArray a = reqJSonArrayFromString(array);
        // Dereferences the parse results directly, so a null result from a failed parse throws a
        // NullPointerException here.
        System.out.println(o.toJSONString());
        System.out.println(((JSONObject) a.get(1)).toJSONString());

        String sTest = "{\"descr\":\"SuperADM\",\"code\":\"00001\",\"name\":\"SuperADM\",\"domain\":{\"code\":\"D0001\",\"name\":\"Utilisateur\",\"id\":1},\"habs\":[{\"descr\":\"Test Description\",\t\"code\":\"H0001\",\t\"domain\":{\"code\":\"D0001\",\"name\":\"Utilisateur\",\"id\":1},\t\"rights\":[{\"code\":\"R\",\"name\":\"afficher\",\"id\":1},{\"code\":\"I\",\"name\":\"imprimer\",\"id\":2},{\"code\":\"C\",\"name\":\"cr\u00c3\u00a9er\",\"id\":6},{\"code\":\"U\",\"name\":\"modifier\",\"id\":7},{\"code\":\"D\",\"name\":\"supprimer\",\"id\":8}],\"name\":\"Consulter un utilisateur\",\"id\":1,\"domainId\":1}],\"id\":1,\"domainId\":1,\"rights\":[{\"code\":\"R\",\"name\":\"afficher\",\"id\":1},{\"code\":\"D\",\"name\":\"supprimer\",\"id\":8}]}";
        o = reqJSonObjectFromString(sTest);
        // Assumes the parser returns JSONArray for JSON arrays nested inside an object.
        System.out.println(((JSONArray) o.get("habs")).toJSONString());
    }

}
