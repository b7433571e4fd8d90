/*
 * Small file helpers. One reports whether external storage is mounted; the other writes a Bitmap
 * as a PNG file at the given path and returns true or false instead of throwing.
 */
package com.bravofen.broker.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 是否有SD卡（外部存储已挂载）
	 */
	public static boolean checkSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 把图片以PNG保存到path（目录须已存在）
	 *
	 * @param path
	 * @param bitmap
	 * @param quality 0-100
	 * @return 是否保存成功
	 */
	public static boolean saveImageToSD(String path, Bitmap bitmap, int quality) {
		if (bitmap == null) {
			// A null bitmap returns false before any file is opened, so no empty file is created.
			return false;
		}
		FileOutputStream out = null;
		try {
			// FileNotFoundException, thrown when the directory is missing or the path can't be
			// written, is an IOException, so it also ends in false.
			out = new FileOutputStream(path);
			// PNG is lossless, and Bitmap.compress ignores the quality hint for it. ok is
			// compress's own success flag.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// out stays null if opening failed, so close is attempted only on a stream that was
			// actually opened.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
