/*
 * Loads settings from the classpath resource pdfviewer.properties once, when the class is first
 * initialized, and exposes them as static constants and a lookup method. The loader block sits
 * before the constant initializers, so it runs first and every constant reads settings that are
 * already loaded. Without the resource, every lookup returns null.
 */
package com.almetix.pdfviewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Contants {

    private static final Properties properties = new Properties();

    static {
        InputStream in = null;
        try {
            in = Contants.class.getResourceAsStream("/pdfviewer.properties");
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // A read error is printed and swallowed, so the class still initializes with whatever
            // keys were loaded before it.
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * 根据键获取配置参数
     * @param key
     * @return
     */
    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * 获取临时目录;
     * @return
     */
    public static String getTmpDir() {
        String userTmp = getProperty("user.tmp");
        String userDir = System.getProperty("user.dir");
        // The configured directory is used only when it is non-empty and present on disk; for
        // example, user.tmp=/data/tmp with no such folder returns the JVM working directory
        // instead.
        if (userTmp != null && !"".equals(userTmp)) {
            File file = new File(userTmp);
            if (!file.exists()) {
                return userDir;
            } else {
                return userTmp;
            }
        } else {
            return userDir;
        }
    }

    public static final String URL = getProperty("url");

    public static final String APP_CODE = getProperty("appcode");

    public static final String FILE_CLASSNAME = getProperty("fileClassName");

    public static final String CROSS_DOMAIN_URLS = getProperty("cross.domain.urls");

    public static final String USER_TMP = getTmpDir();

    /**
     * Boolean.valueOf gives true only for the text true in any letter case; a missing key or any
     * other text gives false.
     */
    public static final boolean SAVELOG = Boolean.valueOf(getProperty("savelog"));

    public static final boolean VERIFYPWD = Boolean.valueOf(getProperty("verifyPwd"));

    public static final boolean SERVER_SIG_P1 = Boolean.valueOf(getProperty("serverSigP1"));

    /**
     * Resolved during class initialization, so an unknown class name makes initClass throw and the
     * whole class fail to initialize.
     */
    public static final Class<?> MESSAGE_DIGEST_CLASS = initClass(getProperty("messageDigest"));

    public static final String VERIFY_DIGITAL_SIGNATURE = getProperty("verifyDigitalSignature");

    public static final String THRID_PARTY_SIG = getProperty("thridPartySig");

    public static final boolean SOFTVERIFY = Boolean.valueOf(getProperty("softVerify"));

    public static final boolean CHECK_SEAL_STATS = Boolean.valueOf(getProperty("checkSealStats"));

    public static final String STAMP_SYSTEM_URL = getProperty("stampSystemUrl");

    public static final String APPID = getProperty("appid");

    public static final String SALT = getProperty("salt");


    public static Class<?> initClass(String className) {
        if (className == null || className.length() == 0) {
            return null;
        }
        // The class is looked up through the calling thread's context class loader and its static
        // initializers run; a missing class is rethrown unchecked.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className, true, contextClassLoader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return clazz;
    }
}
