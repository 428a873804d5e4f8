/*
 * Turns the seal list sent by a signing client into JSON for the viewer. Each seal gets the
 * request-level keySN and unitName, scaled width and height, and an image re-encoded from the
 * client's per-seal Base64 alphabet into a standard data URI. The reply also carries appKey when
 * it is configured. One KGBase64 instance is shared across the loop, so its alphabet is switched
 * before each decode and switched back before each encode.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PVHttpUtil;
import com.almetix.pdfviewer.PdfActionInter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 处理印章客户端专用接口
 */
public class HandleCilentSealAction implements PdfActionInter {

    private static final boolean CHECKAUTHORIZATION = false;

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        // A missing "seals" array makes the size() call below throw a NullPointerException. An
        // empty array produces a reply with an empty seals list.
        JSONArray clientSeals = params.getJSONArray("seals");
        KGBase64 base64 =new KGBase64();
        JSONArray seals = new JSONArray();
        String keySN=params.getString("keySN");
        String unitName=params.getString("unitName");

        JSONObject retObj=new JSONObject();

        JSONObject clientSeal=null;
        JSONObject sealObj=null;
        // The alphabet the output image is encoded with. It must be restored after every decode,
        // because the decoder's alphabet changes for each seal.
        String table="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
        for (int i=0;i<clientSeals.size();i++){
            clientSeal=clientSeals.getJSONObject(i);

            sealObj=new JSONObject();
            sealObj.put("keySN", keySN);
            sealObj.put("userName",clientSeal.getString("username") );
            sealObj.put("unitName", unitName);
            sealObj.put("signSN",clientSeal.getString("signsn"));
            sealObj.put("signName",clientSeal.getString("signname"));
            // The client size is multiplied by a fixed factor. For example, a width of 4 becomes
            // about 113.386. A missing width or height fails when it is unboxed.
            sealObj.put("width",clientSeal.getFloat("width")*28.346457f );
            sealObj.put("height",clientSeal.getFloat("height")*28.346457f );
            // Drops the first character of the extension, so ".png" becomes "png". An empty imgext
            // throws here.
            String imgType=clientSeal.getString("imgext").substring(1);
            sealObj.put("imgExt", imgType);
            String imgdata=clientSeal.getString("imgdata");
            // the first 65 characters are the custom base64 table used for the image data
            String imgTable=imgdata.substring(0,65);
            base64.setBase64Table(imgTable);
            byte[] imgb=base64.decode(imgdata.substring(65));
            // Without this reset, the encode call would reuse the client's alphabet, and the data
            // URI would not be standard Base64.
            base64.setBase64Table(table);
            sealObj.put("imgdata", "data:image/"+imgType+";base64,"+base64.encode(imgb));
            sealObj.put("sealtag", clientSeal.getString("sealtag"));

            seals.add(sealObj);
        }
        retObj.put("status", true);
        retObj.put("seals", seals);

        // appKey is added only when the property exists, so clients must accept replies without
        // it.
        if(Contants.getProperty("appKey")!=null){
            retObj.put("appKey", Contants.getProperty("appKey"));
        }
        response.getWriter().println(retObj.toJSONString());
    }

    private JSONObject getRandomN(String randomA) throws Exception{
        String url=Contants.getProperty("yypt.url")+"/api/auth/jwt/getRandomN";
        JSONObject queryJson=new JSONObject();
        queryJson.put("appKey", Contants.getProperty("appKey"));
        queryJson.put("randomA", randomA);
        KGBase64 base64=new KGBase64();
        String data=base64.encode(queryJson.toString().getBytes("UTF-8"));
        JSONObject dataObj=new JSONObject();
        dataObj.put("data", data);
        PVHttpUtil httpUtil=new PVHttpUtil();
        String result=httpUtil.getResult(url, dataObj);
        return JSONObject.parseObject(result);
    }

    private JSONObject authKeySnByAppkey(String keysn) throws Exception{
        String url=Contants.getProperty("yypt.url")+"/api/auth/jwt/authKeySnByAppkey";
        String randomA=getRandomNumber();
        JSONObject retObj=getRandomN(randomA);
        if(!"0".equals(retObj.getString("code"))){
            return retObj;
        }

        KGBase64 base64=new KGBase64();

        String dataStr=new String(base64.decode(retObj.getString("data")));

        String checkCode=md5Hex(JSONObject.parseObject(dataStr).getString("randomN")+Contants.getProperty("appSalt"));
        JSONObject queryJson=new JSONObject();
        queryJson.put("appKey", Contants.getProperty("appKey"));
        queryJson.put("randomA", randomA);
        queryJson.put("checkCode", checkCode);
        queryJson.put("keySn", keysn);
        String data=base64.encode(queryJson.toString().getBytes("UTF-8"));
        JSONObject dataObj=new JSONObject();
        dataObj.put("data", data);
        PVHttpUtil httpUtil=new PVHttpUtil();
        String result=httpUtil.getResult(url, dataObj);
        return JSONObject.parseObject(result);
    }

    /**
     * md5
     * @param inputStr 输入字符串
     * @return md5值<br/>
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private String md5Hex(String inputStr) throws NoSuchAlgorithmException,UnsupportedEncodingException{
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(inputStr.getBytes("utf-8"));
        byte[] result = md5.digest();
        return new String(Hex.encode(result));
    }

    /**
     * 生成16位随机数
     * @return 随机数
     */
    public String getRandomNumber() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; ++i)
            builder.append(random.nextInt(10));
        return builder.toString();
    }
}
