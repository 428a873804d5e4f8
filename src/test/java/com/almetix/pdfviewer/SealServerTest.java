package com.almetix.pdfviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SealServerTest extends PdfViewerTestSupport {

    @Test
    public void deleteSealWithAWrongPasswordLeavesTheDocument() throws Exception {
        byte[] content = pdf(1);
        String documentId = document("wrongpwd.pdf", content);
        JSONObject ret = answer(json(body("action", "deleteSeal", "documentId", documentId, "page", 1, "x", 10, "y", 10,
                "keySN", "KG0001", "password", "bad")));
        assertFalse(ret.getBooleanValue("status"));
        assertEquals("密码错误！", ret.getString("message"));
        assertArrayEquals(content, Files.readAllBytes(new File(DOCS, documentId).toPath()));
    }
}
