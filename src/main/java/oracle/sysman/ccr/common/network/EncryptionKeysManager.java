package oracle.sysman.ccr.common.network;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * The keys of one JKS keystore file.
 */
public class EncryptionKeysManager {

    private KeyStore m_keyStore = null;

    private EncryptionKeysManager(KeyStore keyStore) {
        m_keyStore = keyStore;
    }

    /**
     * Reads the keystore file without a store password.
     * @throws KeyStoreException if the file is missing or can't be read as a keystore
     */
    public static EncryptionKeysManager getInstanse(String keystorePath)
                                           throws KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try {
            InputStream in = new FileInputStream(keystorePath);
            try {
                keyStore.load(in, null);
            } finally {
                in.close();
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(keystorePath + ": " + e.getMessage(), e);
        }
        return new EncryptionKeysManager(keyStore);
    }

    /**
     * @return the private key under keyAlias, or null when there is none
     * @throws KeyStoreException if the key can't be recovered with keyPassword
     */
    public Key getPrivateKey(String keyAlias, String keyPassword)
                                           throws KeyStoreException {
        try {
            return m_keyStore.getKey(keyAlias, keyPassword.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException(keyAlias + ": " + e.getMessage(), e);
        }
    }
}
