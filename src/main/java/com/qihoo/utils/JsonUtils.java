package com.qihoo.utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    /** Writes the strings as a JSON array to the file. */
    public static boolean jsonArrayToFile(List<String> list, String path) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (String s : list) {
                array.put(s);
            }
        }
        return FileUtils.writeBytesToFile(new File(path), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The strings of the JSON array in the file; an empty, modifiable list when the file is missing or bad. */
    public static List<String> jsonArrayFileToList(String path) {
        List<String> list = new ArrayList<>();
        byte[] data = FileUtils.readFileToBytes(new File(path));
        if (data == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            LogUtils.e("JsonUtils", "jsonArrayFileToList " + path, e);
        }
        return list;
    }
}
