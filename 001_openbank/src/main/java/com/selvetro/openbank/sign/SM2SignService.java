/*
 * Signs and verifies text with SM3withSM2 signatures through the Bouncy Castle provider, which the
 * static block registers before any "BC" lookup. The constructor reads this side's private key and
 * certificate public key from a PKCS12 keystore and the other side's public key from a separate
 * X.509 certificate, all cast to Bouncy Castle EC key types. signData returns a Base64 signature
 * of the UTF-8 text; verifyRequestData checks against the keystore's own public key and
 * verifyResponseData against the separate certificate's key.
 */
package com.selvetro.openbank.sign;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2SignService implements SignService {

    private static String CHARSET_ENCODING = "UTF-8";
    private static String ALGORITHM = "SM3withSM2";

    private BCECPublicKey publicKey;
    private BCECPrivateKey privateKey;
    private BCECPublicKey abcPublicKey;

    static {
        // Must run before the getInstance calls that name "BC", which otherwise fail with
        // NoSuchProviderException; adding an already registered provider again changes nothing.
        Security.addProvider(new BouncyCastleProvider());
    }

    public SM2SignService(String myPFXPath, String myPFXPwd, String abcPubCertPath) throws Exception {
        try {
            //1、key证书verify公钥（此密钥证书需要为p12格式）
            //1-1、从密钥文件中获得别名
            String privateKeyAlias = "";
            // The keystore and the certificate factory both come from Bouncy Castle so the keys
            // come back as BC objects for the casts below; a key of another type fails its cast
            // and surfaces as a read error.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");//这里指定密钥格式为PKCS12,用来从p12文件获取私钥
            FileInputStream fileInputStream = new FileInputStream(myPFXPath);
            char[] nPassword = null;
            if ((myPFXPwd == null) || myPFXPwd.isEmpty()) {
                nPassword = null;
            } else {
                nPassword = myPFXPwd.toCharArray();
            }
            keyStore.load(fileInputStream, nPassword);
            fileInputStream.close();
            Enumeration enumeration = keyStore.aliases();
            // The first alias supplies the private key; with no aliases the alias stays empty and
            // getKey yields null.
            if (enumeration.hasMoreElements())
                privateKeyAlias = (String) enumeration.nextElement();

            // 1-2、获取私钥
            this.privateKey = (BCECPrivateKey) keyStore.getKey(privateKeyAlias, nPassword);
            // 1-3、获取公钥
            X509Certificate certificate = null;
            String keyAlias = "";
            enumeration = keyStore.aliases();

            // Uses the certificate of the last key entry, so with several entries it may not pair
            // with the private key. With none, certificate stays null and the next line throws
            // into the catch.
            while (enumeration.hasMoreElements()) {
                keyAlias = (String) enumeration.nextElement();
                if (keyStore.isKeyEntry(keyAlias)) {
                    certificate = (X509Certificate) keyStore.getCertificate(keyAlias);
                }
            }
            this.publicKey = (BCECPublicKey) certificate.getPublicKey();

            //农行公钥证书
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509", "BC");// 读取证书
            FileInputStream certInputStream = new FileInputStream(abcPubCertPath);
            X509Certificate cert = (X509Certificate) certificatefactory.generateCertificate(certInputStream);
            certInputStream.close();
            this.abcPublicKey = (BCECPublicKey) cert.getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message of the original exception survives the rethrow.
            throw new Exception("证书读取异常,异常信息:" + e.getMessage());
        }
    }

    public String signData(String plainTxt) throws Exception {

        if ((plainTxt == null) || plainTxt.isEmpty()) {
            throw new Exception("签名明文不能为空.");
        }

        try {
            byte[] plainTxtBytes = plainTxt.getBytes(CHARSET_ENCODING);
            Signature signature = Signature.getInstance(ALGORITHM, "BC");
            // Unlike the verify methods there is no null check on privateKey, so a missing key is
            // left to initSign and whatever it throws is rewrapped as a signing error.
            signature.initSign(privateKey);
            signature.update(plainTxtBytes);
            byte[] result = signature.sign();
            // This Base64 form is what both verify methods decode.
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
            Signature sign = Signature.getInstance(ALGORITHM, "BC");
            sign.initVerify(publicKey);
            sign.update(plainTxt.getBytes(CHARSET_ENCODING));
            // Returns false on a mismatched signature; a badly encoded signature or a key problem
            // throws and is rewrapped.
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
            Signature sign = Signature.getInstance(ALGORITHM, "BC");
            // Checks against the key from abcPubCertPath rather than the keystore's own
            // certificate.
            sign.initVerify(abcPublicKey);
            sign.update(plainTxt.getBytes(CHARSET_ENCODING));
            return sign.verify(Base64.decodeBase64(signedTxt));
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("响应报文验签异常,异常信息:" + e.getMessage());
        }
    }
}
