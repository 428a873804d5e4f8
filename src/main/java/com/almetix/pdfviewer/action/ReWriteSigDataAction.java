/*
 * Completes signatures on a prepared PDF by writing key-produced signature data back into it for
 * the document and key serial in the request. When stampType is "1", each entry's PKCS#7 contents
 * are rewritten into the prepared file using a certificate parsed from hex. Any other stampType
 * replays electronic seal rewrites through a KGPdfHummer into a temporary file, then copies that
 * file over the prepared one. A client-reported error skips both paths and marks the resource
 * failed, and a normal run ends with success() and a JSON status.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.DigitalSignatureByKey;
import com.almetix.pdf.ElectronicSignatureByKey;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 此接口必须把盖章顺序的数据一次性填充到文档<br/>
 * 数据有pdf文件、盖章数据、证书
 */
public class ReWriteSigDataAction implements PdfActionInter{

    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        String stampType=params.getString("stampType");
        String documentId = params.getString("documentId");
        String keySN = params.getString("keySN");

        PdfFileResource pdfFileResource =PdfFileResourceManager.getPdfFileResource();
        pdfFileResource.init(request, response, action, documentId);
        // The key serial is used as the resource's user ID, which can affect which prepared file
        // getPrePdfFile returns.
        pdfFileResource.setUserId(keySN);

        String preFile=pdfFileResource.getPrePdfFile();

        Boolean error=params.getBoolean("error");
        // When the client reports an error, the pending file is abandoned through fail() and the
        // reply is sent before any data or certificate is read.
        if(error!=null&&error){
            pdfFileResource.fail();
            JSONObject retObj=new JSONObject();
            retObj.put("status",true);
            response.getWriter().println(retObj.toJSONString());
            return;
        }

        JSONArray arr= params.getJSONArray("data");
        String cert=params.getString("cert");

        if("1".equals(stampType)){
            X509Certificate x509Certificate =null;
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                // The cert parameter must be hex-encoded certificate bytes. Bad or missing input
                // stops the request with a RuntimeException before any file is touched.
                x509Certificate =(X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Hex.decode(cert)));
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }

            String sigKeepData=null;
            String sigData=null;
            DigitalSignatureByKey digitalSignatureByKey=null;
            try {
                // Entries are applied one after another directly on the prepared file, so each
                // rewrite sees the result of the previous one, and array order matters.
                for(int i=0;i<arr.size();i++){
                    JSONObject obj=arr.getJSONObject(i);
                    sigKeepData=obj.getString("sigKeepData");
                    sigData=obj.getString("sigData");

                    digitalSignatureByKey=new DigitalSignatureByKey();
                    digitalSignatureByKey.setSigKeepData(sigKeepData);
                    digitalSignatureByKey.setChain(new X509Certificate[]{x509Certificate});
                    // The signature value goes through reversalContents before it is hex-decoded
                    // and embedded.
                    sigData=digitalSignatureByKey.reversalContents(sigData);
                    digitalSignatureByKey.setExtSignature(Hex.decode(sigData));
                    digitalSignatureByKey.rewriteContentsPKCS7(preFile, null);
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(),e);
            }
        }else{
            String certSignMsg=null;
            String pwd=null;
            byte[] password = null;
            KGPdfHummer hummer = null;
            // The random UUID file name keeps concurrent requests from writing the same temporary
            // file.
            String tmp = Contants.USER_TMP+File.separator+UUID.randomUUID().toString();
            FileOutputStream fileOutputStream=null;
            boolean executed = false;
            try {
                pwd=params.getString("pdfPwd");
                // A null or empty pdfPwd leaves the password null, so the document is opened
                // without one.
                if(pwd!=null && pwd.length()>0){
                    password=pwd.getBytes("UTF-8");
                }

                ElectronicSignatureByKey electronicSignatureByKey;

                fileOutputStream=new FileOutputStream(tmp);
                //创建pdfhummer  Open PDF文档
                hummer = KGPdfHummer.createInstance(preFile, password, true,fileOutputStream, true);
                // Each entry adds one rewrite step, but all of them run together in a single
                // doExecute pass over the prepared file.
                for(int i=0;i<arr.size();i++){
                    JSONObject obj=arr.getJSONObject(i);
                    String sigKeepData=obj.getString("sigKeepData");
                    certSignMsg=obj.getString("certSignMsg");

                    //创建签章方对象
                    electronicSignatureByKey = new ElectronicSignatureByKey();

                    //设置签章包
                    electronicSignatureByKey.setKeepData(sigKeepData);
                    //设置签名数据和证书
                    electronicSignatureByKey.setSig(certSignMsg, cert);

                    //add execute
                    hummer.addExecute(electronicSignatureByKey.getRewriteSig());
                }

                hummer.doExecute();
                executed = true;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(),e);
            } finally{
                // The stream and the hummer are closed first, so the temporary file is complete
                // before it is copied.
                PdfUtils.close(fileOutputStream);
                if(hummer!=null) {
                    hummer.close();
                }

                File file=new File(tmp);
                // 写入失败时丢弃临时文件，保留待签文件
                if(!executed){
                    file.delete();
                }
                if(file.exists()){
                    InputStream in=null;
                    OutputStream out=null;
                    try {
                        in=new FileInputStream(file);
                        // The prepared file is overwritten in place, and the temporary copy is
                        // removed even if the copy fails.
                        out=new FileOutputStream(preFile);
                        IOUtils.copy(in, out);
                    } finally {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                        file.delete();
                    }
                }
            }
        }

        // This point is reached only when the chosen path finished without throwing, and the reply
        // reports status true.
        pdfFileResource.success();

        JSONObject retObj=new JSONObject();
        retObj.put("status",true);
        response.getWriter().println(retObj.toJSONString());
    }
}
