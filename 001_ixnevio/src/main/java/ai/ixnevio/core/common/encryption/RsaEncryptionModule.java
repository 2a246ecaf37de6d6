/*
 * Guice module that binds the RSA PublicKey as a singleton, parsed once from a PEM resource. It
 * binds the Cipher without a scope.
 */
package ai.ixnevio.core.common.encryption;

import ai.ixnevio.core.common.constants.EncryptionConstants;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Gives RsaEncryption its public key, read from the PEM resource named by
 * EncryptionConstants.RSA_PUBLIC_KEY_PATH (an X.509 "PUBLIC KEY" block), and a fresh Cipher of
 * EncryptionConstants.RSA_ALGORITHM for each instance, since a Cipher is not thread-safe.
 */
public class RsaEncryptionModule extends AbstractModule {

    private static final String PEM_BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String PEM_END = "-----END PUBLIC KEY-----";

    @Provides
    @Singleton
    PublicKey providePublicKey() throws IOException, GeneralSecurityException {
        String pem;
        // Read through the class loader, so the path is relative to the classpath root.
        try (InputStream in = RsaEncryptionModule.class.getClassLoader()
                .getResourceAsStream(EncryptionConstants.RSA_PUBLIC_KEY_PATH)) {
            if (in == null) {
                throw new IOException("Resource not found: " + EncryptionConstants.RSA_PUBLIC_KEY_PATH);
            }
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        // Removes both armour lines and all whitespace, line breaks included, leaving one unbroken
        // base64 string.
        String base64 = pem.replace(PEM_BEGIN, "").replace(PEM_END, "").replaceAll("\\s", "");
        // Malformed base64 throws an unchecked IllegalArgumentException here, not a
        // GeneralSecurityException.
        byte[] der = Base64.getDecoder().decode(base64);
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an RSA key, or
        // InvalidKeySpecException is thrown.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    @Provides
    Cipher provideCipher() throws GeneralSecurityException {
        // Each injection gets a new, uninitialised Cipher, which the caller must init before use.
        return Cipher.getInstance(EncryptionConstants.RSA_ALGORITHM);
    }
}
