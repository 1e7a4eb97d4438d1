package com.obmedex.games.push;

import android.content.Context;

import com.qihoo.utils.LogUtils;

/**
 * Stand-in for the push SDK's service (no push server here): init connects to nothing, so no
 * message ever arrives.
 */
public class PushService {

    public void init(Context context) {
        LogUtils.d("PushService", "push stand-in started, no push server");
    }
}
