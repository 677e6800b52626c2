/*
 * A ZipOutputStream that writes entry names in UTF-8, set right after construction.
 */
package jes.tools.zip;

import java.io.OutputStream;

import org.apache.tools.zip.ZipOutputStream;

/**
 * 条目名按 UTF-8 编码的 zip 输出流
 */
public class ZipEncodingOutputStream extends ZipOutputStream {

	public ZipEncodingOutputStream(OutputStream out) {
		super(out);
		setEncoding("UTF-8");
	}
}
