/*
 * Checks how ParserEntity.getParserEntityFromString reads a plug-in config: name at the top level,
 * settings under properties, and a file_list of name, md5 and cpu entries. It also checks that the
 * method yields null when a required part is absent or the text is not complete JSON.
 */
package com.alvilin.plugincenter.parsers.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserEntityTest {
    
    @Test
    public void readsFullConfig(){
        
        ParserEntity entity = ParserEntity.getParserEntityFromString("{\"name\":\"video\",\"properties\":{\"version\":3,"
                + "\"update_directly\":0,\"plugin_file_name\":\"video.jar\",\"class_name\":\"a.Video\",\"use_default_lib\":1},"
                + "\"file_list\":[{\"name\":\"video.jar\",\"md5\":\"0a1b\",\"cpu\":\"arm\"},{\"name\":\"no_md5.so\"}]}");
        
        assertEquals("[video   version:   3   a.Video]", entity.toString());
        // update_directly 0 reads as false; the second config below omits the key and expects
        // true.
        assertFalse(entity.updateDirectly);
        assertEquals("video.jar", entity.pluginFileName);
        assertTrue(entity.useDefaultLib);
        // Two entries are given, but the one without an md5 is expected to be dropped.
        assertEquals(1, entity.fileList.size());
        assertEquals("video.jar 0a1b arm", entity.fileList.get(0).fileName + " " + entity.fileList.get(0).md5
                + " " + entity.fileList.get(0).cpu);
        assertTrue(ParserEntity.getParserEntityFromString("{\"name\":\"video\",\"properties\":{\"plugin_file_name\":\"v.jar\","
                + "\"class_name\":\"a.Video\"},\"file_list\":[{\"name\":\"v.jar\",\"md5\":\"0a1b\"}]}").updateDirectly);
    }
    
    @Test
    public void givesNullForEmptyBrokenOrIncompleteConfig(){
        
        // Shared tail: a valid one-entry file_list that also closes the object.
        String files = ",\"file_list\":[{\"name\":\"video.jar\",\"md5\":\"0a1b\"}]}";
        String props = "\"properties\":{\"plugin_file_name\":\"video.jar\",\"class_name\":\"a.Video\"}";
        
        // Null is expected, in order, for empty text, truncated JSON, and configs missing
        // properties, name, plugin_file_name, or any file entry with an md5.
        assertNull(ParserEntity.getParserEntityFromString(""));
        assertNull(ParserEntity.getParserEntityFromString("{\"name\":"));
        assertNull(ParserEntity.getParserEntityFromString("{\"name\":\"video\"" + files));
        assertNull(ParserEntity.getParserEntityFromString("{" + props + files));
        assertNull(ParserEntity.getParserEntityFromString("{\"name\":\"video\",\"properties\":{\"class_name\":\"a.Video\"}" + files));
        assertNull(ParserEntity.getParserEntityFromString("{\"name\":\"video\"," + props 
                + ",\"file_list\":[{\"name\":\"video.jar\"}]}"));
    }
}
