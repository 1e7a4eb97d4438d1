/*
 * Appends timestamped records, tagged with the process id and uid, to one fixed file, but only
 * when forced at construction or when LogUtils reports logging enabled. Each constructor prepares
 * the directory and fixes the target file. Both public log methods format a message and pass it to
 * the private writer, which opens the file in append mode for each call and closes it afterwards.
 * If opening fails with a missing-file error, the writer retries once under an external storage
 * path.
 */
package com.qihoo.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class MyFileLog 
{
    /**
     * Target file, fixed at construction; every write reopens it in append mode, so no handle is
     * held between calls.
     */
    private final File sFile;
    /**
     * Timestamp pattern; the trailing E adds the day-of-week name.
     */
    private final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E");
    /**
     * When true, records are written even while LogUtils logging is disabled.
     */
    private boolean forceFlag = false;

    /**
     * Takes a full file path; only its parent directory is created beforehand.
     */
    public MyFileLog(String path)
    {
        FileUtils.createParentDir(new File(path));
        sFile = new File(path);
    }
    
    /**
     * Here dir itself is created, and the file is named inside it.
     */
    public MyFileLog(String dir, String fileName)
    {
        FileUtils.makeDir(dir);
        sFile = new File(dir+"/"+fileName);
    }
    
    public MyFileLog(String dir, String fileName, boolean forcePrint)
    {
        FileUtils.makeDir(dir);
        sFile = new File(dir+"/"+fileName);
        this.forceFlag = forcePrint;
    }
    
    public MyFileLog(String path, boolean forcePrint)
    {
        FileUtils.createParentDir(new File(path));
        sFile = new File(path);
        this.forceFlag = forcePrint;
    }
    
    /**
     * Checked at the top of each log call, so disabled logging touches no file.
     */
    public boolean isLogEnable() {
        return forceFlag || LogUtils.isEnable();
    }

    
    public void log(String string) {
        if (!isLogEnable()) {
            return;
        }
        loge(null, string);
    }
    
    /**
     * Varargs are rendered with Arrays.toString after the message, e.g. log("x", 1, "a") writes "x
     * [1, a]".
     */
    public void log(String string, Object... objects) {
        if (!isLogEnable()) {
            return;
        }
        loge(null, String.format("%s %s", string, Arrays.toString(objects)));
    }

    private void loge(Throwable throwable, String str) {
        PrintWriter pw = null;
        try 
        {
            pw = new PrintWriter(new FileWriter(sFile, true));
            // Record layout is the bracketed timestamp, PID and uid, then the message and CRLF;
            // the further CRLF below leaves a blank line after each record.
            pw.write(String.format("[%s PID=%s,uid=%s] %s \r\n", sFormat.format(Calendar
                    .getInstance().getTime()), android.os.Process.myPid(), android.os.Process.myUid(),
                    str));
            if (throwable != null) {
                throwable.printStackTrace(pw);
            }
            pw.write("\r\n");
            // Returning here still runs the finally block, which closes the writer.
            return;
        } 
        catch (Throwable t) 
        {
        	t.printStackTrace();
            // the file could not be opened, retry under the /mnt/sdcard/ path
            if ((t.getMessage().contains("open failed: ENOENT") 
            		|| t.getMessage().contains("no such file or directory")))
            {
        		// Only messages signalling a missing file or directory lead to the retry; other
        		// errors are printed and dropped.
        		try
        		{
        			File dir = Environment.getExternalStorageDirectory();
        			File fl = null;
        			if (dir != null) {
        				// The external storage root inside the absolute path is swapped for
        				// /mnt/sdcard/, keeping the rest; a path that does not contain the root
        				// stays unchanged.
        				fl = new File(sFile.getAbsolutePath().replace(dir.getAbsolutePath(), "/mnt/sdcard/"));
        			}
        			else {
        				// With no external storage root available, a fixed directory is used with
        				// only the file name kept.
        				fl = new File("/mnt/sdcard/360Log", sFile.getName());
        			}
                    pw = new PrintWriter(new FileWriter(fl, true));
                    pw.write(String.format("[%s PID=%s,uid=%s] %s \r\n", sFormat.format(Calendar
                            .getInstance().getTime()), android.os.Process.myPid(), android.os.Process.myUid(),
                            str));
                    if (throwable != null) {
                        throwable.printStackTrace(pw);
                    }
                    pw.write("\r\n");
                    return;
        		}
        		catch (Throwable t1)
        		{
        			// fallback write failed as well, ignore
        		}
            }
        } 
        finally {
			// Closing flushes the buffered record to the file; the finally block closes whichever
			// writer pw holds last.
			if (pw != null) {
				try {
					pw.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
        }
    }
}
