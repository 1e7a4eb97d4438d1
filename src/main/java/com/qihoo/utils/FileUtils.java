/*
 * Path-based file helpers on java.io.File: existence and size checks, recursive delete, extension
 * handling, directory creation, move, copy, and whole-file byte reads and writes. Each writer
 * first creates missing parent directories through createParentDir. The I/O failures they catch
 * come back as false or null rather than exceptions. moveFile tries a rename first and falls back
 * to copyFile followed by deleting the source.
 */
package com.qihoo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean IsFileExist(String path) {
        // isFile is false for directories, unlike pathFileExist, which accepts any existing entry.
        return path != null && new File(path).isFile();
    }

    public static boolean pathFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** Length of the file, 0 when it does not exist. */
    public static long getFileLen(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** Last modification time in ms, 0 when the file does not exist. */
    public static long getFileModifyTime(String path) {
        return path == null ? 0 : new File(path).lastModified();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Deletes the directory and all it holds. */
    public static boolean deleteDirectory(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        // listFiles is null for a plain file or an unreadable directory, so the recursion stops
        // there and only the entry itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Child results are ignored; a child that stays behind makes its directory's
                // delete fail, and that is the result the caller sees.
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** The extension after the last dot of the file name, without the dot; "" when none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Example: "/a/b.tar.gz" gives "gz", while "/a.b/c" gives "" because only the name part
        // "c" is searched.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The path without the extension of its file name. */
    public static String getPathExcludeExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        // Only a dot after the last '/' counts, so "/a.b/c" is returned unchanged and "/a/c.txt"
        // gives "/a/c".
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    public static boolean makeDir(String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        // An existing directory counts as success, since mkdirs alone returns false when the
        // directory is already there.
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean createParentDir(File file) {
        // The absolute form gives a bare file name a parent, the working directory; only a root
        // path has none.
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    /** Renames, or copies and deletes when a rename across volumes fails. */
    public static boolean moveFile(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        if (!src.exists()) {
            return false;
        }
        // The destination's directories must exist or renameTo fails.
        createParentDir(dst);
        // renameTo can fail, for example across file systems; the bytes are then copied instead.
        if (src.renameTo(dst)) {
            return true;
        }
        // The source is deleted only after a full copy; if that delete fails the answer is false
        // even though the copy remains.
        return copyFile(src, dst) && src.delete();
    }

    public static boolean copyFile(File from, File to) {
        createParentDir(to);
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end and may fill less than the buffer, so only the n bytes
            // read are written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeBytesToFile(File file, byte[] data) {
        if (data == null) {
            return false;
        }
        createParentDir(file);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The whole file, or null when it can't be read. */
    public static byte[] readFileToBytes(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return IOUtils.inputStreamToBytes(in, false);
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }
}
