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

public class SealsTest extends PdfViewerTestSupport {

    /**
     * documentId "none" names no document; the seal lookup is answered without one.
     */
    private static JSONObject getSeals(String sealType, String... query) throws Exception {
        return answer(json(body("action", "getSeals", "documentId", "none", "keySN", "KG0001", "password", "123456",
                "sealType", sealType), query));
    }

    private static JSONArray seals(String sealType, String... query) throws Exception {
        JSONObject ret = getSeals(sealType, query);
        // The whole answer is the failure text, so a refused lookup shows the server's message.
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
        // Seals from the server are sized in cm; 4 cm × 28.346457 points per cm is about 113.386
        // points.
        assertEquals(4 * 28.346457f, seal.getFloatValue("width"), 0.001f);
        String png = seal.getString("imgdata").substring("data:image/png;base64,".length());
        // ISO-8859-1 maps each byte to one char, so chars 1 to 3 are bytes 1 to 3 of the picture,
        // which hold "PNG" in a PNG signature.
        assertEquals("PNG", new String(Base64.getDecoder().decode(png), "ISO-8859-1").substring(1, 4));
    }

    @Test
    public void getSealsGmGivesTheSESealForPdfAndOfd() throws Exception {
        for (JSONArray seals : new JSONArray[] {seals("GM"), seals("GM", "docType", "1")}) {
            assertEquals(1, seals.size());
            // sealData is the Base64 SESeal; parsing it back checks the type, name and width that
            // the seal itself carries.
            Seal seal = SealUtil.getSeal(Base64.getDecoder().decode(seals.getJSONObject(0).getString("sealData")));
            assertEquals("GM", seal.getSealType());
            assertEquals("张三GM章", seal.getSealName());
            // The SESeal's width is 40, with no conversion, unlike the point widths in the JSON
            // answers.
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
        // The refusal must leave the file byte for byte as it was and leave no file with the .pre
        // suffix.
        assertArrayEquals(content, Files.readAllBytes(new File(DOCS, documentId).toPath()));
        assertFalse(new File(DOCS, documentId + ".pre").exists());

        // No documentId is given; an unknown key fails at the lookup, and the message names the
        // key.
        ret = answer(json(body("action", "getSeals", "keySN", "KG9999", "password", "123456")));
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("证书序列号不存在：KG9999", ret.getString("message"));
    }

    @Test
    public void getSealsGbGivesTheStampSystemsSealsForPdfAndOfd() throws Exception {
        for (JSONArray seals : new JSONArray[] {seals("GB", "esids", "GB-0001,GB-0002"),
                seals("GB", "docType", "1", "esids", "GB-0001,GB-0002")}) {
            assertEquals(2, seals.size());
            JSONObject seal = seals.getJSONObject(0);
            assertEquals("GB-0001", seal.getString("esid"));
            assertEquals("示例公章", seal.getString("signName"));
            assertEquals("KG0001", seal.getString("keySN"));
            assertEquals("示例单位", seal.getString("unitName"));
            assertEquals("GB", seal.getString("sealType"));
            // GB sizes are taken as mm: 40 mm × 2.8346457 points per mm is about 113.386 points.
            assertEquals(40 * 2.8346457f, seal.getFloatValue("height"), 0.001f);
            // The second seal follows the order of the esids list.
            assertEquals("示例财务章", seals.getJSONObject(1).getString("signName"));
        }
    }

    @Test
    public void getSealsGbWithAnUnknownEsidAnswersTheStampSystemsMessage() throws Exception {
        // One unknown esid among known ones fails the whole request instead of dropping that seal.
        JSONObject ret = getSeals("GB", "esids", "GB-0001,GB-0404");
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("印章不存在：GB-0404", ret.getString("message"));
    }

    @Test
    public void handleCilentSealOfdReadsSESealsOfBothVersions() throws Exception {
        JSONArray clientSeals = new JSONArray();
        // The GB-0002 seal's sealData, which is the one named 示例财务章 in the lookup above.
        clientSeals.add(seals("GB", "esids", "GB-0002").getJSONObject(0).getString("sealData"));
        clientSeals.add(seals("GM").getJSONObject(0).getString("sealData"));
        JSONObject ret = answer(json(body("action", "handleCilentSeal", "keySN", "KG0001", "unitName", "示例单位",
                "seals", clientSeals), "docType", "1"));
        assertTrue(ret.getBooleanValue("status"));
        JSONArray seals = ret.getJSONArray("seals");
        assertEquals("GB", seals.getJSONObject(0).getString("sealType"));
        assertEquals("示例财务章", seals.getJSONObject(0).getString("signName"));
        assertEquals("GM", seals.getJSONObject(1).getString("sealType"));
        assertEquals("张三GM章", seals.getJSONObject(1).getString("signName"));
        // The 40 in the SESeal becomes about 113.386 points, the same mm scale as the GB lookup.
        assertEquals(40 * 2.8346457f, seals.getJSONObject(1).getFloatValue("width"), 0.001f);
        // The GM seal's sealData is handed back unchanged.
        assertEquals(clientSeals.getString(1), seals.getJSONObject(1).getString("sealData"));
        // "iVBOR" is how standard Base64 begins a PNG signature, so the picture comes back as a
        // PNG data URI.
        assertTrue(seals.getJSONObject(1).getString("imgdata").startsWith("data:image/png;base64,iVBOR"));
    }
}
