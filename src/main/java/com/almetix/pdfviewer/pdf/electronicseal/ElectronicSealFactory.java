/*
 * Returns a new instance of the class Contants.initClass finds for the verifyDigitalSignature
 * setting, or VerifyDigitalSignatureImpl when that lookup gives null; any instantiation failure is
 * rethrown unchecked.
 */
package com.almetix.pdfviewer.pdf.electronicseal;

import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.pdf.electronicseal.impl.VerifyDigitalSignatureImpl;

/**
 * 按verifyDigitalSignature配置创建签名验证类，未配置时使用VerifyDigitalSignatureImpl
 */
public class ElectronicSealFactory {

	public static VerifyDigitalSignature getVerifyDigitalSignature() {
		Class<?> clazz = Contants.initClass(Contants.VERIFY_DIGITAL_SIGNATURE);
		if (clazz == null) {
			return new VerifyDigitalSignatureImpl();
		}
		try {
			return (VerifyDigitalSignature) clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
