/*
 * Provides a temporary directory taken from the temp.dir setting, or a jes folder under the JVM
 * temp dir, and a recursive delete.
 */
package jes.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jes.pub.runtime.JesConfig;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * Always ends with a separator, so callers can append a file name directly.
	 */
	public static final String TEMP_PATH_NAME = withSeparator(JesConfig.getConfigValue("temp.dir",
			System.getProperty("java.io.tmpdir") + File.separator + "jes"));

	private static String withSeparator(String path) {
		return path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static String getJesTempDir() {
		File dir = new File(TEMP_PATH_NAME);
		// Rechecks isDirectory after a failed mkdirs, so a directory created at the same moment by
		// another thread is not an error.
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IllegalStateException("无法创建临时目录：" + TEMP_PATH_NAME);
		}
		return TEMP_PATH_NAME;
	}

	public static void deleteDirectory(File dir) throws IOException {
		if (dir == null || !dir.exists() && !Files.isSymbolicLink(dir.toPath())) {
			return;
		}
		// A symbolic link to a directory is deleted as a link; its target's contents are left
		// alone.
		if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();
			if (children == null) {
				throw new IOException("无法读取目录：" + dir);
			}
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		if (!dir.delete()) {
			throw new IOException("无法删除：" + dir);
		}
	}
}
