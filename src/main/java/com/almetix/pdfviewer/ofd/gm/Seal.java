package com.almetix.pdfviewer.ofd.gm;

/**
 * 电子印章信息，尺寸单位为毫米
 */
public class Seal {

	public String getSealName() {
		throw new UnsupportedOperationException();
	}

	public float getWidth() {
		throw new UnsupportedOperationException();
	}

	public float getHeight() {
		throw new UnsupportedOperationException();
	}

	public String getSealPicType() {
		throw new UnsupportedOperationException();
	}

	public String getSignData() {
		throw new UnsupportedOperationException();
	}

	public String getSealType() {
		throw new UnsupportedOperationException();
	}
}
