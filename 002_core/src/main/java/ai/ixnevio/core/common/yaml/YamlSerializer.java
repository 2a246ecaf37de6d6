/*
 * Converts objects to and from YAML with Jackson. Each call builds a fresh mapper from
 * ObjectMapperFactory, so settings made in one call never leak into another. Writing leaves out
 * null properties and accepts objects that have no properties. Jackson processing errors are
 * logged at debug level and rethrown with a fixed message: IllegalArgumentException when writing,
 * IOException when reading.
 */
package ai.ixnevio.core.common.yaml;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YamlSerializer {
    private static final Logger log = LoggerFactory.getLogger(YamlSerializer.class);

    public static final String ERROR_SERIALIZING_OBJECT_MSG = "Error serializing object";
    public static final String ERROR_DESERIALIZING_CONTENT_MSG = "Error deserializing content";

    public <T> String serialize(final T object) {
        final ObjectMapper objectMapper = new ObjectMapperFactory().create();
        // NON_NULL drops properties whose value is null, so they do not appear as empty keys in
        // the YAML.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Without this, an object with no serializable properties makes Jackson throw instead of
        // writing an empty mapping.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        try {
            return objectMapper.writeValueAsString(object);
        } catch (final JsonProcessingException e) {
            log.debug(ERROR_SERIALIZING_OBJECT_MSG, e);
            throw new IllegalArgumentException(ERROR_SERIALIZING_OBJECT_MSG, e);
        }
    }

    public <T> void serializeToFile(final T object, File file) throws IOException {
        final ObjectMapper objectMapper = new ObjectMapperFactory().create();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // try-with-resources closes the writer even when writing fails. Plain IOExceptions from
        // the file itself propagate unchanged, because only JsonProcessingException is caught.
        try (FileWriter writer = new FileWriter(file)) {
            objectMapper.writeValue(writer, object);
        } catch (final JsonProcessingException e) {
            log.debug(ERROR_SERIALIZING_OBJECT_MSG, e);
            throw new IllegalArgumentException(ERROR_SERIALIZING_OBJECT_MSG, e);
        }
    }

    public <T> T deserializeFromFile(File file, Class<T> cls, boolean strict) throws IOException {
        final ObjectMapper objectMapper = new ObjectMapperFactory().create();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // In strict mode Jackson keeps its default of failing on YAML keys that have no matching
        // property. Non-strict mode ignores them.
        if (!strict) {
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        try {
            return objectMapper.readValue(file, cls);
        } catch (final JsonProcessingException e) {
            log.debug(ERROR_DESERIALIZING_CONTENT_MSG, e);
            // JsonProcessingException is already an IOException. Wrapping it only adds the fixed
            // message and keeps the cause.
            throw new IOException(ERROR_DESERIALIZING_CONTENT_MSG, e);
        }
    }
}
