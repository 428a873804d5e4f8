package com.almetix.pdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.ofd.gm.Seal;
import com.almetix.pdfviewer.ofd.gm.SealUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

public class SealServerTest extends PdfViewerTestSupport {

    private static JSONArray seals(String sealType, String... query) throws Exception {
        JSONObject ret = answer(json(body("action", "getSeals", "documentId", "none", "keySN", "KG0001", "password", "123456",
                "sealType", sealType), query));
        assertTrue(ret.toJSONString(), ret.getBooleanValue("status"));
        return ret.getJSONArray("seals");
    }

    @Test
    public void getUserAnswersTheKeysUser() throws Exception {
        JSONObject ret = answer(json(body("action", "getUser", "keySN", "KG0002", "password", "654321")));
        assertTrue(ret.getBooleanValue("status"));
        assertEquals("KG0002", ret.getString("keySN"));
        assertEquals("李四", ret.getString("userName"));
        assertEquals("示例单位", ret.getString("unitName"));
    }

    @Test
    public void getSealsPtListsTheKeysSealsInPoints() throws Exception {
        JSONArray seals = seals("PT");
        assertEquals(1, seals.size());
        JSONObject seal = seals.getJSONObject(0);
        assertEquals("PT-0001", seal.getString("signSN"));
        assertEquals("合同专用章", seal.getString("signName"));
        assertEquals("张三", seal.getString("userName"));
        assertEquals(4 * 28.346457f, seal.getFloatValue("width"), 0.001f);
        String png = seal.getString("imgdata").substring("data:image/png;base64,".length());
        assertEquals("PNG", new String(Base64.getDecoder().decode(png), "ISO-8859-1").substring(1, 4));
    }

    @Test
    public void getSealsGmGivesTheSESealForPdfAndOfd() throws Exception {
        for (JSONArray seals : new JSONArray[] {seals("GM"), seals("GM", "docType", "1")}) {
            assertEquals(1, seals.size());
            Seal seal = SealUtil.getSeal(Base64.getDecoder().decode(seals.getJSONObject(0).getString("sealData")));
            assertEquals("GM", seal.getSealType());
            assertEquals("张三GM章", seal.getSealName());
            assertEquals(40, seal.getWidth(), 0);
        }
    }

    @Test
    public void aWrongPasswordOrAnUnknownKeyAnswersTheServersMessage() throws Exception {
        byte[] content = pdf(1);
        String documentId = document("wrongpwd.pdf", content);
        JSONObject ret = answer(json(body("action", "deleteSeal", "documentId", documentId, "page", 1, "x", 10, "y", 10,
                "keySN", "KG0001", "password", "bad")));
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("密码错误！", ret.getString("message"));
        assertArrayEquals(content, Files.readAllBytes(new File(DOCS, documentId).toPath()));
        assertFalse(new File(DOCS, documentId + ".pre").exists());

        ret = answer(json(body("action", "getSeals", "keySN", "KG9999", "password", "123456")));
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("证书序列号不存在：KG9999", ret.getString("message"));
    }
}
