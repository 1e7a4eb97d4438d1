/*
 * Tests image types by file extension and writes a size-limited copy of an image file.
 * compressImage copies the file unchanged when it is a JPG or PNG no larger than maxsize.
 * Otherwise it reads only the image bounds, derives a decode sample size from maxsize, and decodes
 * a downsampled bitmap. It then rotates that bitmap through BitmapUtils and saves it as JPEG or
 * PNG. The private ratio helpers turn maxsize in bytes into the divisor for the image's longest
 * side.
 */
package com.qihoo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class ImageUtils {

	/**
	 * 判断是否是JPG文件
	 * @param currentfilepath
	 * @return boolean
	 */
	public static boolean isJPG(String currentfilepath) {
		boolean imagejpg = false;
		if (!TextUtils.isEmpty(currentfilepath)) {
			String fileextension = FileUtils.getFileExtension(currentfilepath);
			// The comparison ignores case, so "photo.JPEG" and "a.jpe" both count as JPG.
			if ("jpg".equalsIgnoreCase(fileextension)
					|| "jpeg".equalsIgnoreCase(fileextension)
					|| "jpe".equalsIgnoreCase(fileextension)) {
				imagejpg = true;
			}
		}
		return imagejpg;
	}

	/**
	 * 判断是否是PNG文件
	 * @param currentfilepath
	 * @return boolean
	 */
	public static boolean isPNG(String currentfilepath) {
		boolean imagejpg = false;
		if (!TextUtils.isEmpty(currentfilepath)) {
			String fileextension = FileUtils.getFileExtension(currentfilepath);
			if ("png".equalsIgnoreCase(fileextension)) {
				imagejpg = true;
			}
		}
		return imagejpg;
	}

	/**
	 * 图片压缩
	 * @param currentfile
	 * @param velocityfile
	 * @param maxsize
	 * @return boolean
	 */
	public static boolean compressImage(File currentfile, File velocityfile, long maxsize) {
		long actualfilesize;
		int velocitywidth = 1;
		boolean iscompressed = false;
		FileInputStream oldinputstream = null;
		try {
			if (currentfile != null && currentfile.exists()
					&& velocityfile != null) {
				// && binds tighter than ||, so the image is re-encoded when the file exceeds
				// maxsize or when it is neither JPG nor PNG. Only a JPG or PNG within the limit
				// takes the copy branch.
				if (maxsize < (actualfilesize = currentfile.length())
						|| !isJPG(currentfile.getAbsolutePath())
						&& !isPNG(currentfile.getAbsolutePath())) {
					Bitmap.CompressFormat destocompressformat = Bitmap.CompressFormat.PNG;
					// Anything not JPG, including other formats, is written as PNG using the PNG
					// ratio.
					int currentbitmapsize = (int) getPngSizeRatio(maxsize);
					int velositybitmapquality = 0;
					if (isJPG(currentfile.getAbsolutePath())) {
						destocompressformat = Bitmap.CompressFormat.JPEG;
						currentbitmapsize = (int) getJpgSizeRatio(maxsize);
						velositybitmapquality = 100;
					}
					BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
					// A bounds-only decode fills outWidth and outHeight without allocating pixels.
					// The flag is then cleared so the second decode returns a bitmap.
					bitmapoptions.inJustDecodeBounds = true;
					oldinputstream = new FileInputStream(currentfile.getAbsolutePath());
					FileDescriptor fileescriptor = oldinputstream.getFD();
					BitmapFactory.decodeFileDescriptor(fileescriptor, null, bitmapoptions);
					bitmapoptions.inJustDecodeBounds = false;
					// Example: maxsize 102400 bytes for a JPG gives a divisor of 100*4 = 400. A
					// 3000x2000 image then gives 3000/400 = 7.5, truncated to a sample size of 7.
					// When the longest side is smaller than the divisor, the result is 0 and the
					// else branch decodes at full size.
					velocitywidth = (int) ((float) Math.max(bitmapoptions.outWidth, bitmapoptions.outHeight) / currentbitmapsize);
					if (velocitywidth > 0) {
						bitmapoptions.inSampleSize = velocitywidth;
					} else {
						bitmapoptions.inSampleSize = 1;
					}
					Bitmap newbitmap = BitmapFactory.decodeFileDescriptor(fileescriptor,null,bitmapoptions);
					// A failed decode leaves iscompressed false and writes nothing.
					if (newbitmap != null) {
						newbitmap = BitmapUtils.rotateBitmap(currentfile.getAbsolutePath(), newbitmap);
						if(BitmapUtils.savePicToPath(newbitmap, velocityfile, velositybitmapquality, destocompressformat)){
							iscompressed = true ;
						}else {
							iscompressed = false ;
						}
					}
				} else if (FileUtils.copyFile(currentfile, velocityfile)) {
					iscompressed = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			iscompressed = false;
			System.gc();
		} finally {
			// The stream is opened only on the re-encode path and is closed here whether or not
			// decoding succeeded.
			if (oldinputstream != null){
				try {
					oldinputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return iscompressed;
	}

	/**
	 * 设置PNG图片压缩比率
	 * @param maximage
	 * @return double
	 */
	private static double getPngSizeRatio(long maximage) {
		double temp = 0;
		// Integer division runs before the multiply, so whole KiB count: 1500 bytes gives 1*2 =
		// 2.0, and anything under 1024 gives 0.
		temp = ((double) (maximage / 1024)) * 2;
		return temp;
	}

	/**
	 * 设置JPG图片压缩比率
	 * @param maximage
	 * @return double
	 */
	private static double getJpgSizeRatio(long maximage) {
		double temp = 0;
		// Four units per whole KiB, for example 50*1024 bytes gives 200.0.
		temp = ((double) (maximage / 1024)) * 4;
		return temp;
	}
}
