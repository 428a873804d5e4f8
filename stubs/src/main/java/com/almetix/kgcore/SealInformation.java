/*
 * Stand-in for the maker's seal record as the seal server lists it: the key's user and one seal
 * (size in cm, PNG picture; sealData the Base64 SESeal of a GM seal).
 */
package com.almetix.kgcore;

import com.alibaba.fastjson.JSONObject;

public class SealInformation {

    private final String[] user;
    private final JSONObject seal;

    /** user: keySN, userName, unitName. */
    public SealInformation(String[] user, JSONObject seal) {
        this.user = user;
        this.seal = seal;
    }

    public String getKeySN() {
        return user[0];
    }

    public String getImgUserName() {
        return user[1];
    }

    public String getImgUnitName() {
        return user[2];
    }

    public String getSignSN() {
        return seal.getString("signSN");
    }

    public String getImgSignName() {
        return seal.getString("name");
    }

    public String getImgWidth() {
        return seal.getString("widthCm");
    }

    public String getImgHeight() {
        return seal.getString("heightCm");
    }

    public String getImgFileExt() {
        return ".png";
    }

    public byte[] getImgValue() {
        return seal.getBytes("picture");
    }

    public String getSealData() {
        return seal.getString("sealData");
    }
}
