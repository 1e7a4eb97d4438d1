/*
 * Works out whether the active connection is Wi-Fi, a direct mobile link or a WAP link that needs
 * an HTTP proxy, and exposes the result through getters. The constructor does all the work:
 * checkNetworkType handles Wi-Fi and otherwise calls checkApn. checkApn reads the preferred APN
 * from the telephony provider and may fall back to updateStateFromNetworkInfo. The state is read
 * once, so the getters never re-check the network.
 */
package com.qihoo.pdown.taskmgr;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

class APNManager {
	private boolean mUseProxy;
	private String mApn, mProxy, mPort;

	/**
	 * Network type codes returned by getNetType; the value stays 0 when no active network is
	 * found.
	 */
	private static final int NET_TYPE_NET = 3;
	private static final int NET_TYPE_WAP = 2;
	private static final int NET_TYPE_WIFI = 1;


	private int mNetWorkType;

	public static final Uri PREFERRED_APN_URI = Uri .parse("content://telephony/carriers/preferapn");

	public APNManager(Context context) {
		checkNetworkType(context);
	}

	private void checkApn(Context context) {
		Cursor cursor = null;
		try {
			cursor = context
					.getContentResolver()
					.query(PREFERRED_APN_URI,
							new String[] { "apn", "proxy", "port" }, null,
							null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mApn = cursor.getString(cursor.getColumnIndex("apn"));
					mProxy = cursor.getString(cursor.getColumnIndex("proxy"));
					mPort = cursor.getString(cursor.getColumnIndex("port"));
					if(Base.openlog) QHLogger.severe("Apn: " + mApn + " , Proxy: "
							+ mProxy + " , Port: " + mPort);
					// a known WAP APN without proxy settings uses the carrier's default gateway
					boolean wapApn = false;
					if (mProxy == null || mProxy.length() <= 0) {
						// A null apn column throws here and lands in the catch block, which takes
						// state from the active network instead.
						String temp = mApn.toUpperCase();
						if (temp.equals("CMWAP") || temp.equals("UNIWAP")
								|| temp.equals("3GWAP")) {
							mUseProxy = true;
							mProxy = "10.0.0.172";
							mPort = "80";
							mNetWorkType = NET_TYPE_WAP;
							wapApn = true;
						} else if (temp.equals("CTWAP")) {
							mUseProxy = true;
							mProxy = "10.0.0.200";
							mPort = "80";
							mNetWorkType = NET_TYPE_WAP;
							wapApn = true;
						}
					}

					// An APN with both an explicit proxy and a port is treated as a proxy network;
					// one missing either is a direct connection.
					if (!wapApn) {
						if (mProxy == null || mProxy.length() <= 0
								|| mPort == null || mPort.length() <= 0) {
							mUseProxy = false;
							mNetWorkType = NET_TYPE_NET;
						}else{
							// May switch the type to WAP and replace proxy and port for a known
							// WAP extra info; mUseProxy is set true whatever this returns.
							updateStateFromNetworkInfo(context);
							mUseProxy = true;
						}
					}
				}
			} else {
				// No provider cursor at all means a direct connection.
				mUseProxy = false;
				mNetWorkType = NET_TYPE_NET;
			}
		} catch (Exception e) {
			try {
			    if (cursor != null) {
			        cursor.close();
			    }
			} catch (Exception ex) {
			}
			// On any query failure the proxy flag comes only from the network info, and it is true
			// just for the known WAP names.
			mUseProxy = updateStateFromNetworkInfo(context);
			return;
		}
		try {
		    if (cursor != null) {
		        cursor.close();
		    }
		} catch (Exception ex) {
		}
	} 

	/**
	 * Returns true only for a mobile network whose extra info names a known WAP APN; a non-mobile
	 * type leaves the type and proxy fields untouched. It expects an active network, since the
	 * NetworkInfo is dereferenced directly.
	 */
	private boolean updateStateFromNetworkInfo(Context context) {
		ConnectivityManager connManager = (((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)));
		NetworkInfo networkInfo = (connManager).getActiveNetworkInfo();
		if ("mobile".equalsIgnoreCase(networkInfo.getTypeName())) {
			String found = networkInfo.getExtraInfo();
			if ("cmwap".equalsIgnoreCase(found) || "3gwap".equalsIgnoreCase(found) || "uniwap".equalsIgnoreCase(found)) {
				mNetWorkType = NET_TYPE_WAP;
				mProxy = "10.0.0.172";
				mPort = "80";
				return true;
			} else if ("ctwap".equalsIgnoreCase(found)) {
				mNetWorkType = NET_TYPE_WAP;
				mProxy = "10.0.0.200";
				mPort = "80";
				return true;
			} else {
				mNetWorkType = NET_TYPE_NET;
			}
		}
		return false;
	}

	private void checkNetworkType(Context context) {
		ConnectivityManager connManager = (((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)));
		NetworkInfo networkInfo = (connManager).getActiveNetworkInfo();
		// With no active network nothing is set, so the getters return null strings, type 0 and no
		// proxy.
		if (networkInfo != null) {
			if ("wifi".equals(networkInfo.getTypeName().toLowerCase())) {
				mNetWorkType = NET_TYPE_WIFI;
				mUseProxy = false;
				
			}else{
			    checkApn(context);
			}
		}
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		return networkInfo != null ? networkInfo.isConnectedOrConnecting() : false;
	}

	public String getApn() {
		return mApn;
	}

	public String getProxy() {
		return mProxy;
	}

	public String getProxyPort() {
		return mPort;
	}

	public int getNetType() {
		return mNetWorkType;
	}

	public boolean isProxyNetwork() {
		return mUseProxy;
	}

}
