/*
 * Stand-in for the maker's seal record as the seal server lists it.
 */
package com.almetix.kgcore;

public class SealInformation {

    public String getKeySN() {
        throw new UnsupportedOperationException();
    }

    public String getImgUserName() {
        throw new UnsupportedOperationException();
    }

    public String getImgUnitName() {
        throw new UnsupportedOperationException();
    }

    public String getSignSN() {
        throw new UnsupportedOperationException();
    }

    public String getImgSignName() {
        throw new UnsupportedOperationException();
    }

    public String getImgWidth() {
        throw new UnsupportedOperationException();
    }

    public String getImgHeight() {
        throw new UnsupportedOperationException();
    }

    public String getImgFileExt() {
        throw new UnsupportedOperationException();
    }

    public byte[] getImgValue() {
        throw new UnsupportedOperationException();
    }

    public String getSealData() {
        throw new UnsupportedOperationException();
    }
}
