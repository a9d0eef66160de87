/*
 * Parses a JSON reply and, when a "data" field is present, checks its signature before returning
 * the parsed object. To do so, it rewrites data as compact text with object keys in sorted order
 * and passes every top-level field, as a string, to SignUtils.verifySignature. toTreeMap, toList
 * and parseToMap turn JSON into TreeMaps and Lists; the two toJsonString overloads write those
 * back out without whitespace. The caller gets the parsed object, or null if verification fails or
 * parsing throws.
 */
package com.sensetime.sensear.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSigner {
    /**
     * Returns null for null input or any JSONException; signingKey is the secret that SignUtils
     * appends before hashing.
     */
    public static JSONObject parseAndVerify(String jsonString,String signingKey){
        if (jsonString == null) return null;
        try {
            JSONObject jsonObject =  new JSONObject(jsonString);

            Map map = new HashMap();
            Iterator<String> iterator = jsonObject.keys();
            String key = null, value = null;
            boolean hasSignKey = false;
            while(iterator.hasNext()) {
                key = iterator.next();
                // getString turns every value into text, so a number 1 becomes "1" and a nested
                // object becomes its JSON text, which is why data is parsed again below.
                value = jsonObject.getString(key);
                if(key.equals("data")) {
                    hasSignKey = true;

                    // A leading '[' selects the array form, where every element must be an object;
                    // any other element makes getJSONObject throw, and the result is null.
                    if(value.charAt(0)=='[') {
                        JSONArray jsonArray = new JSONArray(value);
                        List listDataSorted = new ArrayList();
                        for(int i=0;i<jsonArray.length();i++) {
                            listDataSorted.add(toTreeMap(jsonArray.getJSONObject(i)));
                        }
                        if(listDataSorted.size() == 0) {
                            hasSignKey = false;
                        }
                        // Rebuilds the array with sorted keys, so data [{"b":1,"a":"x"}] becomes
                        // the text [{"a":"x","b":1}].
                        String signString = "[";
                        for(int i=0;i<listDataSorted.size();i++) {
                            signString += toJsonString((TreeMap)listDataSorted.get(i));
                            if(i == listDataSorted.size()-1) {
                                signString += "]";
                            } else {
                                signString += ",";
                            }
                        }
                        value = signString;
                    } else {
                        // In the object form only the top-level keys are sorted by the TreeMap;
                        // parseToMap converts nested arrays but leaves nested objects as
                        // JSONObject.
                        Map innerMap = parseToMap(value);
                        value = toJsonString(new TreeMap(innerMap));// keys in sorted order
                    }
                }
                // Every top-level field goes into the map, including the signature field that
                // verifySignature reads back out.
                map.put(key, value);
            }
            if(hasSignKey) {
            if(SignUtils.verifySignature(map, signingKey)){
                    return jsonObject;
            }else{
                return null;
            }
            } else {
                return jsonObject;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Recurses through objects and arrays so keys are in String natural order at every level; for
     * example {"b":{"d":1,"c":2}} becomes {b={c=2, d=1}}, and JSONObject.NULL stays as it is.
     */
    public static TreeMap toTreeMap(JSONObject jsonObject) throws JSONException {
        TreeMap map = new TreeMap();
        Iterator<String> iterator = jsonObject.keys();
        String key;
        Object value;
        while(iterator.hasNext()) {
            key = iterator.next();
            value = jsonObject.get(key);
            if(value instanceof JSONObject) {
                map.put(key, toTreeMap((JSONObject) value));
            } else if(value instanceof JSONArray) {
                map.put(key, toList((JSONArray) value));
            } else {
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Gives an unordered HashMap in which only arrays are converted, through toList; the caller
     * wraps it in a TreeMap to sort the keys.
     */
    public static Map parseToMap(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        Map innerMap = new HashMap();
        Iterator<String> iterator = jsonObject.keys();
        String key = null;
        Object value = null;
        while(iterator.hasNext()) {
            key = iterator.next();
            value = jsonObject.get(key);
            innerMap.put(key, value instanceof JSONArray ? toList((JSONArray) value) : value);
        }

        return innerMap;
    }

    /**
     * A nested array with its objects as sorted maps, for toJsonString.
     */
    public static List toList(JSONArray jsonArray) throws JSONException {
        List list = new ArrayList();
        for(int i=0;i<jsonArray.length();i++) {
            Object item = jsonArray.get(i);
            if(item instanceof JSONObject) {
                item = toTreeMap((JSONObject) item);
            } else if(item instanceof JSONArray) {
                item = toList((JSONArray) item);
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Items in order, comma-joined in brackets, each written as toJsonString writes a value.
     */
    public static String toJsonString(List list) {
        // Strings are written in plain quotes and other scalars through append, so the list [1,
        // "x", [true]] gives [1,"x",[true]].
        StringBuilder builder = new StringBuilder("[");
        for(int i=0;i<list.size();i++) {
            Object item = list.get(i);
            if (item instanceof TreeMap) {
                builder.append(toJsonString((TreeMap) item));
            } else if (item instanceof List) {
                builder.append(toJsonString((List) item));
            } else if (item instanceof String) {
                builder.append("\"").append(item).append("\"");
            } else {
                builder.append(item);
            }
            if(i < list.size()-1) {
                builder.append(',');
            }
        }
        return builder.append("]").toString();
    }

    /**
     * A null or empty map gives an empty string rather than "{}", and entries are written in the
     * map's own iteration order, so the keys come out sorted only for a TreeMap.
     */
    public static String toJsonString(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();

        if(map == null || map.isEmpty()) {
            return builder.toString();
        }

        Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
        Map.Entry<String, Object> entry;
        String key;
        Object value;
        builder.append("{");
        while(iter.hasNext()){
            entry = iter.next();
            key = entry.getKey();
            value = entry.getValue();
            builder.append("\"").append(key).append("\"");
            builder.append(":");
            // Numbers are written in Java's form, so a Double 1.0 gives 1.0 and a Long 5 gives 5.
            if (value instanceof Integer) {
                builder.append((int) value);
            } else if (value instanceof String) {
                builder.append("\"").append(value).append("\"");
            } else if (value instanceof Double) {
                builder.append((double) value);
            } else if (value instanceof Float) {
                builder.append((float) value);
            } else if (value instanceof Long) {
                builder.append((long) value);
            } else if (value instanceof Boolean) {
                builder.append((boolean) value);
            } else if (value instanceof TreeMap) {
                builder.append(toJsonString((TreeMap)value));
            } else if (value instanceof List) {
                builder.append(toJsonString((List)value));
            } else if (value.equals(JSONObject.NULL)) {
                builder.append(JSONObject.NULL);
            }
            if(iter.hasNext()){
                builder.append(',');
            }
        }
        builder.append("}");
        return builder.toString();
    }
}
