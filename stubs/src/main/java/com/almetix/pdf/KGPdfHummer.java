/*
 * Stand-in for the maker's PDF handle: a PdfReader on a document and, when asked for, a
 * PdfStamper (plain or for signing) that writes the changed document to an output stream.
 */
package com.almetix.pdf;

import com.almetix.pdf.executes.KGExecute;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.output.NullOutputStream;

public class KGPdfHummer {

    private final PdfReader reader;

    private final OutputStream out;

    private final boolean append;

    private PdfStamper stamper;

    private boolean closed;

    private final List<KGExecute> executes = new ArrayList<KGExecute>();

    private KGPdfHummer(PdfReader reader, OutputStream out, boolean append) {
        // objects read keep their indirect references (getIndRef), which the handlers use
        reader.setAppendable(true);
        this.reader = reader;
        this.out = out;
        this.append = append;
    }

    /** Opens a file; a partial reader reads objects from the file as they are needed. */
    public static KGPdfHummer createInstance(String fileName, byte[] password, boolean partial, OutputStream out, boolean append) throws IOException, DocumentException {
        return new KGPdfHummer(open(fileName, password, partial), out, append);
    }

    public static KGPdfHummer createInstance(InputStream in, byte[] password, OutputStream out, boolean append) throws IOException, DocumentException {
        return new KGPdfHummer(new PdfReader(in, password), out, append);
    }

    public static KGPdfHummer createInstance(String fileName, byte[] password, boolean partial) throws IOException, DocumentException {
        return createInstance(fileName, password, partial, null, false);
    }

    public static KGPdfHummer createInstance(InputStream in, byte[] password) throws IOException, DocumentException {
        return createInstance(in, password, null, false);
    }

    /** A hummer whose stamper adds a signature field, with tmpDir for the stamper's temporary file. */
    public static KGPdfHummer createSignature(String fileName, byte[] password, boolean partial, OutputStream out, File tmpDir, boolean append) throws IOException, DocumentException {
        KGPdfHummer hummer = createInstance(fileName, password, partial, out, append);
        hummer.stamper = PdfStamper.createSignature(hummer.reader, out, '\0', tmpDir, append);
        return hummer;
    }

    public static KGPdfHummer createSignature(InputStream in, byte[] password, OutputStream out, File tmpDir, boolean append) throws IOException, DocumentException {
        KGPdfHummer hummer = createInstance(in, password, out, append);
        hummer.stamper = PdfStamper.createSignature(hummer.reader, out, '\0', tmpDir, append);
        return hummer;
    }

    private static PdfReader open(String fileName, byte[] password, boolean partial) throws IOException {
        if (partial) {
            return new PdfReader(fileName, password, true);
        }
        return new PdfReader(fileName, password);
    }

    public PdfReader getPdfReader() {
        return reader;
    }

    /** The stamper; a hummer opened only to read gets one that writes nowhere. */
    public PdfStamper getPdfStamper() throws IOException, DocumentException {
        if (stamper == null) {
            stamper = new PdfStamper(reader, out == null ? NullOutputStream.INSTANCE : out, '\0', append);
        }
        return stamper;
    }

    public void addExecute(KGExecute execute) {
        executes.add(execute);
    }

    /** Runs the executes in order, then closes the stamper so the output is whole. */
    public void doExecute() throws Exception {
        for (KGExecute execute : executes) {
            execute.execute(this);
        }
        getPdfStamper().close();
    }

    public void close() {
        if (!closed) {
            closed = true;
            reader.close();
        }
    }
}
