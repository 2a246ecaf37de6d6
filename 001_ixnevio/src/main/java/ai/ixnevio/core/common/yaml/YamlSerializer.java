/*
 * Converts objects to and from YAML text or files, each call building a fresh mapper from
 * ObjectMapperFactory so settings made in one method never reach another. Processing errors are
 * logged at debug level and rethrown, as IllegalArgumentException when writing and IOException
 * when reading.
 */
package ai.ixnevio.core.common.yaml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

@EqualsAndHashCode
@Slf4j
public class YamlSerializer {

    public static final String ERROR_SERIALIZING_OBJECT_MSG = "Error serializing object";
    public static final String ERROR_DESERIALIZING_CONTENT_MSG = "Error deserializing content";

    public <T> String serialize(T object) {
        ObjectMapper mapper = new ObjectMapperFactory().create();
        // Objects with no serializable properties are written as empty mappings instead of
        // failing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            log.debug(ERROR_SERIALIZING_OBJECT_MSG, e);
            throw new IllegalArgumentException(ERROR_SERIALIZING_OBJECT_MSG, e);
        }
    }


    public <T> void serializeToFile(T object, File file) throws IOException {
        ObjectMapper mapper = new ObjectMapperFactory().create();
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // The writer is closed even when writing fails; an existing file is overwritten, and I/O
        // failures other than processing errors propagate unchanged.
        try (FileWriter writer = new FileWriter(file)) {
            mapper.writeValue(writer, object);
        } catch (JsonProcessingException e) {
            log.debug(ERROR_SERIALIZING_OBJECT_MSG, e);
            throw new IllegalArgumentException(ERROR_SERIALIZING_OBJECT_MSG, e);
        }
    }

    public <T> T deserializeFromFile(File file, Class<T> valueType, boolean strictDeserialization) throws IOException {
        ObjectMapper om = new ObjectMapperFactory().create();
        // In strict mode Jackson's default applies and unknown properties in the file are
        // rejected.
        if (!strictDeserialization) {
            om.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        try {
            return om.readValue(file, valueType);
        } catch (JsonProcessingException e) {
            log.debug(ERROR_DESERIALIZING_CONTENT_MSG, e);
            // Wrapping keeps every failure of this method within IOException.
            throw new IOException(ERROR_DESERIALIZING_CONTENT_MSG, e);
        }
    }
}
