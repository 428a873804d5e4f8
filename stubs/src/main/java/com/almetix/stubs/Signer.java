/*
 * Part of the stand-in servers (see StandInServers): an RSA key with its certificate, made at
 * start, as a user's key holds it (PKCS#7 signatures of the seal server) or the seal maker's
 * (SESeals, GB/T 38540 version 4 and GM/T 0031 version 3); and the placeholder seal pictures.
 */
package com.almetix.stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

class Signer {

    private static final long YEAR = 365L * 24 * 3600 * 1000;

    final KeyPair keys;
    final X509Certificate cert;

    /** An RSA key and its self-signed certificate. */
    Signer(String dn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        X500Name name = new X500Name(dn);
        Date from = new Date(System.currentTimeMillis() - YEAR);
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.nanoTime()), from, new Date(from.getTime() + 10 * YEAR), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    /** PKCS#7 SignedData, detached, no signed attributes: the RSA signature is over the text itself. */
    byte[] signedData(byte[] text) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setDirectSignature(true).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        return generator.generate(new CMSProcessableByteArray(text), false).getEncoded();
    }

    static boolean verify(byte[] text, byte[] signedData, X509Certificate cert) throws Exception {
        CMSSignedData data = new CMSSignedData(new CMSProcessableByteArray(text), signedData);
        SignerInformation signer = (SignerInformation) data.getSignerInfos().getSigners().iterator().next();
        return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
    }

    /** A red ring with the text (the seal id: a machine may lack CJK fonts), as PNG. */
    static byte[] picture(String text) throws Exception {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(8));
        g.drawOval(6, 6, 188, 188);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(text, (200 - g.getFontMetrics().stringWidth(text)) / 2, 110);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An SESeal around the PNG picture (size in mm) for the holder's certificate: version 4 as
     * GB/T 38540 (GeneralizedTime, certListType), below 4 as GM/T 0031 (UTCTime, signInfo).
     */
    byte[] seSeal(int version, String esID, String name, byte[] png, int width, int height, X509Certificate holder)
            throws Exception {
        boolean gb = version == 4;
        ASN1EncodableVector property = new ASN1EncodableVector();
        property.add(new ASN1Integer(1));
        property.add(new DERUTF8String(name));
        if (gb) {
            property.add(new ASN1Integer(1));
        }
        property.add(new DERSequence(new DEROctetString(holder.getEncoded())));
        long now = System.currentTimeMillis();
        for (long time : new long[] {now, now, now + 5 * YEAR}) {
            property.add(gb ? new DERGeneralizedTime(new Date(time)) : new DERUTCTime(new Date(time)));
        }
        DERSequence info = new DERSequence(new ASN1Encodable[] {
            new DERSequence(new ASN1Encodable[] {new DERIA5String("ES"), new ASN1Integer(version), new DERIA5String("stub")}),
            new DERIA5String(esID), new DERSequence(property),
            new DERSequence(new ASN1Encodable[] {new DERIA5String("png"), new DEROctetString(png),
                new ASN1Integer(width), new ASN1Integer(height)})});
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(info.getEncoded());
        ASN1Encodable[] signInfo = {new DEROctetString(cert.getEncoded()), PKCSObjectIdentifiers.sha256WithRSAEncryption,
            new DERBitString(signature.sign())};
        return (gb ? new DERSequence(new ASN1Encodable[] {info, signInfo[0], signInfo[1], signInfo[2]})
                : new DERSequence(new ASN1Encodable[] {info, new DERSequence(signInfo)})).getEncoded();
    }
}
