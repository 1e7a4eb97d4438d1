/*
 * Compresses strings into GZIP byte arrays and expands GZIP data back into bytes or text, using
 * either a charset passed in or the shared static charset in encode. Only compressToByte(String)
 * reads that shared charset, so setEncode changes how every later call to it encodes text. Null or
 * empty input gives null rather than an empty array. I/O errors are printed, not thrown.
 */
package com.qihoo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 数据压缩工具类
 *
 */
public class GZIPUtil {

	/**
	 * 编码格式utf-8
	 */
	private static String encode = "utf-8";

	/**
	 * 获取编码格式
	 * @return String
	 */
	public static String getEncode() {
		return encode;
	}

	/**
	 * 设置编码格式
	 * @param encode
	 */
	public static void setEncode(String encode) {
		GZIPUtil.encode = encode;
	}

	/**
	 * 数据压缩
	 * @param str
	 * @return byte[]
	 */
	public static byte[] compressToByte(String str) {
		// A null or empty string returns null, not a zero-length GZIP stream.
		if (str == null || str.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(str.getBytes(encode));
			// Closing finishes the deflater and writes the GZIP trailer into out, so it must come
			// before out.toByteArray() or the result is incomplete.
			gzip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	/**
	 * 数据压缩
	 * @param str
	 * @param encode
	 * @return
	 */
	public static byte[] compressToByte(String str, String encode) {
		if (str == null || str.length() == 0) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		try {
			gzip = new GZIPOutputStream(out);
			// Uses the charset argument, not the shared encode field.
			gzip.write(str.getBytes(encode));
			gzip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return out.toByteArray();
	}

	/**
	 * 数据解压缩
	 * @param bytes
	 * @return byte[]
	 */
	public static byte[] uncompressToByte(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		GZIPInputStream gunzip;
		try {
			gunzip = new GZIPInputStream(in);

			byte[] buffer = new byte[256];
			int n;
			// read returns -1 only at end of stream, so the loop copies the decompressed data in
			// chunks of up to 256 bytes.
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return out.toByteArray();
	}
	
	/**
	 * 数据解压缩
	 * @param bytes
	 * @param encode
	 * @return String，解压失败时为null
	 */
	public static String uncompressToByte(byte[] bytes, String encode) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		GZIPInputStream gunzip;
		try {
			gunzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256];
			int n;
			while ((n = gunzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			// The whole output is decoded at once, so a multi-byte character split across two
			// 256-byte reads is still joined correctly.
			return out.toString(encode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, which includes an unknown charset name.
		return null;
	}
	
}
