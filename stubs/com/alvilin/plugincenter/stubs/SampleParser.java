/*
 * Stand-in for what the plugin server delivers: one parser plug-in. The real plug-ins are built and served
 * outside this project; this one only logs the command it is given and hands it back.
 */
package com.alvilin.plugincenter.stubs;

import android.content.Context;
import android.util.Log;

import com.alvilin.plugincenter.parsers.AbstractParser;

import org.json.JSONObject;

public class SampleParser extends AbstractParser {
    
    private static final String TAG = "SampleParser";
    
    public SampleParser(Context context){
        
        super(context);
    }
    
    @Override
    public Object executeTask(JSONObject params){
        
        String command = params.optString("command");
        
        Log.i(TAG, "executeTask " + command);
        
        return command;
    }
}
