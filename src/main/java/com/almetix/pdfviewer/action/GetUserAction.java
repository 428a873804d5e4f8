/*
 * Checks a key password, looks up the user's name and unit for the key serial number, and writes
 * the result as JSON with a status flag. execute sends COMPAREPASSWORD and stops with status false
 * on a transport error or non-empty error text. It then calls getServerSeal, which asks for
 * GETNETFILESIGNATURES and returns the USERINFO field, or delegates to getGAServerSeal for the GA
 * server type. The comma-separated result is split into keySN, userName and unitName, and a fixed
 * signSN is added. Each failure path writes one status-false object and returns.
 */
package com.almetix.pdfviewer.action;

import com.alibaba.fastjson.JSONObject;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.PdfActionInter;
import com.almetix.pdfviewer.pdf.PdfUtils;

import java.io.IOException;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


public class GetUserAction implements PdfActionInter{

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response, String action, JSONObject params) throws IOException {
        JSONObject retObj = new JSONObject();
        String keysn = params.getString("keySN");
        String pwd = params.getString("password");

        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("OPTION", "COMPAREPASSWORD");
        msgServer.SetMsgByName("KEYSN", keysn);
        msgServer.SetMsgByName("PASSWORD", pwd);

        // Only the transport is guarded here; a rejected password comes back as error text, which
        // is checked next.
        try {
            PdfUtils.sendPacktToServer(Contants.URL, msgServer);
        } catch (Exception e) {
            retObj.put("status", false);
            retObj.put("message", "请联系管理员：后台与电子签章服务通讯异常！");
            response.getWriter().write(retObj.toJSONString());
            return;
        }
        String error = msgServer.getError();
        if (error != null && error.length() > 0) {
            retObj.put("status", false);
            retObj.put("message", error);
            response.getWriter().write(retObj.toJSONString());
            return;
        }
        String userInfo = null;
         try {
             // The server type here is always AUTO, so execute never takes the GA branch of
             // getServerSeal.
             userInfo = getServerSeal(Contants.URL, KGServerTypeEnum.AUTO, keysn, null);
         } catch (Exception e) {
             String message = null;
             if(e instanceof KGServerInterfaceErrorException){
                 message = e.getMessage();
             }else{
                 message = "请联系管理员：后台与电子签章服务通讯异常！";
             }
             retObj.put("status", false);
             retObj.put("message", message);
             response.getWriter().write(retObj.toJSONString());
             return;
         }

        if (userInfo == null) {
            retObj.put("status", false);
            retObj.put("message", "未获取到用户信息！");
            response.getWriter().write(retObj.toJSONString());
            return;
        }
        // 用户信息格式：keySN,userName,unitName
        String[] userinfo_arr = userInfo.split(",");
        // Fields are taken by position from the split, in the order keySN, userName, unitName.
        retObj.put("keySN",userinfo_arr[0]);
        retObj.put("userName", userinfo_arr[1]);
        retObj.put("unitName", userinfo_arr[2]);
        // signSN is a constant: the Base64 of a fixed UTF-8 string with an extra '=' appended,
        // identical for every user.
        String signSN =  Base64.getEncoder().encodeToString("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUV".getBytes("utf-8")) + "=";

        retObj.put("signSN", signSN);


        retObj.put("status", true);
        response.getWriter().write(retObj.toJSONString());
    }

    /**
     * Sends GETNETFILESIGNATURES in GBK, naming the user as VIRTUALKEYNUMBER or USERCODE according
     * to httpUtils.getQueryBy(), and returns the USERINFO field, which may be null. When
     * getQueryBy matches neither value, no user field is set. Exceptions from sending propagate to
     * the caller.
     */
    public String getServerSeal(String url, KGServerTypeEnum serverTypeEnum, String keySN, String sealName) {
        KGHttpUtils httpUtils = new KGHttpUtils();
        if (serverTypeEnum == KGServerTypeEnum.GA) {
            return getGAServerSeal(url, keySN, sealName);
        } else {
            IMsgServer msgServer = new IMsgServer();

            msgServer.setCharset("GBK");

            msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
            if (KGQueryByEnum.KEYSN == httpUtils.getQueryBy()) {
                msgServer.SetMsgByName("VIRTUALKEYNUMBER", keySN);
            } else if (KGQueryByEnum.USERCODE == httpUtils.getQueryBy()) {
                msgServer.SetMsgByName("USERCODE", keySN);
            }
            msgServer.SetMsgByName("SIGNATURENAME", sealName);

            httpUtils.sendPacktToServer(url, msgServer);
            String userInfo = msgServer.GetMsgByName("USERINFO");
            return userInfo;
        }
    }

    /**
     * Sends GETKEYSIGNINFO under CHECKSIGNBYALL and reads the first ';'-separated record of
     * SIGNPOWER. Returns null when SIGNPOWER is absent.
     */
    public String getGAServerSeal(String url, String keySN, String sealName) {
        String userinfo = null;
        KGHttpUtils httpUtils = new KGHttpUtils();
        IMsgServer msgServer = new IMsgServer();

        msgServer.setCharset("GBK");

        msgServer.SetMsgByName("OPTION", "CHECKSIGNBYALL");
        msgServer.SetMsgByName("COMMAND", "GETKEYSIGNINFO");
        msgServer.SetMsgByName("SIGNPRIORPUB", "8");
        msgServer.SetMsgByName("KEYSN", keySN);
        httpUtils.sendPacktToServer(url, msgServer);
        String signsString = msgServer.GetMsgByName("SIGNPOWER");
        if(signsString != null){
            String[] signs = signsString.split(";");
            if(signs.length > 0){
                String[] sign = signs[0].split(",");
                // 第13、11个字段分别为Base64编码的用户名与单位名
                String userName = msgServer.DecodeBase64(sign[12]);
                String unitName = msgServer.DecodeBase64(sign[10]);
                // The joined string follows the keySN,userName,unitName order that execute splits
                // on commas.
                userinfo = keySN + "," + userName + "," + unitName;
            }
        }

        return userinfo;


    }
}
