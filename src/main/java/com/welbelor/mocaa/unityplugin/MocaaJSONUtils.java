/*
 * Converts between org.json objects and Android Bundle or String maps for the Unity plugin. The
 * JSON-to-Bundle direction recurses into nested objects and rejects arrays, while the JSON-to-map
 * direction reads every value as a string. The text-taking variants parse first and rethrow any
 * JSONException as an unchecked RuntimeException that carries only the method name.
 */
package com.welbelor.mocaa.unityplugin;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MocaaJSONUtils
{
    private MocaaJSONUtils(){}
    
    /**
     * Int, double, string, boolean and nested-object values are copied under their own keys. A
     * JSONArray aborts the whole conversion, and values of other types, such as JSONObject.NULL,
     * are left out without error.
     */
    public static Bundle convertBundle(JSONObject obj) throws JSONException
    {
        Bundle bundle = new Bundle();
        Iterator<String> keyIter = obj.keys();
        while(keyIter.hasNext())
        {
            String key = keyIter.next();
            Object value = obj.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, obj.getInt(key));
            } else if (value instanceof Double) {
                bundle.putDouble(key, obj.getDouble(key));
            } else if (value instanceof String) {
                bundle.putString(key, obj.getString(key));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, obj.getBoolean(key));
            } else if (value instanceof JSONObject) {
                // Recursion nests Bundles to the same depth as the JSON.
                bundle.putBundle(key, convertBundle(obj.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                throw new RuntimeException("Not support JSONArray!");
            }
        }
        return bundle;
    }
    
    /**
     * The JSONException's detail is not kept in the RuntimeException thrown.
     */
    public static Bundle convertBundleWithJsontext(String jsontext)
    {
        try{
            return convertBundle(new JSONObject(jsontext));
        }
        catch(JSONException jsE){
            throw new RuntimeException("convertBundleWithJsontext - Error");
        }
    }
    
    /**
     * Keys map one to one, and a value that getString cannot give as a string throws
     * JSONException.
     */
    public static HashMap<String, String> convertHashMap(JSONObject obj) throws JSONException
    {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keyIter = obj.keys();
        while(keyIter.hasNext())
        {
            String key = keyIter.next();
            map.put(key, obj.getString(key));
        }
        return map;
    }
    
    public static HashMap<String, String> convertHashMapWithJsonText(String jsontext)
    {
        try{
            return convertHashMap(new JSONObject(jsontext));
        }
        catch(JSONException jsE){
            throw new RuntimeException("convertHashMapWithJsonText - Error");
        }
    }
    
    /**
     * Only Integer, Double, String and nested Bundle values are written; other types, including
     * the Booleans that convertBundle produces, are left out of the result.
     */
    public static JSONObject convertJSON(Bundle bundle) throws JSONException
    {
        JSONObject object = new JSONObject();
        Iterator<String> keyIter = bundle.keySet().iterator();
        while(keyIter.hasNext())
        {
            String key = keyIter.next();
            Object value = bundle.get(key);           
           if (value instanceof Integer) {
                object.put(key, value);
            } else if (value instanceof Double) {
                object.put(key, value);
            } else if (value instanceof String) {
                object.put(key, value);
            } else if (value instanceof Bundle) {
                object.put(key, convertJSON(bundle.getBundle(key)));
            } 
        }
        return object;
    }
}
