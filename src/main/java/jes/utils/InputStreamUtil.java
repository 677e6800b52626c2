/*
 * Reads an input stream to its end and returns all its bytes; the stream is not closed.
 */
package jes.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 输入流工具
 */
public class InputStreamUtil {

	public static byte[] inputStreamTOByte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtil.copy(in, out);
		return out.toByteArray();
	}
}
