/*
 * Stand-in for the maker's import of stamp annotations into a PDF.
 */
package com.almetix.pdf.executes.postil;

import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.executes.KGExecute;

import java.util.List;

public class PdfPostil implements KGExecute {

    public void setPostilArray(List<String> postilArray) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(KGPdfHummer hummer) throws Exception {
        throw new UnsupportedOperationException();
    }
}
