/*
 * Writes byte arrays and streams to files and extracts zip archives into a directory, all sharing
 * one buffered copy loop.
 */
package com.weltaria.app.common.ziputil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

/**
 * zip 包写入与解压
 */
public class ComZipUtil {

	/**
	 * 将数据写入 dir 目录下的 name 文件
	 */
	public static void writeBytes(byte[] data, String dir, String name) throws IOException {
		File path = new File(dir);
		if (!path.exists()) {
			// The mkdirs result is not checked; if the directory cannot be made, the
			// FileOutputStream below throws instead.
			path.mkdirs();
		}
		OutputStream out = new FileOutputStream(new File(path, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 将流写入文件，写完关闭流
	 */
	public static void writeStreamToFile(InputStream stream, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			copy(stream, out);
		} finally {
			// Both streams close even when copy throws, so the caller hands ownership of the input
			// stream to this method.
			out.close();
			stream.close();
		}
	}

	/**
	 * 解压 zipFile 到 dir 目录，同名文件覆盖
	 */
	public static void decompressionZip(String zipFile, String dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				// Entry names are joined to dir as written, so nested paths land in matching
				// subfolders and existing files are overwritten.
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parents are created for file entries because an archive need not list a
				// directory entry before its files.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					// Reading zis stops at the end of the current entry, so the next getNextEntry
					// moves on to the following one.
					copy(zis, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		// Ends when read returns -1; with an 8192-byte buffer a read returns at least one byte
		// until the stream ends.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}
