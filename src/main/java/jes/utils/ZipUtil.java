/*
 * Zips a file or a directory tree into one archive and unzips an archive into a directory, with
 * entry names in UTF-8. zip adds directory entries ending in a slash and file entries carrying
 * their modification time; unzip checks every entry's resolved path against the destination before
 * writing.
 */
package jes.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import jes.tools.zip.ZipEncodingOutputStream;

import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * zip 压缩与解压，条目名按 UTF-8
 */
public class ZipUtil {

	private static final Logger logger = Logger.getLogger(ZipUtil.class);

	private static final String ENCODING = "UTF-8";

	public static void zip(String zipFile, String srcFileOrDir) throws IOException {
		File src = new File(srcFileOrDir);
		if (!src.exists()) {
			throw new IOException("待压缩的文件不存在：" + srcFileOrDir);
		}
		File target = new File(zipFile);
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			// Creates missing parent folders of the archive; if that fails, the error comes from
			// opening the FileOutputStream.
			parent.mkdirs();
		}
		ZipEncodingOutputStream zos = new ZipEncodingOutputStream(new FileOutputStream(target));
		try {
			if (src.isDirectory()) {
				// Entries are named relative to the source directory, so the top folder itself is
				// not in the archive.
				addChildren(zos, src, "", target.getCanonicalFile());
			} else {
				addFile(zos, src, src.getName());
			}
		} finally {
			zos.close();
		}
	}

	private static void addChildren(ZipEncodingOutputStream zos, File dir, String prefix, File zipFile) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("无法读取目录：" + dir);
		}
		for (File child : children) {
			if (child.isDirectory()) {
				String name = prefix + child.getName() + "/";
				zos.putNextEntry(new ZipEntry(name));
				zos.closeEntry();
				addChildren(zos, child, name, zipFile);
			} else if (!child.getCanonicalFile().equals(zipFile)) {
				addFile(zos, child, prefix + child.getName());
			}
		}
	}

	private static void addFile(ZipEncodingOutputStream zos, File file, String name) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(file.lastModified());
		zos.putNextEntry(entry);
		InputStream in = new FileInputStream(file);
		try {
			IOUtil.copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	public static String unzip(String zipFile, String destDir) {
		ZipFile zf = null;
		try {
			File dest = new File(destDir).getCanonicalFile();
			zf = new ZipFile(new File(zipFile), ENCODING);
			Enumeration<ZipEntry> entries = zf.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(dest, entry.getName()).getCanonicalFile();
				// Names such as ../x resolve outside dest and are refused; the separator suffix
				// stops a sibling folder such as dest2 passing the prefix test.
				if (!out.getPath().startsWith(dest.getPath() + File.separator)) {
					throw new IOException("压缩条目位于目标目录之外：" + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					IOUtil.copy(in, os);
				} finally {
					os.close();
					in.close();
				}
			}
			// Returns the given destDir on success and null on any IOException, which is only
			// logged.
			return destDir;
		} catch (IOException e) {
			logger.error("解压失败：" + zipFile, e);
			return null;
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					logger.error("zip 文件关闭失败：" + zipFile, e);
				}
			}
		}
	}
}
