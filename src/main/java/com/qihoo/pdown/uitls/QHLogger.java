/*
 * Keeps one static java.util.logging Logger that writes to a file: setLogingProperties creates it,
 * the severe, info and warning helpers forward text and return 0, or -1 when there is no logger,
 * the level is OFF or the text is null or empty, and Uninit closes its handlers and clears it.
 */
package com.qihoo.pdown.uitls;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志输出工具
 */
public class QHLogger {
	private static Logger logger;
	private static Level my_Level;

	public static int severe(String info) {
		// Copying the field first means a concurrent Uninit cannot null it between the check and
		// the call.
		Logger current = logger;
		if (null == current || Level.OFF == my_Level || null == info
				|| 0 == info.length()) {
			return -1;
		}
		current.severe(info);
		return 0;
	}

	public static int info(String info) {
		Logger current = logger;
		if (null == current || Level.OFF == my_Level || null == info
				|| 0 == info.length()) {
			return -1;
		}
		current.info(info);
		return 0;
	}

	public static int warning(String info) {
		Logger current = logger;
		if (null == current || Level.OFF == my_Level || null == info
				|| 0 == info.length()) {
			return -1;
		}
		current.warning(info);
		return 0;
	}

	public static synchronized void Uninit() {
		if (null != logger) {
			Handler[] handles = logger.getHandlers();
			for (Handler value : handles) {
				value.close();
			}
		}
		logger = null;
	}

	public static void setLogingProperties(String strFileName, Level level) {
		QHLogger.my_Level = level;
		if (Level.OFF == QHLogger.my_Level) {
			QHLogger.logger = null;
			return;
		}

		File file = new File(strFileName);
		File directory = file.getParentFile();
		if (directory != null && !directory.exists()) {
			directory.mkdirs();
		}

		// getLogger returns the existing logger of that name, so calling this again for one file
		// without Uninit adds another handler.
		logger = Logger.getLogger(strFileName);
		try {
			logger.setLevel(level);
			// 10 MB limit, one file, appending.
			FileHandler fileHandler = new FileHandler(strFileName, 1048576 * 10,1, true);

			logger.addHandler(fileHandler);
			fileHandler.setFormatter(new MySimpleFormatter());

		} catch (SecurityException e) {
			logger.log(Level.SEVERE, "QHLogger SecurityException", e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "QHLogger IOException", e);
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "QHLogger Throwable", e);
		}
	}

}
