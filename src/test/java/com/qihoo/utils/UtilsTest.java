package com.qihoo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** Deep-link parsing rests on these: a null data string and a value-less key must not fail. */
    @Test
    public void queryParsingAndDecoding() {
        Map<String, String> map = StringUtils.getKeyVals("page=detail&id=a%20b&flag");
        assertEquals("detail", map.get("page"));
        assertEquals("", map.get("flag"));
        assertEquals("a b", EncodeUtils.decodeAsUtf8(map.get("id")));
        assertNull(EncodeUtils.decodeAsUtf8(null));
        assertTrue(StringUtils.getKeyVals(null).isEmpty());
    }

    /** The download engine renames "x.apk.temp" files by these rules; a dot in a directory is no extension. */
    @Test
    public void filePathRules() {
        assertEquals("temp", FileUtils.getFileExtension("/sd/a.b/game.apk.temp"));
        assertEquals("/sd/a.b/game.apk", FileUtils.getPathExcludeExtension("/sd/a.b/game.apk.temp"));
        assertEquals("/sd/a.b/game", FileUtils.getPathExcludeExtension("/sd/a.b/game"));
        assertEquals("", FileUtils.getFileExtension("/sd/a.b/game"));
    }

    /** The invalid-task list: missing file gives an empty list that the loader may remove from. */
    @Test
    public void jsonListFileRoundTrip() {
        String path = new File(PathUtils.getDataDataProductPath(), "list.json").getAbsolutePath();
        List<String> empty = JsonUtils.jsonArrayFileToList(path);
        empty.add("x");
        JsonUtils.jsonArrayToFile(Arrays.asList("1", "2"), path);
        List<String> list = JsonUtils.jsonArrayFileToList(path);
        list.remove("1");
        assertEquals(Arrays.asList("2"), list);
    }
}
