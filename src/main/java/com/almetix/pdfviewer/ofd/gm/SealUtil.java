package com.almetix.pdfviewer.ofd.gm;

import java.io.IOException;

/**
 * 解析电子印章
 */
public class SealUtil {

	public static Seal getSeal(byte[] seal) throws IOException {
		throw new UnsupportedOperationException();
	}
}
