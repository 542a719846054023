/*
 * Base class for parser plug-ins: it keeps the Context passed at construction and declares
 * executeTask, which takes JSON parameters; BridgeCallback carries event maps outward.
 */
package com.alvilin.plugincenter.parsers;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractParser {
    
    protected Context mContext;
    
    public AbstractParser(Context context){
        
        mContext = context;
    }
    
    public abstract Object executeTask(JSONObject params);
    
    public interface BridgeCallback {
        
        void messageEvent(Map<String, Object> event);
    }
}
