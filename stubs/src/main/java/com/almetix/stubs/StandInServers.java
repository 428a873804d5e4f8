/*
 * Stand-in for the servers pdfviewer talks to, in one process on 127.0.0.1: the maker's seal server
 * (/iSignatureServer), the stamp system that hands out GB/T 38540 seals (/stampSystem) and the
 * OFD to PDF conversion server (/docs/convert2pdf, blank pages of the OFD's page sizes). Users,
 * keys and seals come from standins.json; keys, certificates, seal pictures and SESeals are made at
 * start. Run: StandInServers [port], 8091 by default.
 */
package com.almetix.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.kgcore.IMsgServer;
import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.util.encoders.Hex;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class StandInServers {

    private interface Service {
        byte[] answer(byte[] request) throws Exception;
    }

    private static HttpServer server;
    private static final Map<String, JSONObject> keys = new HashMap<String, JSONObject>();
    private static final Map<String, Signer> signers = new HashMap<String, Signer>();
    private static final Map<String, JSONObject> stampSeals = new HashMap<String, JSONObject>();
    private static JSONObject stampSystem;
    private static Signer maker;

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
    }

    /** Starts the servers on the port; a second call in the same JVM does nothing. */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            load();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            context("/iSignatureServer", StandInServers::sealServer);
            context("/stampSystem", StandInServers::stampSystem);
            context("/docs/convert2pdf", StandInServers::convert);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers: " + e.getMessage(), e);
        }
    }

    private static void load() throws Exception {
        JSONObject data = JSONObject.parseObject(IOUtils.toString(StandInServers.class.getResourceAsStream("standins.json"),
                StandardCharsets.UTF_8));
        maker = new Signer("CN=Seal Maker,O=Stand-in");
        JSONArray keyList = data.getJSONArray("keys");
        for (int i = 0; i < keyList.size(); i++) {
            JSONObject key = keyList.getJSONObject(i);
            String keySN = key.getString("keySN");
            Signer signer = new Signer("CN=" + key.getString("userName") + ",O=" + key.getString("unitName"));
            keys.put(keySN, key);
            signers.put(keySN, signer);
            JSONArray seals = key.getJSONArray("seals");
            for (int j = 0; j < seals.size(); j++) {
                JSONObject seal = seals.getJSONObject(j);
                byte[] png = Signer.picture(seal.getString("signSN"));
                seal.put("picture", png);
                if ("GM".equals(seal.getString("sealType"))) {
                    seal.put("sealData", Base64.getEncoder().encodeToString(maker.seSeal(3, seal.getString("signSN"),
                            seal.getString("name"), png, seal.getIntValue("widthCm") * 10, seal.getIntValue("heightCm") * 10,
                            signer.cert)));
                }
            }
        }
        stampSystem = data.getJSONObject("stampSystem");
        JSONArray seals = stampSystem.getJSONArray("seals");
        for (int i = 0; i < seals.size(); i++) {
            JSONObject seal = seals.getJSONObject(i);
            String esid = seal.getString("esid");
            seal.put("sealData", Base64.getEncoder().encodeToString(maker.seSeal(4, esid, seal.getString("name"),
                    Signer.picture(esid), seal.getIntValue("widthMm"), seal.getIntValue("heightMm"),
                    signers.get(seal.getString("keySn")).cert)));
            stampSeals.put(esid, seal);
        }
    }

    private static void context(String path, Service service) {
        server.createContext(path, (HttpExchange exchange) -> {
            byte[] answer;
            int status = 200;
            try {
                answer = service.answer(IOUtils.toByteArray(exchange.getRequestBody()));
            } catch (Exception e) {
                status = 500;
                answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    /**
     * A packet of IMsgServer: OPTION names what to do, ERROR in the answer the failure. Or JSON
     * {"option":"checkSealStats","data":<Base64 SES_Signature>}.
     */
    private static byte[] sealServer(byte[] request) throws Exception {
        if (request.length > 0 && request[0] == '{') {
            return checkSealStats(JSONObject.parseObject(new String(request, StandardCharsets.UTF_8)).getString("data"));
        }
        IMsgServer in = new IMsgServer();
        in.MsgVariant(request);
        IMsgServer out = new IMsgServer();
        out.MsgVariant(request); // the answer in the request's charset
        out.MsgTextClear();
        String option = in.GetMsgByName("OPTION");
        String keySN = first(in, "KEYSN", "VIRTUALKEYNUMBER", "USERCODE");
        JSONObject key = keys.get(keySN);
        String error = null;
        if ("VERIFYSIGNATURE".equals(option)) {
            try {
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(decode(in, "CERTCONTEXT")));
                if (!Signer.verify(decode(in, "CERTTEXT"), decode(in, "SIGNEDDATA"), cert)) {
                    error = "签名验证失败！";
                }
            } catch (Exception e) {
                error = "签名验证失败：" + e.getMessage();
            }
        } else if (key == null) {
            error = "证书序列号不存在：" + keySN;
        } else if ("COMPAREPASSWORD".equals(option)) {
            if (!key.getString("password").equals(in.GetMsgByName("PASSWORD"))) {
                error = "密码错误！";
            }
        } else if ("GETNETFILESIGNATURES".equals(option) || "GETGMSIGNATURES".equals(option)) {
            String type = "GETNETFILESIGNATURES".equals(option) ? "PT" : "GM";
            String name = in.GetMsgByName("SIGNATURENAME");
            JSONArray seals = new JSONArray();
            for (Object seal : key.getJSONArray("seals")) {
                JSONObject s = (JSONObject) seal;
                if (type.equals(s.getString("sealType")) && (name == null || name.equals(s.getString("name")))) {
                    seals.add(s);
                }
            }
            out.SetMsgByName("USERINFO", keySN + "," + key.getString("userName") + "," + key.getString("unitName"));
            out.SetMsgByName("SEALS", seals.toJSONString());
        } else if ("SIGNDATA".equals(option)) {
            Signer signer = signers.get(keySN);
            out.SetMsgByName("SIGNEDDATA", Base64.getEncoder().encodeToString(signer.signedData(decode(in, "CERTTEXT"))));
            out.SetMsgByName("CERTCONTEXT", Base64.getEncoder().encodeToString(signer.cert.getEncoded()));
        } else {
            error = "不支持的操作：" + option;
        }
        out.SetMsgByName("ERROR", error);
        return out.MsgVariant();
    }

    /** {code "0"} when the signature's seal is a valid seal of the stamp system, else {code "1", message}. */
    private static byte[] checkSealStats(String signature) {
        JSONObject out = new JSONObject();
        String message;
        try {
            ASN1Sequence toSign = (ASN1Sequence) ASN1Sequence.getInstance(Base64.getMimeDecoder().decode(signature)).getObjectAt(0);
            ASN1Sequence sealInfo = (ASN1Sequence) ((ASN1Sequence) toSign.getObjectAt(1)).getObjectAt(0);
            String esid = ((ASN1String) sealInfo.getObjectAt(1)).getString();
            JSONObject seal = stampSeals.get(esid);
            message = seal == null ? "印章不存在：" + esid : seal.getBooleanValue("valid") ? null : "印章已作废：" + esid;
        } catch (RuntimeException e) {
            message = "签章数据格式错误：" + e.getMessage();
        }
        out.put("code", message == null ? "0" : "1");
        out.put("message", message);
        return out.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** {appid, esid, sign: MD5 hex of appid + esid + salt} -> {code "0", data} or {code, message}. */
    private static byte[] stampSystem(byte[] request) throws Exception {
        JSONObject in = JSONObject.parseObject(new String(request, StandardCharsets.UTF_8));
        String appid = in.getString("appid");
        String esid = in.getString("esid");
        String sign = Hex.toHexString(MessageDigest.getInstance("MD5")
                .digest((appid + esid + stampSystem.getString("salt")).getBytes(StandardCharsets.UTF_8)));
        JSONObject seal = stampSeals.get(esid);
        JSONObject out = new JSONObject();
        if (!stampSystem.getString("appid").equals(appid) || !sign.equalsIgnoreCase(in.getString("sign"))) {
            out.put("code", "1");
            out.put("message", "签名验证失败！");
        } else if (seal == null) {
            out.put("code", "2");
            out.put("message", "印章不存在：" + esid);
        } else {
            JSONObject data = new JSONObject();
            data.put("sealData", seal.get("sealData"));
            data.put("keySn", seal.get("keySn"));
            data.put("orgName", seal.get("orgName"));
            out.put("code", "0");
            out.put("data", data);
        }
        return out.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    /** A PDF with a blank page for each OFD page, sized from its PhysicalBox or the document's. */
    private static byte[] convert(byte[] ofd) throws Exception {
        File file = File.createTempFile("standin", ".ofd");
        Files.write(file.toPath(), ofd);
        try (ZipFile zip = new ZipFile(file)) {
            String docRoot = path("", xml(zip, "OFD.xml").element("DocBody").elementText("DocRoot"));
            String dir = docRoot.substring(0, docRoot.lastIndexOf('/') + 1);
            Element document = xml(zip, docRoot);
            Rectangle box = box(document.element("CommonData").element("PageArea"), null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Document pdf = new Document();
            PdfWriter writer = PdfWriter.getInstance(pdf, out);
            for (Element page : document.element("Pages").elements("Page")) {
                pdf.setPageSize(box(xml(zip, path(dir, page.attributeValue("BaseLoc"))).element("Area"), box));
                if (pdf.isOpen()) {
                    pdf.newPage();
                } else {
                    pdf.open();
                }
                writer.setPageEmpty(false);
            }
            pdf.close();
            return out.toByteArray();
        } finally {
            file.delete();
        }
    }

    private static String path(String dir, String loc) {
        return loc.startsWith("/") ? loc.substring(1) : dir + loc;
    }

    private static Element xml(ZipFile zip, String name) throws Exception {
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return new SAXReader().read(in).getRootElement();
        }
    }

    /** The area's PhysicalBox "x y w h" in mm, as points; without one, the default. */
    private static Rectangle box(Element area, Rectangle defaultBox) {
        String box = area == null ? null : area.elementTextTrim("PhysicalBox");
        if (box == null) {
            return defaultBox;
        }
        String[] v = box.split("\\s+");
        return new Rectangle(Float.parseFloat(v[2]) * 72 / 25.4f, Float.parseFloat(v[3]) * 72 / 25.4f);
    }

    private static byte[] decode(IMsgServer packet, String name) {
        return Base64.getMimeDecoder().decode(packet.GetMsgByName(name));
    }

    private static String first(IMsgServer packet, String... names) {
        for (String name : names) {
            if (packet.GetMsgByName(name) != null) {
                return packet.GetMsgByName(name);
            }
        }
        return null;
    }
}
