/*
 * Stand-in for the maker's names of the PDF electronic seal entries.
 */
package com.almetix.pdf;

import com.itextpdf.text.pdf.PdfName;

public class KGElectronicSealName {

    /** /Subtype of a seal annotation */
    public static final PdfName SEAL = new PdfName("KGElectronicSeal");

    /** /Info: version of the seal format */
    public static final PdfName PROVERSION = new PdfName("ProVersion");

    /** /Info: digest over the document hash, the seal's texts and its place */
    public static final PdfName NEWHASH = new PdfName("NewHash");

    /** /Info: present when the digest covers the seal's page too */
    public static final PdfName KGFLAGS = new PdfName("KGFlags");

    /** catalog: number of seals */
    public static final PdfName SEALNUM = new PdfName("KGSealNum");

    /** riding seal: page and annotation references of its pieces */
    public static final PdfName CHILDLIST = new PdfName("KGChildList");

    /** catalog: number of riding seal pieces */
    public static final PdfName STRADDLE = new PdfName("KGStraddle");
}
