package ai.ixnevio.common;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import lombok.Value;

/**
 * The hash of a content, made by {@link HashUtil}. Two instances are equal when their hashes are; in JSON it is
 * the bare hash string.
 */
@Value
@JsonSerialize(using = HashContentSerializer.class)
public class HashContent {

    String hash;

    public static HashContent hash(String content) {
        return new HashContent(HashUtil.generateHash(content));
    }
}
