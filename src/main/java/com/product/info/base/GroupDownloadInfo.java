/*
 * Serialises a group's subtasks to a JSON array string with one key per SubTask field, and
 * fromJson reads that string back into a new Group. Both directions use the same keys, so a round
 * trip restores every field. A null string is dropped by put and read back as null.
 */
package com.product.info.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A download made of several files (subtasks) fetched one after another; the subtask with index
 * 0 is the APK that is installed at the end. Kept in the download record as JSON.
 */
public class GroupDownloadInfo {

    public static class SubTask {
        public String downloadUrl;
        public String savePath;
        public String fileMd5;
        public String signMd5;
        public boolean finished;
        public long resSize;
        public int needCheckAfterDownload;
        /**
         * Stored per subtask, apart from its list position; the written array keeps list order.
         */
        public int index;
    }

    public static class Group {
        public List<SubTask> subTasks = new ArrayList<SubTask>();

        public String toJson() {
            JSONArray array = new JSONArray();
            try {
                for (SubTask sub : subTasks) {
                    JSONObject jo = new JSONObject();
                    jo.put("downloadUrl", sub.downloadUrl);
                    jo.put("savePath", sub.savePath);
                    jo.put("fileMd5", sub.fileMd5);
                    jo.put("signMd5", sub.signMd5);
                    jo.put("finished", sub.finished);
                    jo.put("resSize", sub.resSize);
                    jo.put("needCheckAfterDownload", sub.needCheckAfterDownload);
                    jo.put("index", sub.index);
                    array.put(jo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return array.toString();
        }

        public static Group fromJson(String json) {
            // Null or "" gives null rather than an empty group, while "[]" gives a group with no
            // subtasks.
            if (json == null || json.length() == 0) {
                return null;
            }
            try {
                JSONArray array = new JSONArray(json);
                Group group = new Group();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    SubTask sub = new SubTask();
                    // The null fallback makes a missing key read as null, not "", matching put's
                    // dropping of null values.
                    sub.downloadUrl = jo.optString("downloadUrl", null);
                    sub.savePath = jo.optString("savePath", null);
                    sub.fileMd5 = jo.optString("fileMd5", null);
                    sub.signMd5 = jo.optString("signMd5", null);
                    sub.finished = jo.optBoolean("finished");
                    sub.resSize = jo.optLong("resSize");
                    sub.needCheckAfterDownload = jo.optInt("needCheckAfterDownload");
                    sub.index = jo.optInt("index");
                    group.subTasks.add(sub);
                }
                return group;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
