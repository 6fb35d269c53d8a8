package com.selvetro.openbank.encrypt;

/**
 * Encrypts and decrypts strings, with the key supplied on every call.
 */
public interface Crypt {
    String enCrypt(String plainText, String key) throws Exception;

    String deCrypt(String encryptedData, String key) throws Exception;
}
