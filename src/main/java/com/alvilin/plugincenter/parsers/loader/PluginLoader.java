/*
 * Loads parser plugins as AbstractParser instances through DexClassLoader and picks, for each tag,
 * between a downloaded plugin and a bundled default. The downloaded plugin is described in the
 * "plugin_info" shared preferences; the bundled one is described by the "plugin_list.json" asset
 * and shipped as a raw resource. getParser compares the two versions and checks every file of the
 * downloaded plugin by MD5, restoring it from a ".back" copy or a download directory when needed,
 * and falls back to the bundled parser when that fails. Loaded parsers and their versions are
 * cached in maps keyed by tag, and release clears them. Jars live in the private "parsers"
 * directory, and each time a jar is replaced its old ".dex" in "odex" is deleted.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.utils.MD5Tool;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginLoader {
    
    private static final String TAG = "PluginLoader";
    /**
     * Verbose logging through logcat is on only if /sdcard/Debug existed when the loader was
     * constructed.
     */
    private boolean mDebug = false;
    /**
     * Parsers currently loaded, keyed by tag; getParser returns the cached instance or replaces
     * it.
     */
    private HashMap<String, AbstractParser> mParserList 
        = new HashMap<String, AbstractParser>();
    /**
     * Version of each cached parser. Bundled defaults are recorded as 0, so any downloaded version
     * above 0 counts as newer in getParser(Context, ParserEntity).
     */
    private HashMap<String, Integer> mVersionList
        = new HashMap<String, Integer>();
    /**
     * Bundled plugin descriptors keyed by tag, read from the asset on the first lookup made while
     * the map is empty.
     */
    private HashMap<String, LocalParserEntity> mDefaultParserHolderList 
        = new HashMap<String, LocalParserEntity>();
    /**
     * Receives the "plugin_load_error" and "need_kill_process" events; while it is null those
     * notifications are skipped.
     */
    private AbstractParser.BridgeCallback mCallback;
    
    public PluginLoader(){
        
        try{
            File file = new File("/sdcard/Debug");
            
            if(file.exists()){
                
                mDebug = true;
            }
        }catch(Exception e){
            
            e.printStackTrace();
        }
    }
    
    public void setBridgeCallback(AbstractParser.BridgeCallback callback){
        
        mCallback = callback;
    }
    
    /**
     * Each cached parser gets a "release" command, then all three maps are cleared, so a later
     * getParser reloads both the parsers and the asset list. An exception from a parser ends the
     * loop and leaves the maps as they were.
     */
    public void release(){
        
        try{
            
            JSONObject params = new JSONObject();
            
            params.put("command", "release");
            
            for(AbstractParser p : mParserList.values()){
                
                p.executeTask(params);
            }
            
            mParserList.clear();
            mVersionList.clear();
            mDefaultParserHolderList.clear();
            
            Log.i(TAG, "kill process realse resources ");
        }catch(Exception e){
            
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike release, this keeps the parsers cached after they receive "stop".
     */
    public void stop(){
        
        try{
            
            JSONObject params = new JSONObject();
            
            params.put("command", "stop");
            
            for(AbstractParser p : mParserList.values()){
                
                p.executeTask(params);
            }
            
        }catch(Exception e){
            
            e.printStackTrace();
        }
    }
    
    /**
     * With no stored descriptor, the stored entry is removed, an error event is sent and the
     * bundled parser is used. When the bundled version is strictly higher, the bundled parser is
     * used. Otherwise the downloaded plugin is tried first, and the bundled parser is used if that
     * yields none. For example, stored version 3 against bundled version 2 tries the downloaded
     * jar first, while bundled version 4 skips it.
     */
    public synchronized AbstractParser getParser(Context context, String name){
        
        if(TextUtils.isEmpty(name)) {
            
            return null;
        }
        
        ParserEntity parseEntity = getParserEntity(context, name);
        
        LocalParserEntity localEntity = getDefaultParserEntity(context, name);
        
        logcat("parserEntity : " + parseEntity + "    localEntity    " + localEntity);
        
        if(parseEntity == null){
            
            onPluginLoadError(context, name);
            Log.i(TAG, "parsers config error ???????????????");
            
        }else if(!isUseLocalParser(localEntity, parseEntity)){

            // Null here can also mean that a parser is already cached and the stored version is
            // not newer. In that case getOrCreateLocalParser below returns the cached instance for
            // name.
            AbstractParser parser = getParser(context, parseEntity);
            
            logcat("getserver parser >>> " + parser);
            
            if(parser != null){
                
                mParserList.put(name, parser);
                mVersionList.put(name, parseEntity.version);
                return parser;
            }
        }
        
        // This path can also return a cached downloaded parser, because getOrCreateLocalParser
        // checks the cache before it builds a default.
        return getOrCreateLocalParser(context, name, localEntity);
    }
    
    /**
     * A cached parser for the tag is returned whatever its origin. A default is built only when
     * nothing is cached, and it is cached with version 0. A null localE yields null.
     */
    private synchronized AbstractParser getOrCreateLocalParser(Context context, 
            String name, LocalParserEntity localE){
        
        AbstractParser parser = mParserList.get(name);
        
        if(parser != null) {
            
            Log.i(TAG, "it already loaded  parser " + name + " return directly");
            
        }else{
            
            parser = createDefaultParser(context, localE);
            
            if(parser != null){
                
                mParserList.put(name, parser);
                mVersionList.put(name, 0);
                logcat("get local parser : " + name);
            }
        }
        
        return parser;
    }
    
    /**
     * Returns true when a bundled descriptor exists and either there is no stored descriptor or
     * the bundled version is strictly greater. Equal versions prefer the downloaded plugin, and a
     * missing bundled descriptor gives false.
     */
    private boolean isUseLocalParser(LocalParserEntity localE, ParserEntity parE){
        
        boolean useLocal = true;
        
        if(localE == null){
            
            useLocal = false;
        }else if(parE != null){
            
            if(localE.version > parE.version){
                
                useLocal = true;
            }else{
                
                useLocal = false;
            }
        }
        
        return useLocal;
    }
    
    private ParserEntity getParserEntity(Context context, String name){
        
        return ParserEntity.getParserEntityFromString(getParserInfo(context, name));
    }
    
    /**
     * Returns the raw JSON stored under the tag, or an empty string when it is absent or reading
     * fails; parsing turns the empty string into null.
     */
    private String getParserInfo(Context context, String name){
        
        String string = "";
        
        try{
            
            SharedPreferences sp = context.getSharedPreferences("plugin_info",
                    Context.MODE_MULTI_PROCESS);
            
            string = sp.getString(name, "");
            
        }catch(Exception e){
            
            e.printStackTrace();
        }
        
        return string;
    
    }
    
    private void logcat(String info){
        
        if(mDebug && !TextUtils.isEmpty(info)){
            
            Log.v(TAG, info);
        }
    }
    
    /**
     * Removing the stored descriptor makes the next getParser call for this tag use the bundled
     * parser; the tag is then reported through the callback.
     */
    private void onPluginLoadError(Context context, String tag){
        
        try {
            
            SharedPreferences sp = context.getSharedPreferences("plugin_info"
                    ,Context.MODE_MULTI_PROCESS);
            if(sp != null){
                
                sp.edit().remove(tag).commit();
            }
            
            if(mCallback != null){
                
                Map<String, Object> event = new HashMap<String, Object>();
                
                event.put("message_type", "plugin_load_error");
                event.put("plugin_tag", tag);
                
                mCallback.messageEvent(event);
            }
            
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * With no cached parser for the tag, it loads. A cached parser is replaced only when the new
     * version is higher, or no version is recorded, and updateDirectly is set; otherwise a
     * kill-process request is sent and null is returned. Any exception while checking or loading
     * removes the stored descriptor.
     */
    private AbstractParser getParser(Context context, ParserEntity holder){
        
        if(holder != null){
            
            AbstractParser oldParser = mParserList.get(holder.tagName);
            
            boolean needUpdate = false;
            
            if(oldParser != null){
                
                Integer oldVersion = mVersionList.get(holder.tagName);
                
                if(oldVersion == null || holder.version > oldVersion){
                    
                    if(holder.updateDirectly){
                        
                        needUpdate = true;
                    }else{

                        notifyKillProcess();
                        Log.i(TAG, "can not update parser " + holder.pluginFileName + " directly .");
                    }
                }
            }else{
                
                needUpdate = true;
            }
            
            try {
                // Because && short-circuits, the files are checked only when an update is needed,
                // so a cached parser that is up to date leaves the files untouched.
                if(needUpdate && checkParserHolderValid(context, holder)){
                    
                    return createParser(context, holder.pluginFileName, holder.className, holder.useDefaultLib);
                }else{
                    
                    Log.i(TAG, "need update : " + needUpdate +"  tag name : " + holder.tagName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onPluginLoadError(context, holder.tagName);
            }
        }
        return null;
    }
    
    private void deleteFile(File f){
        
        try {
            if(f != null && f.exists()){
                
                logcat("delete file : " + f.getAbsolutePath());
                f.delete();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void notifyKillProcess(){
        
        try{
            
            if(mCallback != null){
               
                Map<String, Object> event = new HashMap<String, Object>();
                
                event.put("message_type", "need_kill_process");
                event.put("kill_process", "true");
                Log.i(TAG, "message notify kill process $$$$$$");
                mCallback.messageEvent(event);
            }
        }catch(Exception e){
            
            e.printStackTrace();
        }
    }
    
    /**
     * The bundled jar is verified or copied first, and its class is loaded only after that
     * succeeds.
     */
    private AbstractParser createDefaultParser(Context context, LocalParserEntity localEntity){

        AbstractParser parser = null;
        
        if(checkAndCopyDefaultParserFile(context, localEntity)){
            
            parser = createDefaultParser(context, localEntity.pluginFileName, localEntity.className);
            
        }else{
            
            Log.i(TAG,"default parser not exists tag : " + localEntity);
        }
        
        return parser;
    }
    
    private LocalParserEntity getDefaultParserEntity(Context context, String tagName){
        
        if(mDefaultParserHolderList.isEmpty()){
            
            readDefaultParserEntitiesFromFile(context);
        }
        
        return mDefaultParserHolderList.get(tagName);
    }
    
    /**
     * Succeeds when the jar in "parsers" has the same MD5 as the raw resource, or when the jar is
     * missing and the resource copies in fully. A jar that does not match is deleted along with
     * its odex output, and the second check then copies it again because the jar is gone. An empty
     * MD5 for an existing jar leaves it in place and returns false, as does a resource name that
     * resolves to id 0.
     */
    private boolean checkAndCopyDefaultParserFile(Context context, LocalParserEntity holder){
        
        boolean checkAndCopyOk = false;
    
        if(context != null && holder != null){
            
            try {
                
                int rawResId = context.getResources().getIdentifier(holder.resName, "raw", context.getPackageName()); 
                
                if(rawResId != 0){

                    File dex = new File(context.getDir("parsers", Context.MODE_PRIVATE), holder.pluginFileName);
                    
                    if(dex.exists()){
                        
                        String fileMd5 = MD5Tool.getMD5StringOfFile(dex);
            
                        String streamMd5 = MD5Tool.getMD5StringOfInputStream(context.getResources().openRawResource(rawResId));
                        
                        if(!TextUtils.isEmpty(fileMd5)){
                            
                            if(fileMd5.equalsIgnoreCase(streamMd5)){
                                
                                checkAndCopyOk = true;
                            }else{

                                deleteFile(dex);
                                deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), 
                                       holder.pluginFileName.replace(".jar", ".dex")));
                            }
                        }
                    }
                    
                    if(!dex.exists()){
                        
                        deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), 
                                   holder.pluginFileName.replace(".jar", ".dex")));
                        
                        // The stream copy closes both the resource stream and the file stream
                        // itself.
                        checkAndCopyOk = copy(context.getResources().openRawResource(rawResId), new FileOutputStream(dex));
                    }
                    
                }
            }catch(Exception e) { 
                
                e.printStackTrace();
            }
        }
        
        return checkAndCopyOk;
    }

    /**
     * Bundled plugins always take native libraries from the app's lib directory. The class needs a
     * public constructor that takes a Context, and any loading or construction failure is logged
     * and yields null.
     */
    @SuppressWarnings("unchecked")
    private AbstractParser createDefaultParser(Context context, String fileName, String className){
        
        File pluginFile = new File(context.getDir("parsers", Context.MODE_PRIVATE), fileName);
        
        if(pluginFile.exists()){
            
            try {
                Class<AbstractParser> clazz = (Class<AbstractParser>)new DexClassLoader(
                        pluginFile.getAbsolutePath(), 
                        context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(), 
                        context.getFilesDir().getParent() + "/lib", 
                        context.getClassLoader())
                        .loadClass(className);  
                return clazz.getConstructor(Context.class).newInstance(context);
            } catch (Throwable e) {
                
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    /**
     * Exceptions here reach getParser(Context, ParserEntity), which then removes the stored
     * descriptor. Native libraries come from the app lib directory when useDefaultLib is set, and
     * otherwise from the "parsers" directory that holds the jar.
     */
    @SuppressWarnings("unchecked")
    private AbstractParser createParser(Context context, String fileName, 
            String className, boolean useDefaultLib) throws Exception{
        
        if(context != null && !TextUtils.isEmpty(fileName) 
                && !TextUtils.isEmpty(className)){
            
            File pluginFile = new File(context.getDir("parsers", Context.MODE_PRIVATE), fileName);
            
            // The file name comes from stored JSON, so a name such as "../x.jar" that resolves
            // outside "parsers" is refused before any loading.
            if(!isInsideDir(context.getDir("parsers", Context.MODE_PRIVATE), pluginFile)){
                
                Log.e(TAG, "create parser error, plugin file " + fileName + " is outside parsers dir");
                return null;
            }
            
            if(pluginFile.exists()){
                
                String libPath = useDefaultLib ? context.getFilesDir().getParent() + "/lib" : pluginFile.getParent();
                
                Class<AbstractParser> clazz = (Class<AbstractParser>)new DexClassLoader(
                        pluginFile.getAbsolutePath(), 
                        context.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(), 
                        libPath, 
                        context.getClassLoader())
                        .loadClass(className);  
                return clazz.getConstructor(Context.class).newInstance(context);
                
            }else{
                
                Log.e(TAG, "create parser error, plugin file " + fileName + " not exists");
            }
        }
        
        return null;
    }
    
    /**
     * Every listed file must pass, and the first one that fails ends the check with false. A valid
     * entity always has a non-empty fileList, so the loop runs at least once.
     */
    private boolean checkParserHolderValid(Context context, ParserEntity holder){
        
        boolean valid = false;
        
        if(context != null && holder != null){
            
            for(ParserFileEntity entity : holder.fileList){
                
               if(!checkParserEntityValid(context, entity)){
                   
                   return valid;
               }
            }
            
            valid = true;
        }
        
        return valid;
    }
    
    /**
     * Tries, in order: the file in "parsers" with a matching MD5, then a ".back" copy renamed into
     * place, then a downloaded copy on external storage, then one in the app's "http" or "bt"
     * directories. Each time the jar is replaced its odex output is deleted, so DexClassLoader
     * regenerates it from the new bytes. Any exception yields false.
     */
    private boolean checkParserEntityValid(Context context, ParserFileEntity e){
        
        boolean valid = false;
        
        if(e != null){
            
            try {
                File file = new File(
                        context.getDir("parsers", Context.MODE_PRIVATE), 
                        e.fileName);
                
                if(!isInsideDir(context.getDir("parsers", Context.MODE_PRIVATE), file)){
                    
                    Log.i(TAG, e.fileName + " is outside parsers dir");
                    return valid;
                }
                
                if(md5Match(file, e.md5)){
                    
                    Log.i(TAG, e.fileName + " exists");
                    valid = true;
                }else{

                    deleteFile(new File(
                            context.getDir("odex", Context.MODE_PRIVATE), 
                            e.fileName.replace(".jar", ".dex")));
                    
                    // The mismatching jar is removed before any fallback is tried, so if every
                    // fallback fails nothing with the wrong hash remains under that name.
                    file.delete();
                    
                    File backFile = new File(
                            context.getDir("parsers", Context.MODE_PRIVATE), 
                            e.fileName + ".back");
                    
                    if(md5Match(backFile, e.md5)){
                        
                        Log.i(TAG, e.fileName + ".back exists");
                        deleteFile(new File(
                                context.getDir("odex", Context.MODE_PRIVATE), 
                                e.fileName.replace(".jar", ".dex")));
                        // If renameTo fails, the entry is invalid even though the backup matched,
                        // and the download directories are not tried.
                        valid = backFile.renameTo(file);
                    }else{
                        
                        // fall back to a downloaded copy on external storage, then in app data
                        if(existsInSdcard(context, e.fileName, e.md5) 
                                || existsInData(context, e.fileName, e.md5)){
                            
                            valid = true;
                        }
                    }
                }
            }catch (Throwable t) {
                
                t.printStackTrace();
            }
        }
        
        return valid;
    }
    
    /**
     * Looks for <md5>/<fileName> under the private "http" directory, then under "bt". For names
     * ending in "gz", md5Match hashes the decompressed content and copy writes it decompressed, so
     * the target holds the plain bytes. Unlike existsInSdcard, the copied file is not hashed
     * again.
     */
    private boolean existsInData(Context context, String fileName, String md5){
        
        try {
            String filePath = context.getDir("http", Context.MODE_PRIVATE).getAbsolutePath() + "/" + md5 + "/" + fileName;
            
            File file = new File(context.getDir("parsers", Context.MODE_PRIVATE), fileName);
            
            if(md5Match(filePath, md5) && copy(filePath, file.getAbsolutePath())){
                
                Log.i(TAG, "exists in data http dir file name : " + fileName);
                
                deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }
            
            filePath = context.getDir("bt", Context.MODE_PRIVATE).getAbsolutePath() + "/" + md5 + "/" + fileName;
            
            if(md5Match(filePath, md5) && copy(filePath, file.getAbsolutePath())){
                
                Log.i(TAG, "exists in data bit dir file name : " + fileName);
                
                deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }
        }catch(Throwable t){
            
            t.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Uses the same lookup under the external storage "http" and "bt" directories. After copying,
     * the jar in "parsers" is hashed again and must match.
     */
    private boolean existsInSdcard(Context context, String fileName, String md5){

        try {

            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/http/" + md5 + "/" + fileName;
            
            File file = new File(context.getDir("parsers", Context.MODE_PRIVATE), fileName);
            
            if(md5Match(filePath, md5) && copy(filePath, file.getAbsolutePath())
                    && md5.equalsIgnoreCase(MD5Tool.getMD5StringOfFile(file))){
                
                Log.i(TAG, "exists in sdcard http dir file name : " + fileName);
                
                deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }
            
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bt/" + md5 + "/" + fileName;
            
            if(md5Match(filePath, md5) && copy(filePath, file.getAbsolutePath())
                    && md5.equalsIgnoreCase(MD5Tool.getMD5StringOfFile(file))){
                
                Log.i(TAG, "exists in sdcard bt dir file name : " + fileName);
                
                deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }
        }catch(Throwable t){
            
            t.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Decompresses on the fly when the source path ends in "gz", and the stream copy closes both
     * streams. A missing source returns false without creating the target.
     */
    private static boolean copy(String inPath, String outPath){
        
        boolean ok = false;
        
        if(!TextUtils.isEmpty(inPath) && !TextUtils.isEmpty(outPath)){
            
            try {
                
                File inFile = new File(inPath);
                
                if(inFile.exists()){
                    
                    OutputStream out = new FileOutputStream(outPath);
                    
                    InputStream in = null;
                    
                    if(inPath.endsWith("gz")){
                        
                        in = new GZIPInputStream(new FileInputStream(inPath));
                    }else{
                        
                        in = new FileInputStream(inPath);
                    }
                    
                    ok = copy(in, out);
                }
                
            } catch (Throwable e) {
                
                e.printStackTrace();
            }
        }
        
        return ok;
    }
    
    /**
     * Reads 4096-byte chunks until read returns 0 or -1, then flushes. Both streams are closed in
     * every case, so callers must not reuse them. Returns false for null streams or an I/O
     * failure, and partial output can remain.
     */
    public static boolean copy(InputStream in, OutputStream out){
        
        boolean ok = false;
          
        try {
            
            if(in != null && out != null){
                
                int len = 0;
                
                byte[] buffer = new byte[4096];
                
                while((len = in.read(buffer)) > 0){
                    
                    out.write(buffer, 0, len);
                }
                
                out.flush();
                
                ok = true;
            }
        }catch(Exception e){
            
            e.printStackTrace();
        }finally{
            
            closeIO(out);
            closeIO(in);
        }
        
        return ok;
    }
    
    /**
     * A missing file, an empty expected hash or an empty computed hash never match, and the
     * comparison ignores case. Paths ending in "gz" are hashed after decompression.
     */
    private boolean md5Match(File file, String md5){
        
        boolean match = false;
        
        if(file != null){
            
            try{
                
                if(file.exists() && !TextUtils.isEmpty(md5)){
        
                    String fileMd5 = null;
                    
                    if(!file.getAbsolutePath().endsWith("gz")){
                        
                        fileMd5 = MD5Tool.getMD5StringOfFile(file);
                    }else{
                        
                        fileMd5 = MD5Tool.getMD5StringOfInputStream(new GZIPInputStream(new FileInputStream(file)));
                    }

                    if(!TextUtils.isEmpty(fileMd5) && fileMd5.equalsIgnoreCase(md5)){
                        
                        match = true;
                    }
                }
            }catch(Throwable t){
                
                t.printStackTrace();
            }
        }
        
        return match;
    }
    
    private boolean md5Match(String inPath, String md5){
        
        boolean match = false;
        
        if(!TextUtils.isEmpty(inPath)){
            
            try{

                match = md5Match(new File(inPath), md5);
                
            }catch(Throwable t){
                
                t.printStackTrace();
            }
        }
        
        return match;
    }
    
    /**
     * Each array element becomes a bundled descriptor keyed by tag. Invalid entries are skipped,
     * and a later duplicate tag replaces an earlier one. A missing or malformed asset leaves the
     * map empty, so the read is tried again on the next lookup.
     */
    private void readDefaultParserEntitiesFromFile(Context context){
        
        try{
            
            String config = getStringFromInputStream(context.getAssets().open("plugin_list.json", AssetManager.ACCESS_STREAMING));
            
            logcat(config);
            
            if(!TextUtils.isEmpty(config)){

                JSONArray arr = new JSONArray(config);
                
                for(int index = 0; index < arr.length(); index++){
                    
                    LocalParserEntity holder = LocalParserEntity.getLocalParserEntityFromJSONObject(arr.optJSONObject(index));
                    
                    if(holder != null && holder.isValid()){
                    
                        mDefaultParserHolderList.put(holder.tagName, holder);
                    }
                }
            }
            
        } catch(Exception e) {
            
            e.printStackTrace();
        }
    }
    
    /**
     * Lines are joined without their line terminators, and failure returns an empty string.
     */
    private String getStringFromInputStream(InputStream in){
        
        BufferedReader br = null;
        
        String result = "";
        
        try{
            // available() only sets the builder's initial capacity.
            StringBuilder sb = new StringBuilder(in.available());
            br = new BufferedReader(new InputStreamReader(in));
            String temp = "";
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
            result = sb.toString();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            closeIO(in);
            closeIO(br);
        }
        return result;
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops a sibling such as
     * "parsers2" from matching "parsers", and any error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file){
        
        try{
            
            String base = dir.getCanonicalPath() + File.separator;
            
            return file.getCanonicalPath().startsWith(base);
        }catch(Exception e){
            
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * A failure to close is logged and ignored.
     */
    private static void closeIO(Closeable io){
        
        if(io != null){
            
            try{
                io.close();
            }catch(Exception e){
                
                e.printStackTrace();
            }
        }
    }
}
