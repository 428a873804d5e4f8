/*
 * Stand-in for the maker's seal server client.
 */
package com.almetix.kgcore;

import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.util.List;

public class KGHttpUtils {

    public KGQueryByEnum getQueryBy() {
        throw new UnsupportedOperationException();
    }

    public void sendPacktToServer(String url, IMsgServer msgServer) {
        throw new UnsupportedOperationException();
    }

    public List<SealInformation> getServerSeal(String url, KGServerTypeEnum serverType, String keySN, String sealName) {
        throw new UnsupportedOperationException();
    }

    public List<SealInformation> getServerGMSeal(String url, String userCode, String keySN, String sealName) {
        throw new UnsupportedOperationException();
    }
}
