/*
 * Encrypts and decrypts bytes with DES through the platform's Cipher. Both directions share one
 * routine, keyed by the UTF-8 bytes of a string.
 */
package com.qihoo.utils.encry;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptUtil {

    private static byte[] des(int mode, byte[] data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES");
            // DESKeySpec takes the first 8 key bytes and throws for fewer; like any other failure,
            // that becomes null.
            cipher.init(mode, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            // Plain "DES" leaves mode and padding to the provider's defaults.
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encryptDES(byte[] data, String key) {
        return des(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decryptDES(byte[] data, String key) {
        return des(Cipher.DECRYPT_MODE, data, key);
    }
}
