/*
 * Creates a fresh instance of the class named by Contants.FILE_CLASSNAME on every call, so request
 * state set by init is never shared; reflection errors become unchecked RuntimeExceptions.
 */
package com.almetix.pdfviewer;

/**
 * 按fileClassName配置创建文档资源
 */
public class PdfFileResourceManager {

	public static PdfFileResource getPdfFileResource() {
		try {
			return (PdfFileResource) Contants.initClass(Contants.FILE_CLASSNAME).newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
