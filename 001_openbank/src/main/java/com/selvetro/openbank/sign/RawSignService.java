/*
 * Signs and verifies text with SHA-256 RSA signatures through the default JCA providers. The
 * constructor loads this side's private key and certificate public key from a PKCS12 keystore, and
 * a second public key from a separate X.509 certificate; every later call reads these fields.
 * signData returns a Base64 signature of the UTF-8 text, verifyRequestData checks against the
 * keystore's own public key, and verifyResponseData checks against the separate certificate's key.
 */
package com.selvetro.openbank.sign;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;

public class RawSignService implements SignService {

    private static String CHARSET_ENCODING = "UTF-8";
    /**
     * Signature.getInstance matches algorithm names without regard to case, so this spelling
     * resolves to the standard SHA256withRSA.
     */
    private static String ALGORITHM = "SHA256withRsa";

    /**
     * Signing key from the first keystore alias; null when getKey finds no key under that alias.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * Public key of the certificate at abcPubCertPath, used only by verifyResponseData.
     */
    private PublicKey abcPublicKey;

    public RawSignService(String myPFXPath, String myPFXPwd, String abcPubCertPath) throws Exception {
        try {
            //1、key证书verify公钥（此密钥证书需要为p12格式）
            //1-1、从密钥文件中获得别名
            String privateKeyAlias = "";
            KeyStore keyStore = KeyStore.getInstance("PKCS12");//这里指定密钥格式为PKCS12,用来从p12文件获取私钥
            FileInputStream fileInputStream = new FileInputStream(myPFXPath);
            char[] nPassword = null;
            // A null or empty password is passed as null to both load and getKey.
            if ((myPFXPwd == null) || myPFXPwd.isEmpty()) {
                nPassword = null;
            } else {
                nPassword = myPFXPwd.toCharArray();
            }
            keyStore.load(fileInputStream, nPassword);
            fileInputStream.close();
            Enumeration enumeration = keyStore.aliases();
            // Only the first alias is taken; with no aliases the alias stays empty, getKey returns
            // null and signData reports the missing key.
            if (enumeration.hasMoreElements())
                privateKeyAlias = (String) enumeration.nextElement();

            // 1-2、获取私钥
            this.privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, nPassword);
            // 1-3、获取公钥
            X509Certificate certificate = null;
            String keyAlias = "";
            enumeration = keyStore.aliases();

            // Keeps the certificate of the last key entry, so with several key entries the public
            // key may come from a different entry than the private key. With no key entry,
            // certificate stays null and the next line throws into the catch.
            while (enumeration.hasMoreElements()) {
                keyAlias = (String) enumeration.nextElement();
                if (keyStore.isKeyEntry(keyAlias)) {
                    certificate = (X509Certificate) keyStore.getCertificate(keyAlias);
                }
            }
            this.publicKey = certificate.getPublicKey();

            //农行公钥证书
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");// 读取证书
            FileInputStream certInputStream = new FileInputStream(abcPubCertPath);
            X509Certificate cert = (X509Certificate) certificatefactory.generateCertificate(certInputStream);
            certInputStream.close();
            this.abcPublicKey = cert.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            // The original exception is only printed; the rethrown one keeps just its message.
            throw new Exception("证书读取异常,异常信息:" + e.getMessage());
        }
    }

    public String signData(String plainTxt) throws Exception {

        if ((plainTxt == null) || plainTxt.isEmpty()) {
            throw new Exception("签名明文不能为空.");
        }
        if (this.privateKey == null) {
            throw new Exception("密钥证书读取失败.");
        }
        try {
            byte[] plainTxtBytes = plainTxt.getBytes(CHARSET_ENCODING);
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(privateKey);
            signature.update(plainTxtBytes);
            byte[] result = signature.sign();
            // Encodes the raw signature bytes as Base64, the form both verify methods decode.
            return Base64.encodeBase64String(result);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("签名异常,异常信息:" + e.getMessage());
        }
    }

    public boolean verifyRequestData(String plainTxt, String signedTxt) throws Exception {
        if ((plainTxt == null) || plainTxt.isEmpty()) {
            throw new Exception("签名明文不能为空.");
        }
        if ((signedTxt == null) || signedTxt.isEmpty()) {
            throw new Exception("签名不能为空.");
        }
        if (this.publicKey == null) {
            throw new Exception("公钥证书读取失败.");
        }
        try {
            Signature sign = Signature.getInstance(ALGORITHM);
            sign.initVerify(publicKey);
            sign.update(plainTxt.getBytes(CHARSET_ENCODING));
            // A signature that does not match gives false; a key, provider or badly encoded
            // signature problem throws instead and is rewrapped below.
            return sign.verify(Base64.decodeBase64(signedTxt));
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("请求报文验签异常,异常信息:" + e.getMessage());
        }
    }

    public boolean verifyResponseData(String plainTxt, String signedTxt) throws Exception {
        if ((plainTxt == null) || plainTxt.isEmpty()) {
            throw new Exception("签名明文不能为空.");
        }
        if ((signedTxt == null) || signedTxt.isEmpty()) {
            throw new Exception("签名不能为空.");
        }
        if (this.abcPublicKey == null) {
            throw new Exception("农行公钥证书读取失败.");
        }
        try {
            Signature sign = Signature.getInstance(ALGORITHM);
            // Same check as verifyRequestData but against the certificate loaded from
            // abcPubCertPath.
            sign.initVerify(abcPublicKey);
            sign.update(plainTxt.getBytes(CHARSET_ENCODING));
            return sign.verify(Base64.decodeBase64(signedTxt));
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("响应报文验签异常,异常信息:" + e.getMessage());
        }
    }
}
