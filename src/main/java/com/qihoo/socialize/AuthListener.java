package com.qihoo.socialize;

import java.util.Map;

/**
 * Told how a third-party authorization ended: status 1 complete (with the platform's data), 2
 * cancelled, 3 failed.
 */
public interface AuthListener {
    void onComplete(String platform, int status, Map<String, String> data);

    void onCancel(String platform, int status);

    void onError(String platform, int status, SocializeException e);
}
