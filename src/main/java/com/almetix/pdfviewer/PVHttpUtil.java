package com.almetix.pdfviewer;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 与服务器的JSON通讯
 */
public class PVHttpUtil {

	public String getResult(String url, JSONObject data) throws IOException {
		throw new UnsupportedOperationException();
	}

	public Map<String, Object> checkSealStats(String url, String data) throws IOException {
		throw new UnsupportedOperationException();
	}
}
