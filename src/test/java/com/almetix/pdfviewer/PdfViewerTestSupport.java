package com.almetix.pdfviewer;

import com.KGitextpdf.text.Document;
import com.KGitextpdf.text.Paragraph;
import com.KGitextpdf.text.pdf.PdfWriter;
import com.alibaba.fastjson.JSONObject;
import com.almetix.stubs.StandInServers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Sends requests through PdfViewer.execute as a web application would. Tests run in target/, so
 * the documents folder (fileDir) is target/docs.
 */
public abstract class PdfViewerTestSupport {

    protected static final File DOCS = new File(Contants.getProperty("fileDir"));

    @BeforeClass
    public static void setUpSupport() {
        DOCS.mkdirs();
        License.setLicenseFilePath("../stubs/licence/iSignature_Cloud_API.lic");
        StandInServers.start(URI.create(Contants.URL).getPort());
    }

    /** A JSON body; query holds name, value pairs for the query string (docType). */
    protected static MockHttpServletResponse json(JSONObject body, String... query) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdfviewer");
        request.setContentType("application/json");
        request.setContent(body.toJSONString().getBytes("UTF-8"));
        for (int i = 0; i < query.length; i += 2) {
            request.addParameter(query[i], query[i + 1]);
        }
        return execute(request);
    }

    /** Form or query parameters as name, value pairs. */
    protected static MockHttpServletResponse form(String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pdfviewer");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return execute(request);
    }

    private static MockHttpServletResponse execute(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        PdfViewer.execute(request, response);
        return response;
    }

    /** A JSON object from name, value pairs. */
    protected static JSONObject body(Object... pairs) {
        JSONObject obj = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.put((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    protected static JSONObject answer(MockHttpServletResponse response) throws Exception {
        return JSONObject.parseObject(response.getContentAsString());
    }

    /** A PDF of the given number of A4 pages, each with a line of text. */
    protected static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    /** Puts a document into the documents folder and returns its documentId. */
    protected static String document(String documentId, byte[] content) throws Exception {
        Files.write(new File(DOCS, documentId).toPath(), content);
        return documentId;
    }
}
