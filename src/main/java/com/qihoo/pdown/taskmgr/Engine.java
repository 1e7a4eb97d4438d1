/*
 * Holds one shared set of download components (task manager, disk manager, asynchronous network,
 * tracker agent, UTP socket, CID and proxy manager) in static fields, built lazily by synchronized
 * getters or together by Init. Init and Uninit share a static reference count, and teardown
 * happens only when the count falls to zero or below, after which the components are released and
 * nulled so a later Init builds new ones. The task and config methods forward to the task manager
 * only after this instance's Init has succeeded, and the task methods turn exceptions into a log
 * entry and a 0 or false result. GetRestoreLen is static and works from a saved file alone,
 * without any component.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.CID;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.logging.Level;

public class Engine 
{
	/**
	 * Cached instance for getEngineInstance; the constructor is public, so other Engine objects
	 * can still exist alongside it.
	 */
	private static Engine engine = null;
	private static TaskMgr taskMgr = null;
	private static DiskMgr diskMgr = null;
	private static CAsyncNetwork networkMgr = null;
	private static CTrackerAgent tracker = null;
	private static CUTPSocket theUTP = null;
	private static CID cidMgr = null;
	private static  ProxyMgr proxyMgr = null;

	/**
	 * Static and shared by every Engine object: the number of Init calls minus the number of
	 * Uninit calls. It can go negative if Uninit is called more often than Init.
	 */
	private static int refCount = 0;
	/**
	 * Per instance, unlike the components, so an Engine that never ran Init rejects task calls
	 * even when another instance has built the shared components.
	 */
	private boolean bInit = false;

	public Engine() 
	{
		bInit = false;
	}
	/**
	 * Builds the proxy manager without calling its Init, unlike Engine.Init, which also passes in
	 * the proxy callback. If the constructor throws, proxyMgr stays null and null is returned.
	 */
	public static synchronized ProxyMgr getProxyMgrInstance() {
		try
		{
			if(null==proxyMgr) proxyMgr = new ProxyMgr();
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine getProxyMgrInstance exception!"+sw.toString());
			}
		}
		return proxyMgr;
	}

	/**
	 * Only constructs the agent: neither tracker.Init nor taskMgr.NotifyP2PLogin runs here.
	 * Engine.Init skips both for a tracker that already exists.
	 */
	public static synchronized CTrackerAgent  getTrackerInstance()
	{
		try
		{
			if(null==tracker) tracker = new CTrackerAgent();
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine getTrackerInstance exception!"+sw.toString());
			}
		}
		return tracker;
	}

	/**
	 * The only place theUTP is created. Uninit nulls it without calling any release method on it.
	 */
	public static synchronized CUTPSocket getUTPSocketInstance()
	{
		try
		{
			if(null==theUTP) theUTP = new CUTPSocket();
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine theUTP exception!"+sw.toString());
			}
		}
		return theUTP;
	}
	public static synchronized Engine getEngineInstance() {
		try
		{
			if (null == engine) {
				engine = new Engine();
			}
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine getEngineInstance exception!"+sw.toString());
			}
		}
		return engine;
	}

	/**
	 * The field is assigned before Init runs, so if Init throws, later calls return the same
	 * object and Init is not retried. The disk and network getters behave the same way.
	 */
	public static synchronized TaskMgr getTaskMgrInstance() {
		try
		{
			if (null == taskMgr) 
			{
				taskMgr = new TaskMgr();
				taskMgr.Init();
			}
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine getTaskMgrInstance exception!"+sw.toString());
			}
		}
		return taskMgr;
	}

	public static synchronized DiskMgr getDiskMgrInstance() {
		try
		{
			if (null == diskMgr) 
			{
				diskMgr = new DiskMgr();
				diskMgr.Init();
			}
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine getDiskMgrInstance exception!"+sw.toString());
			}
		}
		return diskMgr;
	}

	public static synchronized CAsyncNetwork getNetworkMgrInstance() {
		try
		{
			if (null == networkMgr)  
			{
				networkMgr = new CAsyncNetwork();
				networkMgr.Init();
			}
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine getNetworkMgrInstance exception!"+sw.toString());
			}
		}
		return networkMgr;
	}

	public static synchronized CID getCIDInstance() {
		try
		{
			if (null == cidMgr) 
				cidMgr = new CID();
		}
		catch(Exception e)
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 
				QHLogger.severe("Engine getCIDInstance exception!"+sw.toString());
			}
		}
		return cidMgr;
	}

	/**
	 * The count goes up on every call, even when already initialized, so each call needs a
	 * matching Uninit. flag is set to false when a step below throws.
	 */
	public boolean Init(String sLogFile, boolean bLog, String MainVersion, Object proxyInfoCallback) 
	{
		boolean flag = true;
		Base.MainVersion = MainVersion;
		// Counted before the bInit check, so a failed or repeated Init still needs an Uninit to
		// balance it.
		refCount++;

		if (bInit == false) 
		{
			try
			{
				// Each component is created only when its field is null, so objects already built
				// by the getters are reused instead of replaced.
				if (null == taskMgr) 
				{
					taskMgr = new TaskMgr();
					taskMgr.Init();
				}

				if (null == diskMgr) 
				{
					diskMgr = new DiskMgr();
					diskMgr.Init();
				}
				if (null == networkMgr) 
				{
					networkMgr = new CAsyncNetwork();
					networkMgr.Init();
				}

				if (null == tracker) 
				{
					tracker = new CTrackerAgent();
					tracker.Init();
					// Depends on taskMgr existing, which is why the task manager is created first.
					taskMgr.NotifyP2PLogin();
				}
				if(null==proxyMgr)
				{
					proxyMgr = new ProxyMgr();
					proxyMgr.Init(proxyInfoCallback);
				}

				// An empty path keeps the previous Base.LogFile. For "logs" this yields
				// "logs/Log.txt", and for "logs/" it yields "logs/Log.txt". A null path throws
				// here and the method returns false.
				if (sLogFile.length() > 0) {
					if (sLogFile.endsWith("\\") || sLogFile.endsWith("/"))
						Base.LogFile = sLogFile + "Log.txt";
					else {
						Base.LogFile = sLogFile + "/Log.txt";
					}
				}
				// Logging is configured after the components, so an exception raised while
				// building them is logged only if Base.openlog was already true.
				Base.openlog = bLog;
				if(bLog)
				    QHLogger.setLogingProperties(Base.LogFile, Level.FINE);
				else
					QHLogger.setLogingProperties(Base.LogFile, Level.OFF);

				// Reached only when every step succeeded. After a failure bInit stays false, so a
				// later Init runs the whole sequence again and skips any component that was
				// already built.
				bInit = true;
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine Init exception!"+sw.toString());
				}
				flag = false;
			}
			// Runs after both success and failure, but only on calls that actually attempted
			// initialization.
			if(Base.openlog)
				QHLogger.info("PdownVersion:" + Base.PdownVersion);
		}
		return flag;
	}

	public boolean Uninit() throws InterruptedException 
	{
		boolean flag = true;
		if(Base.openlog)
		    QHLogger.info("Uninit PdownVersion:" + Base.PdownVersion);
		// Example: after one Init, two Uninit calls leave the count at -1. A following Init brings
		// it to 0, and the next Uninit then tears down again.
		refCount--;
		if (refCount <= 0) 
		{
			// The count has already been decremented, so a false result here still uses up one
			// reference.
			if (taskMgr == null || diskMgr == null || networkMgr == null || bInit == false)
			{
				flag = false;
			}
			else
			{
				try
				{
					// Teardown runs in this order: task manager, disk manager, network (shut down
					// synchronously), tracker, then proxy. If any step throws, the remaining
					// fields stay set and bInit stays true.
					taskMgr.Uninit();
					diskMgr.UnInit();

					networkMgr.SyncUninit();

					if (tracker != null) 
					{
						tracker.Release();
					}
					if (proxyMgr != null)
					{
						proxyMgr.UnInit();
						proxyMgr = null;
					}

					// cidMgr is not cleared; a later Init reuses it.
					taskMgr = null;
					diskMgr = null;
					networkMgr = null;
					tracker = null;
					theUTP = null;

				    // The logger is closed after the last component shuts down, so messages
				    // written during teardown can still reach the log.
				    QHLogger.Uninit();
					bInit = false;
				}
				catch(Exception e)
				{
					if(Base.openlog)
					{
						StringWriter sw = new StringWriter(); 
						PrintWriter pw = new PrintWriter(sw); 
						e.printStackTrace(pw); 
						QHLogger.severe("Engine Uninit exception!"+sw.toString());
					}
					flag = false;
				}
			}
		}
		return flag;
	}

	/**
	 * Returns 0 when not initialized or when the task manager throws, so callers see 0 as a failed
	 * create.
	 */
	public int CreateTask(String sFile, String sDir) 
	{
		int taskid = 0;
		if (taskMgr != null && bInit == true)
		{
			try
			{
				taskid = taskMgr.CreateTask(sFile, sDir);
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine CreateTask exception!"+sw.toString());
				}
			}
		}

		return taskid;
	}

	public boolean StartTask(int taskid) 
	{
		boolean flag = false;
		if (taskMgr != null && bInit == true) 
		{
			// If taskMgr throws, flag is set to false, so callers see failure. DeleteTask and
			// QueryTask behave the same way; StopTask leaves flag true.
			flag = true;
			try
			{
				flag = taskMgr.StartTask(taskid);
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine StartTask exception!"+sw.toString());
				}
				flag = false;
			}
			
		}
		return flag;
	}

	/**
	 * Logs the elapsed milliseconds from entry to completion whenever logging is on and the engine
	 * is initialized.
	 */
	public boolean StopTask(int taskid) 
	{
		boolean flag = false;
		long StartTime = System.currentTimeMillis();
		if(Base.openlog)
		    QHLogger.info("TaskID:[" + taskid + "] StopTask start");
		if (taskMgr != null && bInit == true) 
		{
			flag = true;
			try
			{
				flag = taskMgr.StopTask(taskid);
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine StartTask exception!"+sw.toString());
				}
			}
			if(Base.openlog)
			    QHLogger.info("TaskID:["+taskid+"] StopTask end tick:"+(System.currentTimeMillis()-StartTime));
		}
		return flag;
	}

	public boolean DeleteTask(int taskid, boolean bDeleteFile) 
	{
		boolean flag = false;
		long StartTime = System.currentTimeMillis();
		if(Base.openlog)
		    QHLogger.info("TaskID:[" + taskid + "] DeleteTask start");
		if (taskMgr != null && bInit == true) 
		{
			flag = true;
			try
			{
				flag = taskMgr.DeleteTask(taskid, bDeleteFile);
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine DeleteTask exception!"+sw.toString());
				}
				flag = false;
			}
			if(Base.openlog)
			    QHLogger.info("TaskID:["+taskid+"] DeleteTask end tick:"+(System.currentTimeMillis()-StartTime));
		}
		return flag;
	}

	public boolean QueryTask(int taskid, TaskInfo taskInfo)
	{
		boolean flag = false;
		if (taskMgr != null && bInit == true) 
		{
			flag = true;

			try
			{
				flag = taskMgr.QueryTask(taskid, taskInfo);
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine QueryTask exception!"+sw.toString());
				}
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * outxml is an out parameter filled by the task manager. The returned length stays 0 when the
	 * engine is not initialized or the call throws.
	 */
	public int GetLocalLogInfo(int taskid, String[] outxml)
	{
		int len = 0;
		long StartTime = System.currentTimeMillis();
		if(Base.openlog)
		    QHLogger.info("TaskID:[" + taskid + "] GetLocalLogInfo start");
		if (taskMgr != null && bInit == true)
		{
			try
			{
				len = taskMgr.GetLocalLogInfo(taskid, outxml);
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine GetLocalLogInfo exception!"+sw.toString());
				}
			}
			if(Base.openlog)
			    QHLogger.info("TaskID:["+taskid+"] GetLocalLogInfo end tick:"+(System.currentTimeMillis()-StartTime));
		}
		return len;
	}
	public int GetLogInfo(int taskid, String[] outxml)
	{
		int len = 0;
		long StartTime = System.currentTimeMillis();
		if(Base.openlog)
		    QHLogger.info("TaskID:[" + taskid + "] GetLogInfo start");
		if (taskMgr != null && bInit == true)
		{
			try
			{
				len = taskMgr.GetLogInfo(taskid, outxml);
			}
			catch(Exception e)
			{
				if(Base.openlog)
				{
					StringWriter sw = new StringWriter(); 
					PrintWriter pw = new PrintWriter(sw); 
					e.printStackTrace(pw); 
					QHLogger.severe("Engine GetLogInfo exception!"+sw.toString());
				}
			}
			if(Base.openlog)
			    QHLogger.info("TaskID:["+taskid+"] GetLogInfo end tick:"+(System.currentTimeMillis()-StartTime));
		}
		return len;
	}
	/**
	 * Has no try/catch, so exceptions from the task manager reach the caller, unlike the task
	 * methods above. This overload passes 0L as the fourth argument.
	 */
	public boolean SetParamTask(int taskid, String sName, String value)
	{
		if (taskMgr == null || bInit == false || sName == null || value == null)
		{
			return false;
		}
		return taskMgr.SetParamTask(taskid, sName, value, 0L);
	}

	public boolean SetParamTask(int taskid, String sName, String value, String[] outvalue)
	{
		if (taskMgr == null || bInit == false || sName == null || value == null)
		{
			return false;
		}
		return taskMgr.SetParamTask(taskid, sName, value, outvalue);
	}
	
	public boolean SetConfigString(String sName, String value) 
	{
		if (taskMgr == null || bInit == false || sName == null || value == null)
		{
			return false;
		}
		return taskMgr.SetConfigString(sName, value);
	}

	/**
	 * Only the name is null-checked, since an int value cannot be null.
	 */
	public boolean SetConfigInt(String sName, int nValue) 
	{
		if (taskMgr == null || bInit == false || sName == null) 
		{
			return false;
		}
		return taskMgr.SetConfigInt(sName, nValue);
	}

	/**
	 * Returns 0 when the file cannot be opened, when it holds 16 bytes or fewer, or when
	 * LoadMemFile returns anything other than 1 or 2. The file length is truncated to int before
	 * 16 is subtracted.
	 */
	public static long GetRestoreLen(String filepath)
	{
		long nLen = 0;
		long nFileSize = 0;
		try
		{
			RandomAccessFile raf = new RandomAccessFile(filepath, "r");
			nFileSize = raf.length();
			raf.close();
		}
		catch (Exception e) 
		{
			if(Base.openlog)
			{
				StringWriter sw = new StringWriter(); 
				PrintWriter pw = new PrintWriter(sw); 
				e.printStackTrace(pw); 				
			}
			return nLen;
		}
		// A one-element array is passed to LoadMemFile, and BuildFrom reads pLen[0] after that
		// call. nFileLen[0] is likewise read after LoadMemFile and passed to Reset.
		int[] pLen = {(int)nFileSize};
		pLen[0] -= 16;
		if (pLen[0] > 0)
		{
			byte[] b = new byte[pLen[0]];
			long[] nFileLen = new long[1];
			int flag = Base.LoadMemFile(filepath, b, pLen, nFileLen);
			// A result of 1 counts progress in whole pieces; a result of 2 uses the same
			// arithmetic with slices.
			if (flag == 1)
			{
			    PieceInfo peicInfo = new PieceInfo();
			    BitField bitFiled = new BitField();
			    bitFiled.BuildFrom(b, pLen[0]);

			    peicInfo.Reset(nFileLen[0]);

			    if (bitFiled.IsSet(peicInfo.GetPieceNum() - 1))
			    {
			    	// The last piece may be shorter than the others, so it is counted at its real
			    	// length. Example: with piece size 4, 3 pieces and a file length of 10, the
			    	// last piece is 10 - 4*2 = 2 bytes. Two done pieces that include the last one
			    	// give (2-1)*4 + 2 = 6.
			    	nLen = (long)(bitFiled.DoneCount() - 1) * peicInfo.GetPieceSize() + (nFileLen[0] - (peicInfo.GetPieceSize() * (long)(peicInfo.GetPieceNum() - 1)));
			    }
			    else
			    {
			    	// The last piece is not done, so every done piece is full size. With the
			    	// numbers above, two done pieces give 2*4 = 8.
			    	nLen = (long)(bitFiled.DoneCount()) * peicInfo.GetPieceSize();
			    }
			}
			else if (flag == 2)
			{
			    PieceInfo pieceInfo = new PieceInfo();
			    BitField bitField = new BitField();
			    bitField.BuildFrom(b, pLen[0]);
			    pieceInfo.Reset(nFileLen[0]);
			    if (bitField.IsSet(pieceInfo.GetSliceNum() - 1))
			    {
			    	nLen = (long)(bitField.DoneCount() - 1) * pieceInfo.GetSliceSize() + (nFileLen[0] - (pieceInfo.GetSliceSize() * (long)(pieceInfo.GetSliceNum() - 1)));
			    }
			    else
			    {
			    	nLen = (long)(bitField.DoneCount()) * pieceInfo.GetSliceSize();
			    }
			}
		}
		return nLen;
	}
}
