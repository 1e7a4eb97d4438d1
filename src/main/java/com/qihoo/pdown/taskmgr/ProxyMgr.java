/*
 * Tracks whether traffic should go through an HTTP proxy and pushes the current network kind to
 * the task manager. Init records the context, shrinks the shared cache limit on old Android
 * versions and reads the proxy once. It then starts a Consumer thread that, until UnInit,
 * periodically re-reads the proxy and re-checks the network. Proxy state is written by the
 * synchronized ReadProxyInfo and read through synchronized getters.
 */
package com.qihoo.pdown.taskmgr;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProxyMgr {
    /**
     * Runs once per instance, because the flag is set first. A second call therefore returns even
     * if the first got a null context and started no thread. On SDK 10 or lower, the cache limit
     * is halved with a floor of 3,145,728 bytes: a 4 MiB limit becomes 2 MiB and is then raised to
     * 3 MiB.
     */
    public void Init(Object objContext) {
        if (m_bInit) {
            return;
        }
        m_bInit = true;
        m_object = objContext;
        Base.Android_OSVersion = android.os.Build.VERSION.SDK_INT;
        if (Base.Android_OSVersion <= 10) {
            Base.cacheSizeLimit = Base.cacheSizeLimit / 2;
            if (Base.cacheSizeLimit < (3 * 1024 * 1024)) {
                Base.cacheSizeLimit = 3 * 1024 * 1024;
            }
        }

        if (objContext == null) {
            return;
        }

        ReadProxyInfo();
        ExecutorService pool = Executors.newCachedThreadPool();
        pool.submit(new Consumer());
        // shutdown only refuses new tasks; the Consumer already submitted keeps running until
        // m_bExit is set.
        pool.shutdown();

        return;
    }

    public void UnInit() {
        m_bExit = true;
    }

    /**
     * Sends nat_model on every call: 0 without a connection, 4 when isNetworkInWiFI reports true,
     * and 2 otherwise. A change from the last value also triggers a proxy re-read. Returns false
     * while Engine yields no task manager.
     */
    private boolean SetNatCheckInfo() {
        boolean bRet = false;
        if (taskMgr == null) {
            taskMgr = Engine.getTaskMgrInstance();
        }
        if (taskMgr != null) {
            int nat_model = 0;
            if (!NetworkUtils.isNetworkConnected((Context) m_object)) {
                nat_model = 0;
            } else {
                if (NetworkUtils.isNetworkInWiFI((Context) m_object)) {
                    nat_model = 4;
                } else {
                    nat_model = 2;
                }
            }
            taskMgr.SetConfigInt("nat_model", nat_model);
            if (m_NetworkType != nat_model) {
                m_NetworkType = nat_model;

                ReadProxyInfo();
            }
            bRet = true;
        }
        return bRet;
    }

    private synchronized boolean ReadProxyInfo() {
        try {
            if (m_object == null) {
                return false;
            }
            final APNManager apnm = new APNManager((Context) m_object);
            // An APN proxy takes precedence over everything else. A non-numeric port from it
            // throws and ends in the no-proxy reset below.
            if (apnm.isProxyNetwork()) {
                m_bProxy = true;
                m_ProxySrv = apnm.getProxy();
                m_ProxyPort = Integer.parseInt(apnm.getProxyPort());
                if (Base.openlog) {
                    QHLogger.severe("Use wabProxy: " + m_ProxySrv + " ," + " " + m_ProxyPort);
                }
                return true;
            }

            String proxyHost = "";
            int proxyPort = -1;
            // Other proxies are only looked up on Wi-Fi; on any other network the method falls
            // through to the reset.
            if (NetworkUtils.isNetworkInWiFI((Context) m_object)) {
                boolean isICS;
                isICS = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH));
                if (isICS) {
                    proxyHost = System.getProperty("http.proxyHost");
                    String port = System.getProperty("http.proxyPort");
                    // A missing port property becomes -1, so it fails the port test below instead
                    // of throwing.
                    port = port == null ? "-1" : port;
                    proxyPort = Integer.parseInt(port);
                } else {
                    proxyHost = Proxy.getHost((Context) m_object);
                    proxyPort = Proxy.getPort((Context) m_object);
                }

                if (TextUtils.isEmpty(proxyHost) || proxyPort <= 0) {
                } else {
                    if (Base.openlog) {
                        QHLogger.severe("Use WiFiProxy: " + proxyHost + " ," + " " + proxyPort);
                    }
                    m_bProxy = true;
                    m_ProxySrv = proxyHost;
                    m_ProxyPort = proxyPort;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Reached when no proxy was found or any step threw. The state returns to no proxy, port
        // 80 and a null server.
        m_bProxy = false;
        m_ProxyPort = 80;
        m_ProxySrv = null;
        return false;
    }

    public void ResetProxy() {
        m_reset = true;
    }

    public synchronized boolean IsHaveProxy() {
        // disableProxy overrides any detected proxy, and no method here clears it.
        if (m_bDisableProxy) {
            return false;
        }
        return m_bProxy;
    }

    public synchronized int getProxyPort() {
        return m_ProxyPort;
    }

    public synchronized String getProxySrv() {
        return m_ProxySrv;
    }

    public void disableProxy() {
        m_bDisableProxy = true;
    }

    private boolean m_bProxy = false;
    private boolean m_bInit = false;
    private int m_ProxyPort = 80;
    private String m_ProxySrv = null;
    private boolean m_bDisableProxy = false;
    private volatile boolean m_reset = false;
    private Object m_object;
    private volatile boolean m_bExit;

    class Consumer implements Runnable {
        @Override
        public void run() {
            try {
                long i = 0;
                while (!m_bExit) {
                    // Each pass sleeps about a second. The checks run on every pass while tasks
                    // exist, and otherwise only on every 1000th pass (the first included), which
                    // is roughly every 1000 seconds when idle.
                    if (i % 1000 == 0 || Base.sumTaskNum > 0) {
                        long curTickCnt = System.currentTimeMillis();
                        // The proxy is re-read at most once a minute unless ResetProxy asked for
                        // it. m_Tick starts at construction, so the first timed re-read comes a
                        // minute after that.
                        if (curTickCnt - m_Tick > 60 * 1000 || m_reset) {
                            m_reset = false;
                            ReadProxyInfo();
                            m_Tick = curTickCnt;
                        }

                        long loopNum = 2 * 1000;
                        if (Base.sumTaskNum <= 0) {
                            loopNum = 60 * 1000;
                        }
                        // The NAT check runs after more than 2 s with tasks, or more than 60 s
                        // without. A clock that went backwards also forces a check.
                        if (curTickCnt - m_NatCheckTick > loopNum || curTickCnt < m_NatCheckTick) {
                            SetNatCheckInfo();
                            m_NatCheckTick = curTickCnt;
                        }
                    }
                    Thread.sleep(1000);
                    i++;
                }
            } catch (Exception ex) {
                if (Base.openlog) {
                    StringWriter trace = new StringWriter();
                    ex.printStackTrace(new PrintWriter(trace));
                    QHLogger.severe("ProxyMgr run exception!" + trace.toString());
                }
            }
        }
    }

    private TaskMgr taskMgr = null;
    private long m_Tick = System.currentTimeMillis();
    private long m_NatCheckTick = m_Tick;
    private int m_NetworkType = 0;
}
