/*
 * Serves an OFD document as a PDF download by sending it to a remote conversion service. The
 * document id is read from the raw request parameters, and the resource is initialised to find the
 * stored file. convertOfd2Pdf posts the file bytes to the configured docs.url plus "/convert2pdf".
 * On an HTTP 200 reply, it streams the returned PDF straight into the servlet response as an
 * attachment. The input stream is closed in execute's finally whether or not conversion succeeds.
 */
package com.almetix.pdfviewer.action.ofd;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DownloadOfdAction  implements PdfActionInter  {

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        // Unlike the other OFD actions, documentId comes from the request parameter, not from the
        // params JSON.
        String documentId = request.getParameter("documentId");
        PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        pdfFileResource.init(request, response, action, documentId, "1");
        InputStream in = null;
        try {
            String fileName = pdfFileResource.getPdfFile();
            // A null path means the resource found no file for this document, so the download
            // stops before opening any stream.
            if (fileName == null) {
                throw new RuntimeException("找不到文件：" + fileName);
            }
            //以二进制方式打开文件
            in = new FileInputStream(fileName);
            String url = Contants.getProperty("docs.url") + "/convert2pdf";
            convertOfd2Pdf(url, in, response);
        } finally {
            PdfUtils.close(in);
        }
    }

    /**
     * Sends the whole input as the POST body, then reads the status code. Any code other than 200
     * throws before headers or body are written to the servlet response.
     */
    protected void convertOfd2Pdf(String url, InputStream in, HttpServletResponse response) throws IOException {
        String contentType = "application/ofd";
        HttpURLConnection connection = null;
        try {
            URL objUrl = new URL(url);
            connection = (HttpURLConnection) objUrl.openConnection();
            // 输出
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.connect();
            // The request body must be fully written before getResponseCode, which completes the
            // request and waits for the reply.
            IOUtils.copy(in, connection.getOutputStream());
            int code = connection.getResponseCode();
            if (code != 200) {
                throw new RuntimeException("云转化服务器异常，code=" + code);
            }
            // The attachment header and PDF content type are set only after a successful status,
            // so an error reply never claims to be a PDF.
            response.addHeader("Content-Disposition","attachment;filename=PdfDoucment.pdf");
            response.setContentType("application/pdf");
            IOUtils.copy(connection.getInputStream(), response.getOutputStream());
        } finally {
            // disconnect runs in the finally, so the connection is released on both success and
            // error paths.
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
