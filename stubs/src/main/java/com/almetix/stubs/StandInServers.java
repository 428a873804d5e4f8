/*
 * Stand-in for the servers pdfviewer talks to, in one process on 127.0.0.1: the maker's seal server
 * (/iSignatureServer). Users, keys and seals come from standins.json; keys, certificates, seal
 * pictures and SESeals are made at start. Run: StandInServers [port], 8091 by default.
 */
package com.almetix.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.kgcore.IMsgServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class StandInServers {

    private interface Service {
        byte[] answer(byte[] request) throws Exception;
    }

    private static HttpServer server;
    private static final Map<String, JSONObject> keys = new HashMap<String, JSONObject>();
    private static final Map<String, Signer> signers = new HashMap<String, Signer>();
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
                byte[] png = Signer.picture(seal.getString("name"));
                seal.put("picture", png);
                if ("GM".equals(seal.getString("sealType"))) {
                    seal.put("sealData", Base64.getEncoder().encodeToString(maker.seSeal(3, seal.getString("signSN"),
                            seal.getString("name"), png, seal.getIntValue("widthCm") * 10, seal.getIntValue("heightCm") * 10,
                            signer.cert)));
                }
            }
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

    /** A packet of IMsgServer: OPTION names what to do, ERROR in the answer the failure. */
    private static byte[] sealServer(byte[] request) throws Exception {
        IMsgServer in = new IMsgServer();
        in.MsgVariant(request);
        IMsgServer out = new IMsgServer();
        out.MsgVariant(request); // the answer in the request's charset
        out.MsgTextClear();
        String option = in.GetMsgByName("OPTION");
        String keySN = first(in, "KEYSN", "VIRTUALKEYNUMBER", "USERCODE");
        JSONObject key = keys.get(keySN);
        String error = null;
        if (key == null) {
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
        } else {
            error = "不支持的操作：" + option;
        }
        out.SetMsgByName("ERROR", error);
        return out.MsgVariant();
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
