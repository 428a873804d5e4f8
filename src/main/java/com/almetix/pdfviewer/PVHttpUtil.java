/*
 * Sends a JSON object as a UTF-8 POST body and reads the reply as UTF-8 text; checkSealStats wraps
 * a seal check in that call and parses the reply into a JSON map.
 */
package com.almetix.pdfviewer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 与服务器的JSON通讯
 */
public class PVHttpUtil {

	/**
	 * POST JSON，返回应答文本
	 */
	public String getResult(String url, JSONObject data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Both timeouts are 10 seconds, so an unreachable or silent server makes the call fail
			// with an IOException instead of blocking.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(data.toJSONString().getBytes("UTF-8"));
			out.close();
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} finally {
			// Runs whether the exchange succeeded or threw, so the connection is released on every
			// path.
			connection.disconnect();
		}
	}

	/**
	 * 验证国标印章状态：code为"0"时有效，否则message为原因
	 * @param data Base64编码的签章数据（SES_Signature）
	 */
	public Map<String, Object> checkSealStats(String url, String data) throws IOException {
		JSONObject obj = new JSONObject();
		obj.put("option", "checkSealStats");
		obj.put("data", data);
		return JSONObject.parseObject(getResult(url, obj));
	}
}
