/*
 * Immutable holder for the seal details SealUtil reads from an encoded seal; each field is set
 * once in the constructor and only read afterwards.
 */
package com.almetix.pdfviewer.ofd.gm;

/**
 * 电子印章信息，尺寸单位为毫米
 */
public class Seal {

	private final String sealName;
	private final float width;
	private final float height;
	private final String sealPicType;
	/**
	 * SealUtil fills this with the Base64 of the picture bytes, not with signature bytes.
	 */
	private final String signData;
	private final String sealType;

	/**
	 * @param signData 印章图片，Base64
	 * @param sealType GB（版本4）或GM（版本4以下）
	 */
	public Seal(String sealName, float width, float height, String sealPicType, String signData, String sealType) {
		this.sealName = sealName;
		this.width = width;
		this.height = height;
		this.sealPicType = sealPicType;
		this.signData = signData;
		this.sealType = sealType;
	}

	public String getSealName() {
		return sealName;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public String getSealPicType() {
		return sealPicType;
	}

	public String getSignData() {
		return signData;
	}

	public String getSealType() {
		return sealType;
	}
}
