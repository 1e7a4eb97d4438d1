/*
 * Supplies per-task download settings: a connection cap shared across running tasks, a TFW flag
 * string and a NAT mode code.
 */
package com.qihoo.p2pdownload;

import android.content.Context;

import com.qihoo.download.IDownloadDelegate;
import com.qihoo.download.base.DownloadResInfo;
import com.qihoo.utils.net.NetUtils;

import java.util.concurrent.atomic.AtomicInteger;

class p2pParams{
	public final static AtomicInteger mCurTaskNum = new AtomicInteger();
	public int mLastDownloadTaskNum;

	private final int mMaxConnectionNum = 4;
	private final int mConnectNumSetting = 4;
	private Context mContext;

	p2pParams() {
	}

	public void initialize(Context context)	{
		this.mContext = context;
	}

	public int getMaxConnectNum() {
	    int ret = mMaxConnectionNum;
        // Splits the four connections across running tasks with integer division, e.g. 3 tasks
        // give 4/3 = 1 and more than 4 give 0; a count of zero throws ArithmeticException.
        int currentConnection = mMaxConnectionNum/mCurTaskNum.get();
        if (ret > currentConnection) {
            ret = currentConnection;
        }
		return ret;
				
	}

	public String getTFWInfo(DownloadResInfo resInfo,
                             IDownloadDelegate dataProvider) {
	    return (resInfo).usingTFWModel?"1":"2";
	}
	
	public int getNatMode(){
		return NetUtils.isFreeWifi(false)?4:2;
	}
}
