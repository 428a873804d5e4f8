/*
 * Stand-in for the maker's seal server packet: named values, sent and read as lines
 * NAME=<Base64 of the value in the packet's charset>; ERROR carries the server's error.
 */
package com.almetix.kgcore;

public class IMsgServer {

    public void setCharset(String charset) {
        throw new UnsupportedOperationException();
    }

    public void SetMsgByName(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public String GetMsgByName(String name) {
        throw new UnsupportedOperationException();
    }

    public String getError() {
        throw new UnsupportedOperationException();
    }

    public byte[] MsgVariant() {
        throw new UnsupportedOperationException();
    }

    public void MsgVariant(byte[] data) {
        throw new UnsupportedOperationException();
    }

    public void MsgTextClear() {
        throw new UnsupportedOperationException();
    }

    public String DecodeBase64(String text) {
        throw new UnsupportedOperationException();
    }
}
