/*
 * Keeps documents as plain files under the fileDir property, using documentId directly as the file
 * name. Edits go to a sibling file with .pre appended; success moves it over the original and fail
 * deletes it, so the stored document changes only when a save is finalized.
 */
package com.almetix.pdfviewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文档保存在fileDir配置的目录中，documentId为文件名
 */
public class FolderPdfFileResource extends PdfFileResource {

	private static final String PRE = ".pre";

	@Override
	public String getPdfFile() {
		return new File(Contants.getProperty("fileDir"), documentId).getPath();
	}

	@Override
	public InputStream getPdfFileStream() throws IOException {
		return new FileInputStream(getPdfFile());
	}

	@Override
	public OutputStream getSavePdfFileSteam() throws IOException {
		return new FileOutputStream(getPrePdfFile());
	}

	@Override
	public String getPrePdfFile() {
		return getPdfFile() + PRE;
	}

	@Override
	public void success() throws IOException {
		Files.move(Paths.get(getPrePdfFile()), Paths.get(getPdfFile()), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void fail() {
		// The boolean result of delete is ignored, so a missing .pre file is not an error.
		new File(getPrePdfFile()).delete();
	}

	@Override
	public String getDocumentName() {
		return documentId;
	}

	@Override
	public List<String> getGBEsids() {
		// Splits the comma-separated esids parameter: "a,b" gives [a, b] and "a," gives [a], while
		// a missing or empty parameter gives an empty list; a non-empty result is fixed-size, as
		// Arrays.asList returns.
		String esids = request.getParameter("esids");
		if (esids == null || esids.length() == 0) {
			return new ArrayList<String>();
		}
		return Arrays.asList(esids.split(","));
	}
}
