package com.almetix.pdfviewer.ofd;

import com.kgofd.ofd.KGOfdHummer;

import java.io.IOException;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;

/**
 * OFD文档工具
 */
public class OfdUtils {

	public static KGOfdHummer getOfdHummer(String fileName, String pwd) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static KGOfdHummer getOfdHummer(String fileName, String pwd, String outFile) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static Map<String, Object> getOfdSignOfXY(ZipFile zipFile, int page, float x, float y) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException {
		throw new UnsupportedOperationException();
	}

	public static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
		throw new UnsupportedOperationException();
	}
}
