/*
 * Extracts every entry of a zip archive into a destination directory and returns true only if the
 * whole archive was read without an exception. Each entry path is joined to dstFile and checked
 * with isInside against the canonical destination before anything is created. Directories are made
 * with mkDir, and files are copied in 5120-byte chunks after their parent folders are created.
 */
package com.qihoo.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {

	public static boolean unzip(String srcFile, String dstFile) {
		boolean result = false;
		FileInputStream inFile = null;
		FileOutputStream outFile = null;
		ZipInputStream zipInput = null;
		try {
			inFile = new FileInputStream(srcFile);
			zipInput = new ZipInputStream(inFile);
			// Canonicalizing once resolves symlinks and relative parts, so isInside compares two
			// paths in the same form.
			String basePath = new File(dstFile + File.separator).getCanonicalPath();
			ZipEntry zipEn = null;
			while ((zipEn = zipInput.getNextEntry()) != null) {
				String unzipPath = zipEn.getName();
				// skip entries that would escape the target directory
				if (!isInside(basePath, new File(dstFile + File.separator + unzipPath))) {
					continue;
				}
				if (zipEn.isDirectory()) {
					mkDir(dstFile + File.separator + zipEn.getName());
				} else {
					byte[] buffer = new byte[5120];
					File file = new File(dstFile + File.separator
							+ zipEn.getName()).getParentFile();
					if (!file.exists()) {
						file.mkdirs();
					}
					// Each stream is closed right after its copy, but outFile still refers to the
					// latest one, so the finally block closes it if a copy fails midway.
					outFile = new FileOutputStream(dstFile + File.separator
							+ zipEn.getName());

					int location = -1;
					while ((location = zipInput.read(buffer)) != -1) {
						outFile.write(buffer, 0, location);
					}
					zipInput.closeEntry();
					outFile.close();

				}
			}
			// An exception on any entry abandons the rest, and files already written stay on disk.
			zipInput.close();
			result = true;
		} catch (Exception e) {
			// extraction failed: result stays false
		} finally {
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (zipInput != null) {
				try {
					zipInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (outFile != null) {
				try {
					outFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		return result;
	}

	private static boolean isInside(String basePath, File target) throws IOException {
		String path = target.getCanonicalPath();
		// Appending the separator stops a sibling such as /data/out2 from matching the base
		// /data/out. For example, /data/out/a.txt passes, while /data/out/../x resolves to /data/x
		// and fails.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Null or empty paths are ignored, and a failed mkdirs is not reported.
	 */
	private static void mkDir(String path) {
		if(!TextUtils.isEmpty(path)){
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

	}

}
