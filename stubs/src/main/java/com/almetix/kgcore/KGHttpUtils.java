/*
 * Stand-in for the maker's seal server client: sends IMsgServer packets and lists a key's seals.
 */
package com.almetix.kgcore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.stubs.HttpPost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class KGHttpUtils {

    public KGQueryByEnum getQueryBy() {
        return KGQueryByEnum.KEYSN;
    }

    /** Puts the answer into the packet; an ERROR in it throws KGServerInterfaceErrorException. */
    public void sendPacktToServer(String url, IMsgServer msgServer) {
        try {
            byte[] answer = HttpPost.post(url, msgServer.MsgVariant(), "application/octet-stream");
            msgServer.MsgTextClear();
            msgServer.MsgVariant(answer);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        String error = msgServer.getError();
        if (error != null && error.length() > 0) {
            throw new KGServerInterfaceErrorException(error);
        }
    }

    /** The key's PT seals. */
    public List<SealInformation> getServerSeal(String url, KGServerTypeEnum serverType, String keySN, String sealName) {
        return seals(url, "GETNETFILESIGNATURES", keySN, sealName);
    }

    /** The GM seals (GM/T 0031 SESeals) of the key, or of the user code when no key is given. */
    public List<SealInformation> getServerGMSeal(String url, String userCode, String keySN, String sealName) {
        return seals(url, "GETGMSIGNATURES", keySN != null ? keySN : userCode, sealName);
    }

    private List<SealInformation> seals(String url, String option, String keySN, String sealName) {
        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("OPTION", option);
        msgServer.SetMsgByName("VIRTUALKEYNUMBER", keySN);
        msgServer.SetMsgByName("SIGNATURENAME", sealName);
        sendPacktToServer(url, msgServer);
        String[] user = msgServer.GetMsgByName("USERINFO").split(",");
        JSONArray seals = JSON.parseArray(msgServer.GetMsgByName("SEALS"));
        List<SealInformation> list = new ArrayList<SealInformation>();
        for (int i = 0; i < seals.size(); i++) {
            list.add(new SealInformation(user, seals.getJSONObject(i)));
        }
        return list;
    }
}
