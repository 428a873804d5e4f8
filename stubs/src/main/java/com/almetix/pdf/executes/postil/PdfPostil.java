/*
 * Stand-in for the maker's import of stamp annotations into a PDF: each JSON array holds items
 * in getAnnotsList's form, and each item becomes a /Stamp annotation whose appearance shows its
 * picture (annotSignature, hex of PNG or JPEG bytes) or its content stream (annotContent).
 */
package com.almetix.pdf.executes.postil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.KGExecute;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfImage;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.util.encoders.Hex;

public class PdfPostil implements KGExecute {

    private List<String> postilArray;

    public void setPostilArray(List<String> postilArray) {
        this.postilArray = postilArray;
    }

    @Override
    public void execute(KGPdfHummer hummer) throws Exception {
        PdfStamper stamper = hummer.getPdfStamper();
        for (String postils : postilArray) {
            JSONArray items = JSONArray.parseArray(postils);
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                int pageNo = item.getIntValue("pageNo");
                addStamp(stamper, item, pageNo, hummer.getPdfReader().getPageSizeWithRotation(pageNo).getHeight());
            }
        }
    }

    /** X, Y: the annotation's top-left corner from the page's top-left corner, in points. */
    private void addStamp(PdfStamper stamper, JSONObject item, int pageNo, float pageHeight) throws Exception {
        float width = item.getFloatValue("width");
        float height = item.getFloatValue("height");
        float x = item.getFloatValue("X");
        float top = pageHeight - item.getFloatValue("Y");
        PdfAnnotation annot = new PdfAnnotation(stamper.getWriter(), new Rectangle(x, top - height, x + width, top));
        annot.put(PdfName.TYPE, PdfName.ANNOT);
        annot.put(PdfName.SUBTYPE, PdfName.STAMP);
        annot.setTitle(item.getString("authorName"));
        annot.setFlags(PdfAnnotation.FLAGS_PRINT);
        annot.put(PdfName.CREATIONDATE, new PdfString(pdfDate(item.getString("createTime"))));
        String uniqueName = item.getString("uniqueName");
        annot.put(PdfName.NM, new PdfString(uniqueName != null ? uniqueName : UUID.randomUUID().toString()));
        if (item.getString("annotInfo") != null) {
            annot.put(new PdfName("AnnotInfo"), new PdfString(item.getString("annotInfo"), PdfObject.TEXT_UNICODE));
        }

        PdfWriter writer = stamper.getWriter();
        String draw = "/X0 Do";
        PdfIndirectReference xobject;
        if (item.getString("annotSignature") != null) {
            Image image = Image.getInstance(Hex.decode(item.getString("annotSignature")));
            PdfIndirectReference mask = image.getImageMask() == null ? null : writer.addToBody(new PdfImage(image.getImageMask(), "", null)).getIndirectReference();
            xobject = writer.addToBody(new PdfImage(image, "", mask)).getIndirectReference();
            draw = width + " 0 0 " + height + " 0 0 cm " + draw;
        } else {
            xobject = writer.addToBody(form(item.getString("annotContent"), width, height, null)).getIndirectReference();
        }
        PdfDictionary xobjects = new PdfDictionary();
        xobjects.put(new PdfName("X0"), xobject);
        PdfDictionary resources = new PdfDictionary();
        resources.put(PdfName.XOBJECT, xobjects);
        PdfDictionary appearance = new PdfDictionary();
        appearance.put(PdfName.N, writer.addToBody(form(draw, width, height, resources)).getIndirectReference());
        annot.put(PdfName.AP, appearance);
        stamper.addAnnotation(annot, pageNo);
    }

    /** A form XObject; the content's form has no resources, which marks it as content, not a picture. */
    private static PdfStream form(String content, float width, float height, PdfDictionary resources) {
        PdfStream form = new PdfStream(content.getBytes(StandardCharsets.ISO_8859_1));
        form.put(PdfName.TYPE, PdfName.XOBJECT);
        form.put(PdfName.SUBTYPE, PdfName.FORM);
        form.put(PdfName.BBOX, new PdfRectangle(width, height));
        form.put(PdfName.RESOURCES, resources);
        return form;
    }

    /** D:yyyyMMddHHmmss+HH'mm' of createTime (yyyy-MM-dd HH:mm:ss), or of now. */
    private static String pdfDate(String createTime) {
        Date date = createTime == null ? null : KGDateUtils.parse2Date(createTime, "yyyy-MM-dd HH:mm:ss");
        String text = new SimpleDateFormat("yyyyMMddHHmmssZ").format(date != null ? date : new Date());
        return "D:" + text.substring(0, 17) + "'" + text.substring(17) + "'";
    }
}
