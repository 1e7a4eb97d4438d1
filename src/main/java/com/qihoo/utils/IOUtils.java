package com.qihoo.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * IO流
 */
public class IOUtils {

	/**
	 * 字符流转换为字符串
	 * @param inputStream
	 * @param charsetName
	 * @param closeStream
	 * @return String
	 * @throws IOException
	 */
	public static String inputStreamToString(InputStream inputStream, String charsetName, boolean closeStream) throws IOException {
		StringBuilder builder = new StringBuilder();
		InputStreamReader streamReader = new InputStreamReader(inputStream, charsetName);
		final char[] buffer = new char[8192];
		int readSize = 0;

		// Stops at the first non-positive count. The reader wraps the same stream, so closing
		// inputStream is enough.
		try {
			while ((readSize = streamReader.read(buffer)) > 0) {
				builder.append(buffer, 0, readSize);
			}
		
		} finally {
			// The stream is closed only when asked, also when reading fails.
			if (closeStream) {
				inputStream.close();
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * 字节流转字节数组
	 * @param inputStream
	 * @param closeStream
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] inputStreamToBytes(InputStream inputStream, boolean closeStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int readSize = 0;
		
		// The loop ends when read returns -1 or 0.
		while ((readSize = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, readSize);
		}
		outputStream.flush();
		if (closeStream) {
			inputStream.close();
		}
		
		return outputStream.toByteArray();
	}
	
	/**
	 * 关闭IO流
	 * @param closeable
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				
			}
		}
	}
}
