/*
 * Serves a request for the stamp annotations in a PDF and returns them as a JSON array. execute
 * initialises the shared file resource for the documentId. getStampAnnotsList then opens the file
 * with the optional pdfPwd and walks the pages from last to first, turning every /Annot of subtype
 * /Stamp into an object with page, position, size and text fields. For each stamp, getImageOrXfObj
 * searches the appearance stream's XObject tree for an image or, failing that, a leaf form. An
 * image is hex-encoded, with its soft mask when present; otherwise the form's content bytes are
 * returned as text. The stream and reader are closed in a finally block whatever happens.
 */
package com.almetix.pdfviewer.action;

import com.KGitextpdf.text.Rectangle;
import com.KGitextpdf.text.pdf.PRIndirectReference;
import com.KGitextpdf.text.pdf.PRStream;
import com.KGitextpdf.text.pdf.PdfArray;
import com.KGitextpdf.text.pdf.PdfDictionary;
import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfObject;
import com.KGitextpdf.text.pdf.PdfReader;
import com.KGitextpdf.text.pdf.parser.PdfImageObject;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * Has no fields, so each call works only on its own request and params.
 */
public class GetAnnotsListAction implements PdfActionInter {

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        String documentId = params.getString("documentId");
        // The resource comes from the manager and must be initialised with this request before
        // getStampAnnotsList reads its file or stream.
        PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        // 初始化资源加载获取必要参数
        pdfFileResource.init(request, response, action, documentId);

        JSONArray jArray = this.getStampAnnotsList(pdfFileResource, params);

