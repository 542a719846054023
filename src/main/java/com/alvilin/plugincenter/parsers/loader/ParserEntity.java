/*
 * Turns one plugin descriptor JSON string into a ParserEntity with the tag, version, update
 * policy, jar name, entry class name and required file list, or into null when anything needed is
 * missing. getParserEntityFromString reads "name" and "file_list" from the top-level object and
 * the other fields from its "properties" object. It hands the file list to
 * getFileListFromJSONArray and keeps the result only if isValid accepts it.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParserEntity {
    
    String tagName;
    int version;
    /**
     * Defaults to true, the same default that parsing applies when the "update_directly" key is
     * missing.
     */
    boolean updateDirectly = true;
    String pluginFileName;
    String className;
    ArrayList<ParserFileEntity> fileList;
    boolean useDefaultLib = false;
    
    private static final int PLUGIN_UPDATE_DIRECTLY_TRUE = 1;
    
    /**
     * optString returns an empty string for an absent key, so any missing tag, class name or
     * plugin file name fails here. A null or empty file list also fails.
     */
    boolean isValid(){
            
        return !TextUtils.isEmpty(tagName) 
                && !TextUtils.isEmpty(className) 
                && !TextUtils.isEmpty(pluginFileName)
                && fileList != null 
                && !fileList.isEmpty();
    }
    
    @Override
    public String toString(){
        
        return "[" + tagName + "   version:   " + version + "   " + className + "]" ;
    }
    
    public static ParserEntity getParserEntityFromString(String parserInfo){
        
        try{
            
            if(!TextUtils.isEmpty(parserInfo)){
                
                JSONObject item = new JSONObject(parserInfo);
                
                JSONObject prop = item.optJSONObject("properties");
                
                if(prop != null){
                    
                    ParserEntity entity = new ParserEntity();
                    
                    entity.tagName = item.optString("name");
                    
                    entity.version = prop.optInt("version");
                    
                    // Only the value 1 means direct update, and a missing key counts as 1; 0, 2 or
                    // a non-numeric value give false.
                    entity.updateDirectly = prop.optInt("update_directly", PLUGIN_UPDATE_DIRECTLY_TRUE) == PLUGIN_UPDATE_DIRECTLY_TRUE;
                    
                    entity.pluginFileName = prop.optString("plugin_file_name");
                    
                    entity.className = prop.optString("class_name");
                    
                    // An absent or empty array gives null. An array whose entries all fail gives
                    // an empty list. Either way isValid rejects the whole entity.
                    entity.fileList = getFileListFromJSONArray(item.optJSONArray("file_list"));
                    
                    entity.useDefaultLib = prop.optInt("use_default_lib", 0) == 1;
                    
                    if(entity.isValid()){
                        
                        return entity;
                    }
                }
            }
        }catch(Throwable t){
            
            t.printStackTrace();
        }       
        
        // Malformed JSON, a missing "properties" object and an entity that fails isValid all end
        // here with null.
        return null;
    }
    
    private static ArrayList<ParserFileEntity> getFileListFromJSONArray(JSONArray arr){
        
        ArrayList<ParserFileEntity> fileList = null;
        
        // Entries that are not objects, or that fail ParserFileEntity.isValid, are skipped without
        // notice. The list keeps the usable entries in their original order.
        if(arr != null && arr.length() > 0){
            
            fileList = new ArrayList<ParserFileEntity>();
            
            for(int i = 0; i < arr.length(); i++){
                
                JSONObject entity = arr.optJSONObject(i);
                
                if(entity != null){
                    
                    ParserFileEntity parserEntity = new ParserFileEntity();
                    
                    parserEntity.fileName = entity.optString("name");
                    
                    parserEntity.md5 = entity.optString("md5");
                    
                    parserEntity.cpu = entity.optString("cpu");
                    
                    if(parserEntity.isValid()){
                        
                        fileList.add(parserEntity);
                    }
                }
            }
        }
        return fileList;
    }
}
