/*
 * Checks that SimpleEncryption round-trips text, including a non-ASCII character, when the same
 * key is used, and that decrypting with a different key throws.
 */
package ai.ixnevio.core.common.encryption;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SimpleEncryptionTest {

    @Test
    void decryptingWithTheSameKeyGivesThePlainText() throws Exception {
        SimpleEncryption encryption = new SimpleEncryption();

        String encrypted = encryption.encrypt("secret \u00fc text", "key-1");

        // The output must differ from the input, so encrypt does not hand back the plain text.
        assertThat(encrypted).isNotEqualTo("secret \u00fc text");
        assertThat(encryption.decrypt(encrypted, "key-1")).isEqualTo("secret \u00fc text");
    }

    @Test
    void anotherKeyIsRejectedByTheAuthenticationTag() throws Exception {
        SimpleEncryption encryption = new SimpleEncryption();
        String encrypted = encryption.encrypt("secret", "key-1");

        assertThatThrownBy(() -> encryption.decrypt(encrypted, "key-2")).isInstanceOf(BadPaddingException.class);
    }
}
