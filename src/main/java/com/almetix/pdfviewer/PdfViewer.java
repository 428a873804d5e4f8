/*
 * Acts as one JSON entry point that hands each request to a handler chosen by its action name,
 * from one table by default or from mapOfd when the docType parameter is "1". The static
 * initializer registers the BouncyCastle provider, fills both tables and obtains pdfviewerCache
 * from an Ehcache configuration resource. Stamping and deleting seals claim a per-document cache
 * entry as a lock, so a second such request on the same document gets a busy reply until the entry
 * is removed. Handlers receive the parsed JSON body, or null when the request is not JSON.
 */
package com.almetix.pdfviewer;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdfviewer.action.CheckLastoneAction;
import com.almetix.pdfviewer.action.DeleteSealAction;
import com.almetix.pdfviewer.action.DownloadAction;
import com.almetix.pdfviewer.action.GetAnnotsListAction;
import com.almetix.pdfviewer.action.GetSealsAction;
import com.almetix.pdfviewer.action.GetUserAction;
import com.almetix.pdfviewer.action.HandleCilentSealAction;
import com.almetix.pdfviewer.action.ImageToTransparenceAction;
import com.almetix.pdfviewer.action.ImportAnnotsAction;
import com.almetix.pdfviewer.action.ReWriteSigDataAction;
import com.almetix.pdfviewer.action.StampSealAction;
import com.almetix.pdfviewer.action.VerifySealAction;
import com.almetix.pdfviewer.action.VerifySealOnLoadAction;
import com.almetix.pdfviewer.action.ofd.CheckLastoneOfdAction;
import com.almetix.pdfviewer.action.ofd.DeleteSealOfdAction;
import com.almetix.pdfviewer.action.ofd.DownloadOfdAction;
import com.almetix.pdfviewer.action.ofd.HandleClientSealOfdAction;
import com.almetix.pdfviewer.action.ofd.ReWriteSigDataOfdAction;
import com.almetix.pdfviewer.action.ofd.StampSealOfdAction;
import com.almetix.pdfviewer.action.ofd.VerifySealOfdAction;

