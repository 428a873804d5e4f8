/*
 * Decodes the imgdata parameter into an image and copies it pixel by pixel into an ARGB buffer,
 * clearing near-white pixels. It encodes the result as PNG and replies with JSON holding a Base64
 * data URL, or a failure message when the input cannot be read as an image.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.PdfActionInter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 图片背景透明化：接近白色的像素变为透明，返回PNG
 */
public class ImageToTransparenceAction implements PdfActionInter {

	/**
	 * Lower bound applied to each of red, green and blue separately: 0xE6E6E6 (230 each) is
	 * cleared, while 0xE5FFFF stays because its red is 229.
	 */
	private static final int WHITE = 230;

	@Override
	public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
		JSONObject retObj = new JSONObject();
		BufferedImage image = readImage(params.getString("imgdata"));
		if (image == null) {
			retObj.put("status", false);
			retObj.put("message", "无法识别的图片数据！");
		} else {
			BufferedImage png = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; x < image.getWidth(); x++) {
				for (int y = 0; y < image.getHeight(); y++) {
					int argb = image.getRGB(x, y);
					boolean white = (argb >> 16 & 0xff) >= WHITE && (argb >> 8 & 0xff) >= WHITE && (argb & 0xff) >= WHITE;
					// Cleared pixels become 0, which is fully transparent black; all other pixels
					// are copied with their own alpha.
					png.setRGB(x, y, white ? 0 : argb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(png, "png", out);
			retObj.put("status", true);
			retObj.put("imgdata", "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
		}
		response.getWriter().write(retObj.toJSONString());
	}

	/** 数据URL或Base64的图片，无法读取时为null */
	private BufferedImage readImage(String imgdata) {
		if (imgdata == null) {
			return null;
		}
		try {
			// Everything up to the first comma is dropped; with no comma, indexOf gives -1 and the
			// whole string is decoded. The MIME decoder tolerates line breaks, and ImageIO.read
			// gives null for bytes it does not recognise as an image.
			return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(imgdata.substring(imgdata.indexOf(',') + 1))));
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}
}
