/*
 * Computes MD5 digests as lowercase hex, from a file or any stream, reading the input in 4096-byte
 * chunks and closing the stream afterwards.
 */
package com.alvilin.plugincenter.parsers.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Tool {
    
    public static String getMD5StringOfFile(File file){
        
        try{
            
            return getMD5StringOfInputStream(new FileInputStream(file));
        }catch(Exception e){
            
            e.printStackTrace();
        }
        
        // Reached when the file cannot be opened; callers get an empty string rather than an
        // exception.
        return "";
    }
    
    public static String getMD5StringOfInputStream(InputStream in){
        
        String md5 = "";
        
        try{
            
            MessageDigest digest = MessageDigest.getInstance("MD5");
            
            int len = 0;
            
            byte[] buffer = new byte[4096];
            
            while((len = in.read(buffer)) > 0){
                
                digest.update(buffer, 0, len);
            }
            
            StringBuilder sb = new StringBuilder();
            
            // Each byte gives two zero-padded hex digits, so a finished digest is 32 characters;
            // byte 0x0a becomes "0a", not "a".
            for(byte b : digest.digest()){
                
                sb.append(String.format("%02x", b));
            }
            
            md5 = sb.toString();
        }catch(Exception e){
            
            e.printStackTrace();
        }finally{
            
            try{
                in.close();
            }catch(Exception e){
                
                e.printStackTrace();
            }
        }
        
        // Still empty if any step threw, since md5 is only assigned once the whole digest has been
        // formatted.
        return md5;
    }
}
