/*
 * Describes one listed file; it counts as valid only with a non-empty name and md5, while cpu may
 * be empty.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.text.TextUtils;

public class ParserFileEntity {
    
    String fileName;
    String md5;
    String cpu;
    
    boolean isValid(){
        
        return !TextUtils.isEmpty(fileName) 
                && !TextUtils.isEmpty(md5);
    }
}
