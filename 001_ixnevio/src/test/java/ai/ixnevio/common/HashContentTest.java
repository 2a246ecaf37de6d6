/*
 * Checks that HashContent.hash gives a fixed 32-character hex string for a text and a different
 * result when one trailing space is added, and that Jackson writes the object as a bare JSON
 * string.
 */
package ai.ixnevio.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HashContentTest {

    @Test
    void theHashIsTheMd5HexOfTheContentAndJsonHoldsOnlyIt() throws Exception {
        HashContent hash = HashContent.hash("abc");

        // the reconciliator reads back 32 characters after "hash: "
        assertThat(hash.getHash()).isEqualTo("900150983cd24fb0d6963f7d28e17f72");
        assertThat(HashContent.hash("abc ")).isNotEqualTo(hash);
        assertThat(new ObjectMapper().writeValueAsString(Map.of("fingerprint", hash)))
                .isEqualTo("{\"fingerprint\":\"900150983cd24fb0d6963f7d28e17f72\"}");
    }
}
