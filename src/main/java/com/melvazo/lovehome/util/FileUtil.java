/*
 * Static file helpers: one makes a directory path with its parents, the other sums file sizes
 * under a directory, recursing into subdirectories.
 */
package com.melvazo.lovehome.util;

import java.io.File;

public class FileUtil {

	/**
	 * 创建目录(含上级目录)
	 * @return true: 目录已存在或创建成功
	 */
	public static boolean createDir(String dirPath) {
		File dir = new File(dirPath);
		// exists() short-circuits, so a path that is already present returns true without calling
		// mkdirs.
		return dir.exists() || dir.mkdirs();
	}

	/**
	 * 返回目录下所有文件的总字节数(含子目录)
	 */
	public static long getDirLength(File dir) {
		long length = 0;
		File[] files = dir.listFiles();
		// listFiles returns null for a path that is not a directory or cannot be listed, and that
		// case counts as 0 bytes.
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			length += f.isDirectory() ? getDirLength(f) : f.length();
		}
		return length;
	}
}
