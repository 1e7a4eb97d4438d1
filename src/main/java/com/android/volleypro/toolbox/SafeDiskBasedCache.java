/*
 * Keeps an OutOfMemoryError or NegativeArraySizeException thrown by Volley's disk cache from
 * escaping initialize or get. If the superclass scan fails, initialize rescans the root directory
 * itself. It passes each file to VolleyUtils.putEntry and each per-file failure to
 * handleFileException, which deletes or reports the file. get reports the failing entry to
 * CrashHandler, removes it and returns a miss.
 */
package com.android.volleypro.toolbox;

import android.util.Base64;

import com.android.volley.Cache;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.crash.CrashHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SafeDiskBasedCache extends DiskBasedCache {
    private File mRootDirectory;

    public SafeDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
        mRootDirectory = rootDirectory;
    }

    @Override
    public synchronized void initialize() {
        try {
            super.initialize();
        } catch (OutOfMemoryError | NegativeArraySizeException e) {
            // A missing directory has nothing to load, so it is only created and the method
            // returns.
            if (!mRootDirectory.exists()) {
                if (!mRootDirectory.mkdirs()) {
                    VolleyLog.e("Unable to create cache dir %s", mRootDirectory.getAbsolutePath());
                }
                return;
            }

            // listFiles returns null when the path is not a directory or cannot be read, and then
            // nothing is loaded.
            File[] files = mRootDirectory.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                BufferedInputStream fis = null;
                try {
                    fis = new BufferedInputStream(new FileInputStream(file));
                    // The stream is closed in finally whether or not this succeeds.
                    VolleyUtils.putEntry(this, fis, file.length());
                } catch (FileNotFoundException e3) {
                    // The file vanished or cannot be opened, so it is deleted rather than kept.
                    file.delete();
                } catch (Exception e2) {
                    handleFileException(e2, file);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public synchronized Cache.Entry get(String key) {
        try {
            return super.get(key);
        } catch (NegativeArraySizeException | OutOfMemoryError e) {
            // NegativeArraySizeException is always handled here, but an OutOfMemoryError only when
            // its message is exactly that text; any other is rethrown.
            if (e instanceof OutOfMemoryError && !e.getMessage().equals("array size too large")) {
                throw e;
            }
            File file = getFileForKey(key);
            String fileBase64;
            try {
                byte[] data = FileUtils.readFileToBytes(file);
                if (data == null) {
                    data = "NULL VALUE".getBytes();
                }
                // If reading or encoding itself runs out of memory, the placeholder text goes into
                // the report instead.
                fileBase64 = Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (OutOfMemoryError oom) {
                fileBase64 = "NULL VALUE";
            }
            CrashHandler.getInstance().tryCatch(e, "get.fileBase64 = " + fileBase64
                    + ", fileLength = " + file.length() + ", fileExists = " + file.exists());
            VolleyLog.d("%s: %s", getFileForKey(key), e.toString());
            // Removing the entry makes the next get for this key a plain miss.
            remove(key);
        }
        return null;
    }

    private void handleFileException(Exception exception, File file) {
        // The outcome depends on the cause two levels down. An IOException there deletes the file.
        // An OutOfMemoryError or NegativeArraySizeException there is reported with the file's
        // Base64 contents, then the file is deleted. Anything else is rethrown unchanged.
        Throwable secondThrowable = exception.getCause();
        if (secondThrowable != null) {
            secondThrowable = secondThrowable.getCause();
        }
        if (secondThrowable instanceof IOException) {
            if (file != null) {
                file.delete();
            }
        } else if (secondThrowable instanceof OutOfMemoryError || secondThrowable instanceof NegativeArraySizeException) {
            byte[] data = FileUtils.readFileToBytes(file);
            if (data == null) {
                data = "NULL VALUE".getBytes();
            }
            CrashHandler.getInstance().tryCatch(exception, "initialize.fileBase64 = " + Base64.encodeToString(data, Base64.NO_WRAP)
                    + ", fileLength = " + file.length());
            if (file != null) {
                file.delete();
            }
        } else {
            // sneakyThrow never returns; its RuntimeException return type only lets this line read
            // as a throw.
            throw SafeDiskBasedCache.<RuntimeException>sneakyThrow(exception);
        }
    }

    /**
     * Rethrows the given throwable unchanged, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
