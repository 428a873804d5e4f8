/*
 * Starts StandInServers on the port taken from Contants.URL, points License at a licence file
 * given relative to the working directory, then serves PdfViewer.execute through one anonymous
 * servlet mounted at /pdfviewer on a Jetty server bound to the loopback address only. The helper
 * servers and the licence path are set before Jetty starts accepting requests. join then keeps the
 * main thread alive until the server stops.
 */
package com.almetix.pdfviewer.example;

import com.almetix.pdfviewer.Contants;
import com.almetix.pdfviewer.License;
import com.almetix.pdfviewer.PdfViewer;
import com.almetix.stubs.StandInServers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The example web application: the stand-in servers, and Jetty on 127.0.0.1:8090 with a servlet
 * that hands every request to PdfViewer.execute. Run from example/, whose docs/ folder holds the
 * documents (setting fileDir).
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        StandInServers.start(new URL(Contants.URL).getPort());
        License.setLicenseFilePath("../stubs/licence/iSignature_Cloud_API.lic");

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                try {
                    PdfViewer.execute(request, response);
                } catch (Exception e) {
                    // Any failure, checked or not, is rewrapped as ServletException so the
                    // container treats it as a request error; the message is copied so it shows at
                    // the top of the trace.
                    throw new ServletException(e.getMessage(), e);
                }
            }
        }), "/pdfviewer");
        Server server = new Server(new InetSocketAddress("127.0.0.1", 8090));
        server.setHandler(context);
        server.start();
        System.out.println("pdfviewer example: http://127.0.0.1:8090/pdfviewer");
        server.join();
    }
}
