package com.selvetro.openbank.encrypt;

/**
 * Encrypts and decrypts strings. The key comes with the implementation's constructor; each call
 * names the charset of the plain text.
 */
public interface Crypt {
    String enCrypt(String plainText, String charset) throws Exception;

    String deCrypt(String encryptedData, String charset) throws Exception;
}
