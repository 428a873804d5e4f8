/*
 * Makes throwaway client keys and certificates for tests: SM2 or RSA key pairs, self-signed
 * certificates whose signature algorithm follows the key type, and raw SM2 signatures. Every call
 * goes through the BouncyCastle provider that the static block registers.
 */
package com.almetix.pdfviewer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The client's keys in tests: SM2 and RSA keys with self-signed certificates, and their
 * signatures, made with BouncyCastle (test scope only).
 */
public class TestKeys {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    public static final long DAY = 24L * 3600 * 1000;

    static {
        // Registers the "BC" provider before any method runs; without it each getInstance(...,
        // "BC") throws NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static KeyPair sm2() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        // The SM2 curve by its BouncyCastle name; the key's algorithm still reports "EC".
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate valid from notBefore for the given days. */
    public static X509Certificate certificate(KeyPair keys, String cn, Date notBefore, int days) throws Exception {
        X500Name name = new X500Name("CN=" + cn + ",O=Test");
        // Only RSA keys get SHA256withRSA; SM2 keys, which report "EC", get SM3withSM2.
        String algorithm = "RSA".equals(keys.getPublic().getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2";
        // days is promoted to long in days * DAY, so 365 gives 31,536,000,000 ms without int
        // overflow. The serial comes from System.nanoTime.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                notBefore, new Date(notBefore.getTime() + days * DAY), name, keys.getPublic());
        return new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).setProvider("BC").build(keys.getPrivate())));
    }

    public static X509Certificate certificate(KeyPair keys, String cn) throws Exception {
        // Valid from one day before now for 365 days, so the current time falls inside the
        // validity period even with a small clock difference.
        return certificate(keys, cn, new Date(System.currentTimeMillis() - DAY), 365);
    }

    /** SM2 with SM3 and the default user ID; the DER signature. */
    public static byte[] signSm2(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SM3withSM2", "BC");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }
}
