/*
 * Drives the annotation and image actions through the support class's request helpers, checking
 * both the JSON replies and the stored PDF. One test imports a picture annotation and a content
 * annotation, lists them back field by field, then strips the author and creation date from the
 * file and lists again. Another imports with saveAs and expects an attachment while the stored
 * file stays byte-identical. The last checks which pixels imageToTransparence clears and how it
 * answers data that is not an image.
 */
package com.almetix.pdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.PdfStamper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.kg.bouncycastle.util.encoders.Hex;
import org.springframework.mock.web.MockHttpServletResponse;

public class AnnotsTest extends PdfViewerTestSupport {

    /**
     * PDF content operators: set the fill colour to red, draw a 20 by 10 rectangle at the origin
     * and fill it.
     */
    private static final String CONTENT = "1 0 0 rg 0 0 20 10 re f";

    /** A picture of two pixels with an alpha channel: white, red. */
    private static byte[] png() throws Exception {
        // One pixel above the transparency threshold and one far below it, so one image exercises
        // both outcomes.
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xffffffff);
        image.setRGB(1, 0, 0xffff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONArray annots() throws Exception {
        JSONArray annots = new JSONArray();
        // The first entry carries a hex-encoded PNG as annotSignature on page 1; the second
        // carries a content stream as annotContent on page 2.
        annots.add(body("authorName", "张三", "pageNo", 1, "X", 100f, "Y", 50f, "width", 80f, "height", 40f,
                "createTime", "2024-05-06 07:08:09", "uniqueName", "A1", "annotInfo", "批注", "annotSignature", Hex.toHexString(png())));
        annots.add(body("authorName", "李四", "pageNo", 2, "X", 10, "Y", 20, "width", 20, "height", 10,
                "createTime", "2024-05-06 07:08:10", "uniqueName", "A2", "annotContent", CONTENT));
        return annots;
    }

    @Test
    public void improtAnnotsSavesThemAndGetAnnotsListReadsThemBack() throws Exception {
        String documentId = document("annots.pdf", pdf(2));
        JSONArray annots = annots();
        assertTrue(answer(json(body("action", "improtAnnots", "documentId", documentId, "annotsData", annots))).getBooleanValue("status"));

        JSONArray list = JSONArray.parseArray(json(body("action", "getAnnotsList", "documentId", documentId)).getContentAsString());
        // The expected order puts the content annotation first and the picture annotation second.
        assertEquals(2, list.size());
        JSONObject content = list.getJSONObject(0);
        assertEquals(CONTENT, content.getString("annotContent"));
        assertEquals("李四", content.getString("authorName"));
        assertEquals(2, content.getIntValue("pageNo"));
        JSONObject picture = list.getJSONObject(1);
        // Every imported field except the picture must come back with the same string form.
        for (String key : annots.getJSONObject(0).keySet()) {
            if (!"annotSignature".equals(key)) {
                assertEquals(key, annots.getJSONObject(0).getString(key), picture.getString(key));
            }
        }
        // The picture is checked by decoding it and testing the red pixel, with the alpha byte
        // masked off by 0xffffff.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Hex.decode(picture.getString("annotSignature"))));
        assertEquals(0xff0000, image.getRGB(1, 0) & 0xffffff);

        // the author and the creation date are optional
        PdfReader reader = new PdfReader(new File(DOCS, documentId).getPath());
        // The first annotation on page 1 is the picture one; without /T and /CreationDate,
        // authorName and createTime must be absent while uniqueName still reads A1.
        PdfDictionary annot = reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0);
        annot.remove(PdfName.T);
        annot.remove(PdfName.CREATIONDATE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PdfStamper(reader, out).close();
        document(documentId, out.toByteArray());
        picture = JSONArray.parseArray(json(body("action", "getAnnotsList", "documentId", documentId)).getContentAsString()).getJSONObject(1);
        assertEquals("A1", picture.getString("uniqueName"));
        assertNull(picture.get("authorName"));
        assertNull(picture.get("createTime"));
    }

    @Test
    public void improtAnnotsWithSaveAsSendsThePdfAndLeavesTheDocument() throws Exception {
        byte[] original = pdf(2);
        String documentId = document("saveas.pdf", original);
        MockHttpServletResponse response = form("action", "improtAnnots", "saveAs", "true", "documentId", documentId, "annotsData", annots().toJSONString());
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment"));
        // saveAs must leave the stored file exactly as it was stored.
        assertArrayEquals(original, Files.readAllBytes(new File(DOCS, documentId).toPath()));
        PdfReader reader = new PdfReader(response.getContentAsByteArray());
        // The picture annotation is expected on page 1 with subtype /Stamp.
        assertEquals(PdfName.STAMP, reader.getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0).getAsName(PdfName.SUBTYPE));
    }

    @Test
    public void imageToTransparenceClearsTheWhiteBackground() throws Exception {
        JSONObject ret = answer(json(body("action", "imageToTransparence", "imgdata", "data:image/png;base64," + Base64.getEncoder().encodeToString(png()))));
        assertTrue(ret.getBooleanValue("status"));
        String imgdata = ret.getString("imgdata");
        assertTrue(imgdata.startsWith("data:image/png;base64,"));
        // 22 is the length of the data:image/png;base64, prefix.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(imgdata.substring(22))));
        // The white pixel must end with alpha 0, while the red one keeps its full ARGB value.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertEquals(0xffff0000, image.getRGB(1, 0));

        // Valid Base64 that is not an image decodes, but ImageIO.read gives null, so the failure
        // message is expected.
        ret = answer(json(body("action", "imageToTransparence", "imgdata", Base64.getEncoder().encodeToString("no picture".getBytes()))));
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("无法识别的图片数据！", ret.getString("message"));
    }
}
