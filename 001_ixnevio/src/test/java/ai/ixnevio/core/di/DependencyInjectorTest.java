package ai.ixnevio.core.di;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.core.common.encryption.RsaEncryption;

import java.util.Base64;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The injector builds RsaEncryption from the shipped core_public_key.pem (2048 bits): each block of up to
 * 256 bytes of text becomes one 256-byte RSA block.
 */
class DependencyInjectorTest {

    @ParameterizedTest
    @CsvSource({"1, 256", "256, 256", "257, 512"})
    void encryptsTheTextBlockByBlockWithTheShippedPublicKey(int textLength, int encryptedLength) {
        String text = "m".repeat(textLength);

        String encrypted = RsaEncryption.getInstance().encrypt(text);

        assertThat(Base64.getDecoder().decode(encrypted)).hasSize(encryptedLength);
        assertThat(RsaEncryption.getInstance().encrypt(text)).isEqualTo(encrypted);
    }
}
