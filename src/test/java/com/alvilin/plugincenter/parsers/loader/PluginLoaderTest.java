/*
 * Exercises PluginLoader under Robolectric by writing plug-in configs into the plugin_info
 * preferences and files into the private parsers directory. Each test then calls getParser and
 * checks the returned parser, the files left on disk and the events sent to the bridge callback.
 * Every configured plug-in names SampleParser as its class, so a successful load shows up as a
 * SampleParser instance. The tests cover caching, repair of files whose md5 does not match,
 * refusal of unrepairable or out-of-directory plug-ins, the bundled raw-resource fallback, version
 * handling, the stop and release pass, and copy.
 */
package com.alvilin.plugincenter.parsers.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.stubs.SampleParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    
    /**
     * Content of every installed plug-in jar; its md5 goes into the config so that the file
     * matches.
     */
    private static final byte[] PLUGIN = "plugin bytes".getBytes();
    
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences info = context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE);
    private final File parsers = context.getDir("parsers", Context.MODE_PRIVATE);
    /**
     * Filled by setUp's bridge callback, in the order the loader sends events.
     */
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private PluginLoader loader;
    
    @Before
    public void setUp(){
        
        loader = new PluginLoader();
        loader.setBridgeCallback(events::add);
    }
    
    /**
     * Pads to 32 hex digits so the value matches MD5Tool's form; without %032x, a digest starting
     * with a zero byte would lose its leading zeros.
     */
    private static String md5(byte[] bytes) throws Exception {
        
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
    
    private static void write(File file, byte[] bytes) throws Exception {
        
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
    
    private static JSONObject file(String name, byte[] bytes) throws Exception {
        
        return new JSONObject().put("name", name).put("md5", md5(bytes));
    }
    
    /**
     * Stores the config under the plug-in name, which is the key later given to getParser;
     * updateDirectly is passed as 0 or 1.
     */
    private void configure(String name, int version, int updateDirectly, String pluginFileName, JSONObject... files) throws Exception {
        
        JSONObject config = new JSONObject().put("name", name)
                .put("properties", new JSONObject().put("version", version).put("update_directly", updateDirectly)
                        .put("plugin_file_name", pluginFileName).put("class_name", SampleParser.class.getName()))
                .put("file_list", new JSONArray(files));
        info.edit().putString(name, config.toString()).commit();
    }
    
    /**
     * Writes the jar and a config whose single file entry carries the jar's true md5, so the
     * plug-in passes the md5 check.
     */
    private void install(String name, int version, int updateDirectly) throws Exception {
        
        write(new File(parsers, name + ".jar"), PLUGIN);
        configure(name, version, updateDirectly, name + ".jar", file(name + ".jar", PLUGIN));
    }
    
    @Test
    public void loadsConfiguredPluginOnce() throws Exception {
        
        install("video", 1, 1);
        
        AbstractParser parser = loader.getParser(context, "video");
        
        assertTrue(parser instanceof SampleParser);
        // The second call must return the same instance, showing that the loader caches parsers
        // per name.
        assertSame(parser, loader.getParser(context, "video"));
    }
    
    @Test
    public void recoversFilesWithWrongMd5() throws Exception {
        
        byte[] lib = "lib".getBytes(), data = "data".getBytes(), conf = "conf".getBytes();
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Every listed file is overwritten, so none matches its md5 and each must be recovered
        // from a different source.
        for(String name : new String[]{"video.jar", "lib.so", "data.gz", "conf.dat"}){
            
            write(new File(parsers, name), "changed".getBytes());
        }
        // A .back sibling holding the right bytes is the expected source for the plug-in jar.
        write(new File(parsers, "video.jar.back"), PLUGIN);
        // External storage under http/<md5>/<name> is the source for lib.so; data.gz is stored
        // there gzip-compressed and is expected back uncompressed.
        write(new File(sdcard, "http/" + md5(lib) + "/lib.so"), lib);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        PluginLoader.copy(new ByteArrayInputStream(data), new GZIPOutputStream(gz));
        write(new File(sdcard, "http/" + md5(data) + "/data.gz"), gz.toByteArray());
        // The private bt directory under <md5>/<name> is the source for conf.dat.
        write(new File(context.getDir("bt", Context.MODE_PRIVATE), md5(conf) + "/conf.dat"), conf);
        configure("video", 1, 1, "video.jar", file("video.jar", PLUGIN), file("lib.so", lib), 
                file("data.gz", data), file("conf.dat", conf));
        
        assertTrue(loader.getParser(context, "video") instanceof SampleParser);
        assertArrayEquals(PLUGIN, Files.readAllBytes(new File(parsers, "video.jar").toPath()));
        assertArrayEquals(lib, Files.readAllBytes(new File(parsers, "lib.so").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(parsers, "data.gz").toPath()));
        assertArrayEquals(conf, Files.readAllBytes(new File(parsers, "conf.dat").toPath()));
    }
    
    @Test
    public void refusesPluginWithoutGoodCopyOrOutsideParsersDir() throws Exception {
        
        // The plug-in jar is corrupted and has no backup, so getParser must give null.
        write(new File(parsers, "video.jar"), "changed".getBytes());
        configure("video", 1, 1, "video.jar", file("video.jar", PLUGIN));
        // This plug-in's file_list entry checks out, but plugin_file_name points above the parsers
        // directory, so loading must still fail.
        write(new File(parsers, "../evil.jar"), PLUGIN);
        write(new File(parsers, "evil.dat"), PLUGIN);
        configure("evil", 1, 1, "../evil.jar", file("evil.dat", PLUGIN));
        
        assertNull(loader.getParser(context, "video"));
        assertNull(loader.getParser(context, "evil"));
    }
    
    @Test
    public void fallsBackToBundledParser() throws Exception {
        
        // An unparsable config for the bundled name; the loader is expected to report
        // plugin_load_error, delete the key and load the raw sample_parser resource, copying it to
        // sample_parser.jar.
        info.edit().putString("sample", "{broken").commit();
        byte[] bundled = context.getResources().openRawResource(
                context.getResources().getIdentifier("sample_parser", "raw", context.getPackageName())).readAllBytes();
        File copy = new File(parsers, "sample_parser.jar");
        
        assertTrue(loader.getParser(context, "sample") instanceof SampleParser);
        assertEquals("plugin_load_error", events.get(0).get("message_type"));
        assertEquals("sample", events.get(0).get("plugin_tag"));
        assertFalse(info.contains("sample"));
        assertEquals(md5(bundled), md5(Files.readAllBytes(copy.toPath())));
        
        // A new loader bypasses the cache, and the corrupted copy must be rewritten from the
        // resource.
        write(copy, "changed".getBytes());
        assertTrue(new PluginLoader().getParser(context, "sample") instanceof SampleParser);
        assertEquals(md5(bundled), md5(Files.readAllBytes(copy.toPath())));
        
        // A name with no config and no bundled resource gives null.
        assertNull(loader.getParser(context, "unknown"));
    }
    
    @Test
    public void bundledParserWinsOnlyOverOlderServerConfig() throws Exception {
        
        File copy = new File(parsers, "sample_parser.jar");
        
        // A version-3 config is used directly, so the bundled jar is never copied out.
        install("sample", 3, 1);
        assertTrue(loader.getParser(context, "sample") instanceof SampleParser);
        assertFalse(copy.exists());
        
        // A fresh loader with a version-1 config is expected to switch to the bundled parser,
        // writing its copy.
        install("sample", 1, 1);
        assertTrue(new PluginLoader().getParser(context, "sample") instanceof SampleParser);
        assertTrue(copy.exists());
    }
    
    @Test
    public void higherVersionReplacesParserOnlyWhenUpdateDirectly() throws Exception {
        
        install("video", 1, 1);
        AbstractParser first = loader.getParser(context, "video");
        
        // A higher version without update_directly keeps the cached instance and sends a
        // need_kill_process event.
        install("video", 2, 0);
        assertSame(first, loader.getParser(context, "video"));
        assertEquals("need_kill_process", events.get(0).get("message_type"));
        
        // With update_directly set, the higher version replaces the cached parser with a new
        // instance.
        install("video", 2, 1);
        AbstractParser second = loader.getParser(context, "video");
        assertTrue(second instanceof SampleParser);
        assertNotSame(first, second);
    }
    
    @Test
    public void stopAndReleaseReachEveryLoadedParser() throws Exception {
        
        install("video", 1, 1);
        install("audio", 1, 1);
        AbstractParser video = loader.getParser(context, "video");
        loader.getParser(context, "audio");
        
        loader.stop();
        loader.release();
        
        List<String> messages = new ArrayList<String>();
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("SampleParser")){
            
            messages.add(item.msg);
        }
        // SampleParser logs each command, so this exact list shows stop reaching both parsers
        // before release reaches either.
        assertEquals(List.of("executeTask stop", "executeTask stop", "executeTask release", "executeTask release"), messages);
        // After release the cache is empty, so the next call builds a new instance.
        assertNotSame(video, loader.getParser(context, "video"));
    }
    
    @Test
    public void copyCopiesAllBytesAndClosesStreams() throws Exception {
        
        // The last byte is nonzero, so a dropped tail would fail the comparison.
        byte[] bytes = new byte[10000];
        bytes[9999] = 7;
        boolean[] closed = new boolean[2];
        // The overridden close methods record that copy closes both streams.
        InputStream in = new ByteArrayInputStream(bytes){ public void close(){ closed[0] = true; } };
        ByteArrayOutputStream out = new ByteArrayOutputStream(){ public void close(){ closed[1] = true; } };
        
        assertTrue(PluginLoader.copy(in, out));
        assertArrayEquals(bytes, out.toByteArray());
        assertTrue(closed[0] && closed[1]);
        // A null input makes copy return false instead of throwing.
        assertFalse(PluginLoader.copy(null, new ByteArrayOutputStream()));
    }
}
