/*
 * Resolves paths against the external storage root, which is looked up again on every call. It can
 * also write an InputStream to a file there.
 */
package com.jalnedex.nox.android.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡文件工具，isFileExist和write2SDFromInput的路径都相对于SD卡根目录。
 */
public class FileUtils {

	/** SD卡根目录，末尾没有"/" */
	public String getSDPATH() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean isFileExist(String path) {
		// For example, "app/a.jpg" checks <root>/app/a.jpg. The path should not start with "/".
		return new File(getSDPATH() + "/" + path).exists();
	}

	/**
	 * 把input写到SD卡的path+fileName(path以"/"结尾)，目录不存在时建立。
	 * @return 写成的文件，出错(如input为null)时null，不留下文件
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		File dir = new File(getSDPATH() + "/" + path);
		// The result is ignored, so an existing directory is fine.
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			// Overwrites any file that already has this name.
			OutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			// input is not closed here, so the caller still owns it.
			output.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written file, so a failure leaves nothing behind.
			file.delete();
			return null;
		}
	}
}
