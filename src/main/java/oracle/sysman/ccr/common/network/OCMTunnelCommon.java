/*
 * The two public symmetric methods share cryptSymmetric, so both directions apply the same version
 * rules. Any version other than 1 or 2 fails with GeneralSecurityException before a cipher is
 * created. decryptAsymmetric recovers session key bytes that a client encrypted with the matching
 * public key.
 */
package oracle.sysman.ccr.common.network;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of the tunnel: RSA for the session key, AES with the session key for the messages.
 * Protocol version 1 is AES/ECB; version 2 is AES/CBC with a random IV written before the
 * ciphertext.
 */
public class OCMTunnelCommon {

    private static final int IV_LENGTH = 16;

    public static byte[] decryptAsymmetric(byte[] data, PrivateKey key)
                                           throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] encryptSymmetric(byte[] data, byte[] key, int version)
                                           throws GeneralSecurityException {
        return cryptSymmetric(Cipher.ENCRYPT_MODE, data, key, version);
    }

    public static byte[] decryptSymmetric(byte[] data, byte[] key, int version)
                                           throws GeneralSecurityException {
        return cryptSymmetric(Cipher.DECRYPT_MODE, data, key, version);
    }

    private static byte[] cryptSymmetric(int mode, byte[] data, byte[] key, int version)
                                           throws GeneralSecurityException {
        // The key length picks the AES variant, 16, 24 or 32 bytes; any other length fails when
        // the cipher is initialised.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        if (version == 1) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, keySpec);
            return cipher.doFinal(data);
        }
        if (version != 2) {
            throw new GeneralSecurityException(
                    "Unknown encryption protocol version " + version);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (mode == Cipher.DECRYPT_MODE) {
            // For a 48-byte input, bytes 0 to 15 become the IV and bytes 16 to 47, three AES
            // blocks, are decrypted.
            cipher.init(mode, keySpec, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        }
        // Passing a SecureRandom and no IV makes the cipher generate a fresh IV, read back with
        // getIV, so encrypting the same data twice gives different output.
        cipher.init(mode, keySpec, new SecureRandom());
        byte[] iv = cipher.getIV();
        // PKCS5 padding rounds the length up to the next whole 16-byte block, so 20 data bytes
        // give 32 ciphertext bytes and out holds 48.
        byte[] out = new byte[IV_LENGTH + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        cipher.doFinal(data, 0, data.length, out, IV_LENGTH);
        return out;
    }
}