        // The array is the whole response body, and an empty array means no stamp annotation was
        // found. A failure surfaces as a RuntimeException from getStampAnnotsList, so nothing is
        // written in that case.
        response.getWriter().write(jArray.toJSONString());
    }

    /**
     * Builds one object per stamp annotation, ordered by page descending and then by position in
     * the page's /Annots array. Any exception aborts the whole list and is rethrown as a
     * RuntimeException with the same message and cause.
     */
    private JSONArray getStampAnnotsList(PdfFileResource pdfFileResource,JSONObject params) {
        KGPdfHummer hummer = null;
        InputStream in = null;
        JSONArray jArray = new JSONArray();
        try {
            in = pdfFileResource.getPdfFileStream();
            // pdfPwd may be absent from params, in which case null is passed for the password.
            hummer = PdfUtils.getPdfHummerOfRead(pdfFileResource.getPdfFile(), in, params.getString("pdfPwd"));
            PdfReader pdfReader = hummer.getPdfReader();
            // 从最后一页向前遍历
            for(int i = pdfReader.getNumberOfPages(); i > 0; i--){

                // 获取当前页所有的注释
                PdfDictionary page = pdfReader.getPageN(i);
                PdfArray annots = page.getAsArray(PdfName.ANNOTS);
                // Pages without an /Annots array, or with an empty one, contribute nothing.
                if (annots == null || annots.size() == 0) {
                    continue;
                }
                for (int j = 0; j < annots.size(); j++) {
                    PdfDictionary annot = annots.getAsDict(j);
                    // 判断是否为印章注释
                    if (!(PdfName.ANNOT.equals(annot.getAsName(PdfName.TYPE)) && PdfName.STAMP.equals(annot.getAsName(PdfName.SUBTYPE)))) {
                        continue;
                    }
                    // The page size includes rotation, and its height is the one used to flip Y
                    // below.
                    Rectangle pageRect = pdfReader.getPageSizeWithRotation(page);
                    PdfArray rectArray = annot.getAsArray(PdfName.RECT);
                    // The four /Rect numbers are taken in array order as the two corners of the
                    // annotation box.
                    Rectangle annotRect = new Rectangle(rectArray.getAsNumber(0).floatValue(), rectArray.getAsNumber(1).floatValue(), rectArray.getAsNumber(2).floatValue(), rectArray.getAsNumber(3).floatValue());
                    float x = annotRect.getLeft();
                    // PDF coordinates start at the bottom-left, so Y becomes the distance from the
                    // top edge. For example, a page height of 842 and an annotation top of 742
                    // give Y = 100.
                    float y = pageRect.getHeight() - annotRect.getTop();
                    JSONObject jObject = new JSONObject();
                    if(null != annot.getAsString(PdfName.T)) {
                        jObject.put("authorName", annot.getAsString(PdfName.T).toUnicodeString()); // 作者
                    }
                    jObject.put("styleName", "Stamp");
                    jObject.put("pageNo", i);
                    jObject.put("X", x);
                    jObject.put("Y", y);
                    jObject.put("width", annotRect.getWidth());
                    jObject.put("height", annotRect.getHeight());
                    if(null != annot.getAsString(PdfName.CREATIONDATE)) {
                        // The creation date is reformatted only when it carries a '+' offset;
                        // otherwise the raw string is sent.
                        jObject.put("createTime", parseCreationDate(annot.getAsString(PdfName.CREATIONDATE).toUnicodeString()));
                    }
                    if(null != annot.getAsString(PdfName.NM)) {
                        // The unique name uses toString rather than toUnicodeString, unlike the
                        // other text fields.
                        jObject.put("uniqueName", annot.getAsString(PdfName.NM).toString());
                    }
                    // AnnotInfo has no predefined PdfName constant, so the name is built from its
                    // string.
                    if(null != annot.getAsString(new PdfName("AnnotInfo")))
                        jObject.put("annotInfo", annot.getAsString(new PdfName("AnnotInfo")).toUnicodeString());

                    //获取印章注释流中的图片资源
                    PdfDictionary n = annot.getAsDict(PdfName.AP).getAsStream(PdfName.N);
                    PdfDictionary xobject = n.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
                    // getImageOrXfObj fills this map with at most one entry, keyed IMAGE or FORM.
                    Map<PdfName, PRStream> map = new HashMap<PdfName, PRStream>();
                    getImageOrXfObj(map , xobject);

                    if(map.containsKey(PdfName.IMAGE)) {
                        //存在图片，获取图片中的数据
                        PdfImageObject pdfImageObject = new PdfImageObject(map.get(PdfName.IMAGE));
                        byte[] imageData = getImageDataFromPdfImageObject(pdfImageObject);
                        // JPEG and JPEG 2000 images keep their own format and other images become
                        // PNG; the bytes are hex-encoded into annotSignature.
                        jObject.put("annotSignature", new String(Hex.encode(imageData)));
                        //存在smask，获取smask中的数据
                        PdfDictionary imageDictionary = pdfImageObject.getDictionary();
                        // A soft mask, when present, is sent separately in smaskData as the hex of
                        // its image bytes.
                        if(null != imageDictionary.getAsStream(PdfName.SMASK)){
                            PRStream smaskStream = (PRStream)imageDictionary.getAsStream(PdfName.SMASK);
                            PdfImageObject smaskObject = new PdfImageObject(smaskStream);
                            jObject.put("smaskData", new String(Hex.encode(smaskObject.getImageAsBytes())));
                        }
                    }else{
                        //没有图片 获取印章内容
                        byte[] markObjectData = PdfReader.getStreamBytes(map.get(PdfName.FORM));
                        jObject.put("annotContent", new String(markObjectData));
                    }
                    jArray.add(jObject);
                }
            }
        }catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // Both resources are released on success and on failure, and hummer is still null if
            // opening the file failed.
            PdfUtils.close(in);
            if(hummer != null) {
                hummer.close();
            }
        }
        return jArray;
    }

    /**
     * Depth-first search through an XObject dictionary, taking keys in iteration order. The first
     * /Image found is stored as IMAGE at once. A form with no nested XObjects is stored as FORM
     * and ends the search, even if a later key holds an image. A form with nested XObjects is
     * searched recursively, and the loop stops once that search found something. For example, N →
     * Fm0 → Im1 gives IMAGE=Im1.
     */
    private Map<PdfName,PRStream> getImageOrXfObj(Map<PdfName,PRStream> map,PdfDictionary xobject){
        Set<PdfName> entries = xobject.getKeys();
        Iterator<PdfName> iterator = entries.iterator();
        PRStream obj = null;
        while(iterator.hasNext()){
            PdfObject entry = xobject.get(iterator.next());
            PRIndirectReference ref = (PRIndirectReference)entry;
            // Each XObject entry is read as an indirect reference and resolved to its stream.
            obj = (PRStream)PdfReader.getPdfObject(ref);
            PdfName subType = obj.getAsName(PdfName.SUBTYPE);
            PdfDictionary resource  = obj.getAsDict(PdfName.RESOURCES);
            // The subtype is compared through its string form "/Image".
            if(null != subType && "/Image".equals(subType.toString())){
                map.put(PdfName.IMAGE,obj);
                return map;
            }else{
                if(null == resource || resource.getAsDict(PdfName.XOBJECT) == null){
                    map.put(PdfName.FORM, obj);
                    return map;
                }
                map = getImageOrXfObj(map, obj.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
                if(map.size() != 0)
                    break;
            }
        }
        return map;
    }

    /**
     * Images filtered with DCTDecode or JPXDecode already hold a complete JPEG or JPEG 2000 file,
     * so their bytes are returned as is. Every other image is decoded to a BufferedImage and
     * re-encoded as PNG.
     */
    private byte[] getImageDataFromPdfImageObject(PdfImageObject pdfImageObject) throws IOException {
        PdfName filter =  (PdfName) pdfImageObject.get(PdfName.FILTER);
        byte[] imageData  = null;
        if(PdfName.DCTDECODE.equals(filter) || PdfName.JPXDECODE.equals(filter)){
            imageData = pdfImageObject.getImageAsBytes();
        }else{
            BufferedImage bufferedImage = pdfImageObject.getBufferedImage();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
            imageData = byteArrayOutputStream.toByteArray();
        }
        return imageData;
    }


    /**
     * Expects a PDF date of the form "D:" plus 14 digits plus "+HH'mm'". With a '+', it drops the
     * first two characters and everything from the '+' onward, parses the 14 digits as
     * yyyyMMddHHmmss and formats them with KGDateUtils.dateTime. Strings without '+', such as
     * those ending in Z or carrying a '-' offset, are returned unchanged.
     */
    private String parseCreationDate(String creationDate){
        if(creationDate.indexOf("+") != -1){
            String dateStr = creationDate.substring(2, creationDate.indexOf("+"));
            Date date = KGDateUtils.parse2Date(dateStr, "yyyyMMddHHmmss");
            return KGDateUtils.dateTime(date);
        }
        return creationDate;
    }
}
