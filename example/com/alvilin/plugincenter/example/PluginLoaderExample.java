/*
 * Plays the app that calls the library, with Robolectric as its Android host.
 * Run it with: mvn -q test -Dtest=PluginLoaderExample
 */
package com.alvilin.plugincenter.example;

import android.content.Context;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.loader.PluginLoader;
import com.alvilin.plugincenter.parsers.utils.MD5Tool;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderExample {
    
    @Test
    public void run() throws Exception {
        
        Context context = RuntimeEnvironment.getApplication();
        
        PluginLoader loader = new PluginLoader();
        loader.setBridgeCallback(event -> System.out.println("event: " + event));
        
        // as the app's downloader does: the plug-in's file in the parsers dir, its config in "plugin_info"
        File plugin = new File(context.getDir("parsers", Context.MODE_PRIVATE), "video.jar");
        PluginLoader.copy(context.getResources().openRawResource(
                context.getResources().getIdentifier("sample_parser", "raw", context.getPackageName())),
                new FileOutputStream(plugin));
        String config = "{\"name\":\"video\",\"properties\":{\"version\":1,\"plugin_file_name\":\"video.jar\","
                + "\"class_name\":\"com.alvilin.plugincenter.stubs.SampleParser\"},"
                + "\"file_list\":[{\"name\":\"video.jar\",\"md5\":\"" + MD5Tool.getMD5StringOfFile(plugin) + "\"}]}";
        context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE).edit().putString("video", config).commit();
        
        AbstractParser video = loader.getParser(context, "video");
        System.out.println("parser: " + video);
        System.out.println("result: " + video.executeTask(new JSONObject().put("command", "parse")));
        
        // the bundled default parser, which has no config
        System.out.println("bundled parser: " + loader.getParser(context, "sample"));
        
        loader.stop();
        loader.release();
        System.out.println("stopped and released");
    }
}
