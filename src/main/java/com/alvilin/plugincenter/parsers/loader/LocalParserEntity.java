/*
 * Holds one parser's settings, read from a flat JSON object, and checks that the four text
 * settings it needs are present; toString gives a short label of name, version and class.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.text.TextUtils;

import org.json.JSONObject;

public class LocalParserEntity {
    
    String tagName;
    int version;
    String pluginFileName;
    String className;
    String resName;
    
    boolean isValid(){
        
        return !TextUtils.isEmpty(tagName) 
                && !TextUtils.isEmpty(className) 
                && !TextUtils.isEmpty(pluginFileName)
                && !TextUtils.isEmpty(resName);
    }
    
    @Override
    public String toString(){
        
        return "[" + tagName + "   version:   " + version + "   " + className + "]" ;
    }
    
    /**
     * Returns null only for a null item; missing keys become empty strings, which isValid rejects,
     * and a missing version becomes 0, so {"name":"a"} yields version 0 and an invalid entity.
     */
    public static LocalParserEntity getLocalParserEntityFromJSONObject(JSONObject item){
        
        if(item == null){
            
            return null;
        }
        
        LocalParserEntity entity = new LocalParserEntity();
        
        entity.tagName = item.optString("name");
        
        entity.version = item.optInt("version");
        
        entity.pluginFileName = item.optString("plugin_file_name");
        
        entity.className = item.optString("class_name");
        
        entity.resName = item.optString("res_name");
        
        return entity;
    }
}
