/*
 * Runs PdfViewer.execute end to end through the inherited helpers. Each test writes a PDF into the
 * documents folder or builds a JSON or form request, runs it, and checks the HTTP answer or the
 * JSON answer's status, message and seal fields. The tests share PdfViewer's static state: the
 * handler registry that put adds to, and the per-document cache that setCache, removeCache and
 * getCacheValue use as a lock.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;

import java.util.Base64;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class PdfViewerTest extends PdfViewerTestSupport {

    @Test
    public void downloadSendsTheDocumentAsAttachment() throws Exception {
        // Two pages so the download has more than a trivial body; the answer must carry these
        // exact bytes.
        byte[] content = pdf(2);
        String documentId = document("download.pdf", content);
        // Plain request parameters rather than a JSON body, so download is reached through the
        // form path.
        MockHttpServletResponse response = form("action", "download", "documentId", documentId);
        assertTrue(response.getContentType().startsWith("application/pdf"));
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment"));
        assertArrayEquals(content, response.getContentAsByteArray());
    }

    @Test
    public void handleCilentSealTurnsEachTableIntoStandardBase64() throws Exception {
        // Each imgdata below starts with its own 65-character table (64 characters plus the pad)
        // and goes on with the picture encoded under that table. The test expects the handler to
        // strip the table, decode with it, and re-encode in standard Base64.
        String[] tables = {"=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/",
                "zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA9876543210+/="};
        byte[][] pictures = {{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, 6, 5, 4}};
        JSONArray seals = new JSONArray();
        for (int i = 0; i < 2; i++) {
            // A new codec each round, so one seal's table is never used for the other.
            KGBase64 base64 = new KGBase64();
            base64.setBase64Table(tables[i]);
            seals.add(body("username", "User" + i, "signsn", "SN" + i, "signname", "Seal" + i, "width", 4 + i,
                    "height", 4, "imgext", i == 0 ? ".png" : ".jpg", "imgdata", tables[i] + base64.encode(pictures[i]), "sealtag", "PT"));
        }
        JSONObject ret = answer(json(body("action", "handleCilentSeal", "keySN", "K1", "unitName", "Unit", "seals", seals)));
        assertTrue(ret.getBooleanValue("status"));
        JSONObject second = ret.getJSONArray("seals").getJSONObject(1);
        // The extension ".jpg" must become image/jpg without its dot, and the seals keep their
        // input order.
        assertEquals("data:image/jpg;base64," + Base64.getEncoder().encodeToString(pictures[1]), second.getString("imgdata"));
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(pictures[0]),
                ret.getJSONArray("seals").getJSONObject(0).getString("imgdata"));
        // For i = 1 the width is 4 + 1 = 5 cm, and 5 × 28.346457 points per cm gives about 141.732
        // points.
        assertEquals(5 * 28.346457f, second.getFloatValue("width"), 0.001f);
        // keySN is given once at the top of the request and must be copied onto each seal.
        assertEquals("K1", second.getString("keySN"));
    }

    @Test
    public void aJsonBodyWithACharsetIsReadAsJson() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdfviewer");
        // Built by hand because json() sets a bare application/json; this checks that a charset
        // parameter still counts as JSON.
        request.setContentType("application/json;charset=UTF-8");
        request.setContent(body("action", "getUser", "keySN", "KG0001", "password", "123456").toJSONString().getBytes("UTF-8"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        PdfViewer.execute(request, response);
        assertEquals("张三", answer(response).getString("userName"));
    }

    @Test
    public void putRegistersAHandler() throws Exception {
        // This adds to the static registry, so the echo action stays registered for any later
        // test. The handler writes the text parameter back as the response body.
        PdfViewer.put("echo", (request, response, action, params) -> response.getWriter().write(params.getString("text")));
        assertEquals("hello", json(body("action", "echo", "text", "hello")).getContentAsString());
    }

    @Test
    public void documentLockRefusesASecondCallerAndIsReleased() throws Exception {
        String documentId = document("lock.pdf", pdf(1));
        // Pre-fills the document's cache entry so that stampSeal finds the document held and
        // refuses with the busy message.
        PdfViewer.setCache(documentId, "documentId");
        JSONObject ret = answer(json(body("action", "stampSeal", "documentId", documentId, "stampType", "0")));
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("当前文档其他人正在操作，请您稍后再操作！", ret.getString("message"));
        // Clears the entry so that deleteSeal can take the lock itself.
        PdfViewer.removeCache(documentId);

        // deleteSeal may fail or throw on a PDF with no seal; only the release of the lock is
        // checked.
        try {
            json(body("action", "deleteSeal", "documentId", documentId, "page", 1, "x", 1, "y", 1, "keySN", "K1"));
        } catch (Exception e) {
            // whatever deleteSeal answered, the lock is released
        }
        assertNull(PdfViewer.getCacheValue(documentId));
    }
}
