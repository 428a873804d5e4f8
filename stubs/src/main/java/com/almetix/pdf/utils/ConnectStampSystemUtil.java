/*
 * Stand-in for the maker's client of the stamp system, which hands out GB/T 38540 seals by id.
 */
package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;

public class ConnectStampSystemUtil {

    public ConnectStampSystemUtil(String url, String salt, String appid, String esid) {
        throw new UnsupportedOperationException();
    }

    public JSONObject getSealByEsid() {
        throw new UnsupportedOperationException();
    }
}
