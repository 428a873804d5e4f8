/*
 * Returns, as JSON with a status flag, the seals a user may apply, fetched from one of two back
 * ends chosen by sealType. execute defaults sealType to PT, refuses PT when docType is 1 and
 * initialises the shared file resource. It then routes GB to getSealsFromStampSystem with the
 * document's ESIDs, and PT or GM to getSealsFromISignatureServer. That method first checks the key
 * password through verifyKeyPwd and then lists the seals for the key serial number. Back-end
 * failures are reported as status false with a message instead of an exception.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.utils.ConnectStampSystemUtil;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.PdfFileResource;
import com.almetix.pdfviewer.PdfFileResourceManager;
import com.almetix.pdfviewer.ofd.gm.Seal;
import com.almetix.pdfviewer.ofd.gm.SealUtil;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSealsAction implements PdfActionInter {

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        String documentId = params.getString("documentId");
        // docType is read from the raw request parameters, not from params; the message below ties
        // the value 1 to OFD documents.
        String docType = request.getParameter("docType");
        String keysn = params.getString("keySN");
        String pwd = params.getString("password");
        String sealType = params.getString("sealType"); // 用于区分PT、GM、GB印章
        JSONObject retObj = new JSONObject();
        // Both null and empty fall back to PT.
        if(sealType == null || "".equals(sealType)){
        	sealType = "PT";
        }
        // This case is rejected before the file resource is initialised, so nothing is loaded for
        // it.
        if("PT".equals(sealType) && "1".equals(docType)){
        	 retObj.put("status", false);
             retObj.put("message", "OFD文档不支持sealType为PT！");
             response.getWriter().write(retObj.toJSONString());
             return;
        }
        
        PdfFileResource pdfFileResource = PdfFileResourceManager.getPdfFileResource();
        // docType is passed to init here, and the GB branch reads its ESIDs from the initialised
        // resource.
        pdfFileResource.init(request, response, action, documentId, docType);
        
        if ("GB".equals(sealType)){
            List<String> esids = pdfFileResource.getGBEsids();
            retObj = this.getSealsFromStampSystem(esids);
        }else if ("PT".equals(sealType) || "GM".equals(sealType)){
            retObj = this.getSealsFromISignatureServer(keysn, pwd, sealType);
        }else{
        	retObj.put("status", false);
        	retObj.put("message", "sealType参数异常："+sealType);
        }

        response.getWriter().write(retObj.toJSONString());
    }
    
    /**
     * 获取国标印章
     * @param esids
     * @return JSONObject
     */
    private JSONObject getSealsFromStampSystem(List<String> esids){
    	JSONObject retObj = new JSONObject();
        JSONArray seals = new JSONArray();
        Seal seal;
		try {
			ConnectStampSystemUtil connectStampSystemUtil = null;
			for(int i = 0; i < esids.size(); i++){
	        	String esid = esids.get(i);
	        	// A new connector is created for each ESID because the ESID is passed at
	        	// construction.
	        	connectStampSystemUtil = new ConnectStampSystemUtil(Contants.STAMP_SYSTEM_URL, Contants.SALT, Contants.APPID, esid);
	        	JSONObject sealObject = connectStampSystemUtil.getSealByEsid();
	        	JSONObject sealObj = new JSONObject();
	            KGBase64 base64 = new KGBase64();
	            String sealData = sealObject.getString("sealData");
	            // sealData is Base64 text. The decoded bytes are parsed into a Seal, while the
	            // original text is passed through unchanged as sealData.
	            seal = SealUtil.getSeal(base64.decode(sealData));
	            sealObj.put("keySN", sealObject.getString("keySn"));
	            sealObj.put("unitName", sealObject.getString("orgName"));
	            sealObj.put("esid", esid);
	            sealObj.put("signName", seal.getSealName());
	            // Width and height are multiplied by 2.8346457, so 40 becomes about 113.39.
	            sealObj.put("width", seal.getWidth() * 2.8346457f);
	            sealObj.put("height", seal.getHeight()* 2.8346457f);
	            String imgType = seal.getSealPicType();
	            sealObj.put("imgExt", imgType);
	            // signSN is always empty for GB entries.
	            sealObj.put("signSN", "");
	            String imgdata = seal.getSignData();
	            // The data URL is built from the seal's picture type, with the sign data placed as
	            // is after "base64,".
	            sealObj.put("imgdata", "data:image/" + imgType + ";base64," + imgdata);
	            sealObj.put("sealType", seal.getSealType());
	            sealObj.put("sealData", sealData);
	            sealObj.put("sealtag", "GB");
	            seals.add(sealObj);
	        }
		}catch (Exception e) {
			retObj.put("status", false);
			retObj.put("message", e.getMessage());
			return retObj;
		}

        retObj.put("status", true);
        retObj.put("seals", seals);
    	return retObj;
    }
    
    /**
     * 获取PT、GM印章
     * @param keysn
     * @param pwd
     * @param sealType
     * @return JSONObject
     * userName: 用户名
       keySN: 证书序列号
       unitName: 单位名称
       signName: 印章名称
       sealData: 印章data
       width: 印章卡片大小
       height: 印章卡片大小
     */
    private JSONObject getSealsFromISignatureServer(String keysn, String pwd, String sealType){
    	JSONObject retObj = new JSONObject();
        String error = null;
        try {
            error = this.verifyKeyPwd(keysn, pwd);
        } catch (Exception e) {
            retObj.put("status", false);
            retObj.put("message", "请联系管理员：后台与电子签章服务通讯异常！");
            return retObj;
        }

        // Any non-empty error text from the server is returned as the message, and null or empty
        // counts as success.
        if (error != null && error.length() > 0) {
            retObj.put("status", false);
            retObj.put("message", error);
            return retObj;
        }
        KGHttpUtils httpUtils = new KGHttpUtils();
        List<SealInformation> seals = null;
        try {
        	// PT queries with server type AUTO, while GM uses the GM seal call with no server
        	// type.
        	if("PT".equals(sealType)){
        		seals = httpUtils.getServerSeal(Contants.URL, KGServerTypeEnum.AUTO, keysn, null);
            }else{
            	seals = httpUtils.getServerGMSeal(Contants.URL, null, keysn, null);
            }
        } catch (Exception e) {
            String message = null;
            if(e instanceof KGServerInterfaceErrorException){
                message = e.getMessage();
            }else{
                message = "请联系管理员：后台与电子签章服务通讯异常！";
            }
            retObj.put("status", false);
            retObj.put("message", message);
            return retObj;
        }
        if (seals == null || seals.size() == 0) {
            retObj.put("status", false);
            retObj.put("message", "没有可用的印章！");
            return retObj;

        }
        KGBase64 base64 = new KGBase64();
        JSONArray array = new JSONArray();
        for (SealInformation seal : seals) {
            JSONObject sealObj = new JSONObject();
            sealObj.put("keySN", seal.getKeySN());
            sealObj.put("userName", seal.getImgUserName());
            sealObj.put("unitName", seal.getImgUnitName());
            sealObj.put("signSN", seal.getSignSN());
            sealObj.put("signName", seal.getImgSignName());
            // Width and height arrive as strings and are scaled by 28.346457, ten times the GB
            // factor, so "4" becomes about 113.39.
            sealObj.put("width", Float.valueOf(seal.getImgWidth()) * 28.346457f);
            sealObj.put("height", Float.valueOf(seal.getImgHeight())* 28.346457f);
            // The extension is expected with a leading dot, which substring(1) drops, so ".png"
            // becomes "png".
            String imgType = seal.getImgFileExt().substring(1);
            sealObj.put("imgdata", "data:image/" + imgType + ";base64," + base64.encode(seal.getImgValue()));
            sealObj.put("imgExt", imgType);
            sealObj.put("sealData", seal.getSealData());
            array.add(sealObj);
        }
        retObj.put("status", true);
        retObj.put("seals", array);
        return retObj;
    }

    /**
     * 验证密码
     *
     * @param keysn:证书序列号
     * @return String:错误信息
     */
    private String verifyKeyPwd(String keysn, String pwd) {
            IMsgServer msgServer = new IMsgServer();
            msgServer.SetMsgByName("OPTION", "COMPAREPASSWORD");
            msgServer.SetMsgByName("KEYSN", keysn);
            msgServer.SetMsgByName("PASSWORD", pwd);
            PdfUtils.sendPacktToServer(Contants.URL, msgServer);
            return msgServer.getError();
    }
}
