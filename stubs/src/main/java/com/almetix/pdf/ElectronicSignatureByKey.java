/*
 * Stand-in for the maker's completion of a key-signed electronic seal: adds the certificate and
 * the client's signature to the seal that the stamp prepared.
 */
package com.almetix.pdf;

import com.almetix.pdf.executes.KGExecute;

public class ElectronicSignatureByKey {

    public void setKeepData(String keepData) {
        throw new UnsupportedOperationException();
    }

    public void setSig(String certSignMsg, String cert) {
        throw new UnsupportedOperationException();
    }

    public KGExecute getRewriteSig() {
        throw new UnsupportedOperationException();
    }
}
