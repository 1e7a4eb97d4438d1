/*
 * Stores server responses on disk in encrypted form and reads them back. saveDataToFile keeps a
 * payload only when it parses as JSON with errno equal to "0". It then DES-encrypts the payload
 * with a key derived from the package name and writes it to the files directory, under the MD5 of
 * the given name. readDataFromFile reverses both steps.
 */
package com.qihoo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.utils.encry.EncryptUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFileUtils {


	private static final String FILE_KEY_SECRET = "FILE_KEY_SECRET_PLACEHOLDER";

	public static boolean saveDataToFile(Context context, String val,
			String name) {

		boolean result = false;
		// Returns false for empty input, unparsable JSON, a missing or non-zero errno, or any
		// write failure.
		if (!TextUtils.isEmpty(val)) {

			String status = "";
			try {
				JSONObject json = new JSONObject(val);
				// A numeric errno of 0 also matches, because optString converts it to "0".
				status = json.optString("errno", "");
			} catch (JSONException e) {
				status = "";
				return result;
			}

			if (!"0".equals(status)) {
				return result;
			}

			try {
				File f = buildCacheFile(context, name);
				File fileDir = f.getParentFile();
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				FileUtils.writeBytesToFile(f, encode(context, val));
				result = true;

			} catch (Exception e) {
				result = false;
			}
		}

		return result;
	}

	public static String readDataFromFile(Context context, String name) {

		File file = buildCacheFile(context, name);
		if (!file.exists()) {
			return null;
		}
		// Returns null when the file is absent or reads as null, and an empty string when
		// decryption fails.
		return decode(context, FileUtils.readFileToBytes(file));

	}

	public static File buildCacheFile(Context context, String name) {
		// The same name always maps to the same file, directly inside getFilesDir.
		return new File(context.getFilesDir().getAbsoluteFile() + File.separator
				+ Md5Utils.md5(name));
	}

	private static String decode(Context context, byte[] inputFile) {

		if (inputFile == null) {
			return null;
		}
		String key = getKey(context);
		try {
			return new String(EncryptUtil.decryptDES(inputFile, key), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private static byte[] encode(Context context, String values) {
		byte[] results = null;
		if (values == null || "".equals(values)) {
			return results;
		}
		String key = getKey(context);
		try {
			// getBytes uses the platform default charset while decode reads UTF-8; on Android the
			// default is UTF-8, so the two match.
			results = EncryptUtil.encryptDES(values.getBytes(), key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;

	}

	private static String getKey(Context context) {
		// The first eight characters of the digest form the key, matching the eight-byte key
		// length of DES.
		return Md5Utils.md5(FILE_KEY_SECRET + context.getPackageName())
				.substring(0, 8);
	}

}
