/*
 * Stand-in for the maker's client of the stamp system, which hands out GB/T 38540 seals by id.
 */
package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.stubs.HttpPost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class ConnectStampSystemUtil {

    private final String url;
    private final JSONObject request = new JSONObject();

    public ConnectStampSystemUtil(String url, String salt, String appid, String esid) throws NoSuchAlgorithmException {
        this.url = url;
        request.put("appid", appid);
        request.put("esid", esid);
        request.put("sign", Hex.toHexString(MessageDigest.getInstance("MD5")
                .digest((appid + esid + salt).getBytes(StandardCharsets.UTF_8))));
    }

    /** {sealData (Base64 SESeal), keySn, orgName}; an error answer throws with the system's message. */
    public JSONObject getSealByEsid() throws IOException {
        JSONObject answer = JSONObject.parseObject(new String(HttpPost.post(url,
                request.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json"), StandardCharsets.UTF_8));
        if (!"0".equals(answer.getString("code"))) {
            throw new KGServerInterfaceErrorException(answer.getString("message"));
        }
        return answer.getJSONObject("data");
    }
}
