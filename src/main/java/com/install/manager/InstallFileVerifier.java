package com.install.manager;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded file before it is installed.
 */
public class InstallFileVerifier {

    /** The file holds exactly totalBytes (> 0). */
    public static boolean isFileComplete(String path, long totalBytes) {
        return !TextUtils.isEmpty(path) && totalBytes > 0 && new File(path).length() == totalBytes;
    }

    /** The file's MD5 equals md5 (hex, any case); true when no md5 is given. */
    public static boolean isMd5Match(String path, String md5) {
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
