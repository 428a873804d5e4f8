/*
 * Stand-in for the maker's unit of work on an opened PDF: KGPdfHummer.doExecute runs each one.
 */
package com.almetix.pdf.executes;

import com.almetix.pdf.KGPdfHummer;

public interface KGExecute {

    void execute(KGPdfHummer hummer) throws Exception;
}