import java.io.InputStream;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.IOUtils;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class PdfViewer {
    private static final String CHARSET = "UTF-8";

    /**
     * Default handlers keyed by action name; put() adds to this table only.
     */
    private static final Map<String, PdfActionInter> map = new HashMap<String, PdfActionInter>();

    /**
     * Shares the GetSealsAction type with map but lacks verifySealOnLoad, getAnnotsList,
     * imageToTransparence, improtAnnots and getUser, so those actions throw when docType is "1".
     */
    private static final Map<String, PdfActionInter> mapOfd = new HashMap<String, PdfActionInter>();

    private static final Cache cache;

    static {
        // 注册BouncyCastle安全提供者
        Security.addProvider(new BouncyCastleProvider());
        map.put("download", new DownloadAction());
        map.put("getSeals", new GetSealsAction());
        map.put("stampSeal", new StampSealAction());
        map.put("verifySealOnLoad", new VerifySealOnLoadAction());
        map.put("verifySeal", new VerifySealAction());
        map.put("deleteSeal", new DeleteSealAction());
        map.put("handleCilentSeal", new HandleCilentSealAction());
        map.put("reWriteSigData", new ReWriteSigDataAction());
        map.put("checkLastone", new CheckLastoneAction());
        map.put("getAnnotsList", new GetAnnotsListAction());
        map.put("imageToTransparence", new ImageToTransparenceAction());
        // The key is spelled improtAnnots, so clients must send exactly that action text.
        map.put("improtAnnots", new ImportAnnotsAction());
        map.put("getUser", new GetUserAction());

        mapOfd.put("download", new DownloadOfdAction());
        mapOfd.put("getSeals", new GetSealsAction());
        mapOfd.put("stampSeal", new StampSealOfdAction());
        mapOfd.put("handleCilentSeal", new HandleClientSealOfdAction());
        mapOfd.put("reWriteSigData", new ReWriteSigDataOfdAction());
        mapOfd.put("verifySeal", new VerifySealOfdAction());
        mapOfd.put("deleteSeal", new DeleteSealOfdAction());
        mapOfd.put("checkLastone", new CheckLastoneOfdAction());

        InputStream in = null;
        try {
            in = PdfViewer.class.getResourceAsStream("/ehcache-pdfviewer.xml");
            // getCache returns null if pdfviewerCache is not defined in this configuration, and
            // every later lock call would then fail.
            CacheManager cacheManager = CacheManager.create(in);
            cache = cacheManager.getCache("pdfviewerCache");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 执行方法
     * @param request
     * @param response
     * @throws Exception
     */
    public static void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Encoding is set before any parameter or body is read, so form fields and the JSON text
        // decode as UTF-8.
        request.setCharacterEncoding(CHARSET);
        response.setCharacterEncoding(CHARSET);
        response.setContentType("application/json;charset=" + CHARSET);

        String contentType = request.getContentType();
        JSONObject reqJsonObj = null;
        String action = null;

        // The media type is matched without its parameters, so "application/json;charset=UTF-8" is
        // read as JSON too.
        if (contentType != null && "application/json".equalsIgnoreCase(contentType.split(";")[0].trim())) {
            // The body stream is consumed here, so handlers get its content only through jsonObj.
            String content = new String(IOUtils.toByteArray(request.getInputStream()), CHARSET);
            reqJsonObj = JSONObject.parseObject(content);
            action = reqJsonObj.getString("action");
        } else {
            action = request.getParameter("action");
        }

        String documentId = null;
        String certOrigin = null;
        // docType always comes from query or form parameters, even when the action comes from a
        // JSON body.
        String docType = request.getParameter("docType");
        boolean isKeySign = false;
        if (reqJsonObj != null) {
            documentId = reqJsonObj.getString("documentId");
            certOrigin = reqJsonObj.getString("certOrigin");
            // A key-signed stampSeal keeps its lock after success; it is freed on an exception, or
            // by a later reWriteSigData request, whose finally step removes the same documentId.
            isKeySign = "stampSeal".equals(action) && "1".equals(certOrigin);
        }
        // 盖章和删章时同一时间同一文件只能一个人操作
        if ("stampSeal".equals(action) || "deleteSeal".equals(action)) {
            String cs = getCacheValue(documentId);
            // Checks for an entry, then claims it under the key's write lock; a false from
            // setCache covers a claim made between the two steps. Example: two stampSeal requests
            // for document 42, where the first stores the entry and the second sees it and gets
            // status false.
            if (cs != null || !setCache(documentId, "documentId")) {
                // 当前文档其他人正在操作，请您稍后再操作！
                JSONObject retObj = new JSONObject();
                retObj.put("status", false);
                retObj.put("message", "当前文档其他人正在操作，请您稍后再操作！");
                response.getWriter().print(retObj.toJSONString());
                // Returning before the try block keeps this request's finally step from removing
                // the other request's entry.
                return;
            }
        }

        try {
            PdfActionInter pdfAction = null;
            if ("1".equals(docType)) {
                pdfAction = mapOfd.get(action);
            } else {
                pdfAction = map.get(action);
            }
            if (pdfAction == null) {
                // An action missing from the chosen table throws, and the lock taken for stampSeal
                // or deleteSeal is still released by the catch or finally step.
                throw new IllegalArgumentException("aciton not exist：" + action);
            } else {
                pdfAction.execute(request, response, action, reqJsonObj);
            }
        } catch (Exception e) {
            if (isKeySign) {
                removeCache(documentId);
            }
            throw e;
        } finally {
            // reWriteSigData never takes the lock but removes it here, ending a lock left by an
            // earlier key-signed stampSeal on the same documentId.
            if ("stampSeal".equals(action)
                    || "deleteSeal".equals(action)
                    || "reWriteSigData".equals(action)) {
                if (!isKeySign) {
                    removeCache(documentId);
                }
            }
        }
    }

    /**
     * 放入缓存
     * @param key
     * @param value
     * @return
     */
    public static boolean setCache(String key, String value) {
        // The check and the put happen under the key's write lock, so only one caller can create
        // the entry; the lock is released on both branches.
        cache.acquireWriteLockOnKey(key);
        Element element = null;
        if (cache.get(key) == null) {
            try {
                element = new Element(key, value);
                cache.put(element);
            } finally {
                cache.releaseWriteLockOnKey(key);
            }
        } else {
            cache.releaseWriteLockOnKey(key);
            return false;
        }
        return true;
    }

    /**
     * 从缓存中获取值
     * @param key
     * @return
     */
    public static String getCacheValue(String key) {
        Element element = cache.get(key);
        if (element == null) {
            return null;
        } else {
            // PdfViewer stores the literal documentId text, so its callers only test the result
            // for null.
            return element.getObjectValue().toString();
        }
    }

    /**
     * 删除缓存
     * @param key
     */
    public static void removeCache(String key) {
        // Removes the entry without taking the key lock, so an entry created by any request is
        // dropped, not only the caller's.
        cache.remove(key);
    }

    /**
     * 添加action
     * @param key
     * @param obj
     */
    public static void put(String key, PdfActionInter obj){
        // Adds or replaces a handler in the default table only; a key such as download replaces
        // the built-in handler, and mapOfd cannot be changed here.
        map.put(key, obj);
    }


}
