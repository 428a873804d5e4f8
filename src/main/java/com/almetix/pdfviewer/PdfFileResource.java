/*
 * Describes one document's storage for a single request. init binds the request, response, action,
 * document ID and an optional document type, and setUserId adds the caller's key. Subclasses then
 * read the document, write a replacement to a pre-save location, and either finalize it with
 * success or discard it with fail.
 */
package com.almetix.pdfviewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文档资源：由fileClassName配置的实现类提供文档的读取、保存与印章ID
 */
public abstract class PdfFileResource {

	protected HttpServletRequest request;

	protected HttpServletResponse response;

	protected String action;

	protected String documentId;

	protected String docType;

	protected String userId;

	public void init(HttpServletRequest request, HttpServletResponse response, String action, String documentId) {
		// Leaves docType null; the OFD stamping action uses the five-argument form and passes "1".
		init(request, response, action, documentId, null);
	}

	public void init(HttpServletRequest request, HttpServletResponse response, String action, String documentId, String docType) {
		this.request = request;
		this.response = response;
		this.action = action;
		this.documentId = documentId;
		this.docType = docType;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * 文档路径，没有文件时返回null
	 */
	public abstract String getPdfFile();

	public abstract InputStream getPdfFileStream() throws IOException;

	/**
	 * 保存文档的输出流，写入预处理文件
	 */
	public abstract OutputStream getSavePdfFileSteam() throws IOException;

	/**
	 * 预处理文件路径
	 */
	public abstract String getPrePdfFile();

	/**
	 * 以预处理文件替换文档
	 */
	public abstract void success() throws IOException;

	/**
	 * 丢弃预处理文件
	 */
	public abstract void fail() throws IOException;

	public abstract String getDocumentName();

	/**
	 * 国标印章ID
	 */
	public abstract List<String> getGBEsids();
}
