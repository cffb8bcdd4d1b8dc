/*
 * Copies a file byte for byte through a 1024-byte buffer and overwrites dst. If dst cannot be
 * opened, the source stream that is already open is closed before the exception is rethrown.
 */
package com.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out;
		try {
			out = new FileOutputStream(dst);
		} catch (IOException e) {
			in.close();
			throw e;
		}

		try {
			byte[] buff = new byte[1024];
			int len;
			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
