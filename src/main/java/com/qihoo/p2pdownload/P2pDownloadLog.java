/*
 * Holds per-download statistics and turns them into a query string of name=value pairs joined by
 * '&'.
 */
package com.qihoo.p2pdownload;

import com.qihoo.utils.TimeUtils;

class P2pDownloadLog {
	/**
	 * Both length fields are final and zero, so composeParams always reports lul1=0 and lul2=0.
	 */
	private final long lastUpdateLength1 = 0; //lul1
	private final long lastUpdateLength2 = 0; //lul2
	public int connectionNum = 1; //dlc
	public long startDownloadTime;
	public long mStartTime;
	public String mErrorInfo = "";
	public String mLocalErrorInfo = "";

	public class STOP_REASON{
	    public final static int UNKNOWN = 0;
	    public final static int NEED_TFW = 1;
	    public final static int NEED_EXIT = 2;
	    public final static int CALLING = 3;
	    public final static int NET_CHANGED = 4;
	    public final static int CANCELED = 5;
	    public final static int PAUSED = 6;
	    public final static int NO_FILE = 7;
	}
	/**
	 * Holds one of the STOP_REASON codes and stays UNKNOWN (0) until a caller assigns it.
	 */
	public int stopTaskReason = STOP_REASON.UNKNOWN;
	public long serverResponseLength;
	public int Exception = 0; //hacexception
	private int n1,n2;

	P2pDownloadLog() {
	}

	public String composeParams() {
	    String params = "";
		params += "n1=" + n1;
		params += "&n2=" + n2;
		// Reports milliseconds elapsed since mStartTime, so while mStartTime is still 0 the value
		// is the raw current time.
		params += "&tt=" + (TimeUtils.currentTimeMillis() - mStartTime);
		params += "&lul1=" + lastUpdateLength1;
		params += "&lul2=" + lastUpdateLength2;
		params += "&dlc=" + connectionNum;
		params += "&hacexception=" + Exception;
		params += "&serverResponseLength=" + serverResponseLength;
		return params;
	}
}
