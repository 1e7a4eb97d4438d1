/*
 * Keeps a JSON file of download ids that failed with error 404. An id is added by reading the
 * stored list, appending the id if it is absent, and writing the full list back.
 */
package com.qihoo.invalidtask;

import android.text.TextUtils;

import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.JsonUtils;
import com.qihoo.utils.PathUtils;

import java.util.List;

public class InvalidTask {
    private static String file = PathUtils.getDataDataProductPath()+"/invalidTask.json";

    // 保存无效任务
    public static void saveInvalidTask(QHDownloadResInfo resInfo, int error){
        // 错误码404认为还是无效任务
        if(resInfo != null && !TextUtils.isEmpty(resInfo.downloadId) && error == 404){
            List<String> list = getInvalidTask();
            // The contains check keeps each id at most once in the file.
            if(!list.contains(resInfo.downloadId)){
                list.add(resInfo.downloadId);
                saveInvalidTask(list);
            }
        }
    }

    public static void saveInvalidTask(List<String> list){
        JsonUtils.jsonArrayToFile(list,file);
    }

    public static List<String> getInvalidTask(){
        return JsonUtils.jsonArrayFileToList(file);
    }
}
