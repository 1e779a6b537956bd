package m.client.android.library.core.utils;

import java.security.GeneralSecurityException;

/**
 * The framework's cipher for its hidden resources. Its key comes from the framework's licence
 * file, which this app does not ship, so every call refuses.
 */
public class MCrypt {

    public byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        throw refused();
    }

    public byte[] decrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        throw refused();
    }

    public byte[] decryptFromFile(String path, byte[] key) throws GeneralSecurityException {
        throw refused();
    }

    private static GeneralSecurityException refused() {
        return new GeneralSecurityException("no framework licence: the resource cipher is not available");
    }
}
