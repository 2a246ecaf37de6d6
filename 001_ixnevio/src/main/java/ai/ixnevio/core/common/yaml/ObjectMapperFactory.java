package ai.ixnevio.core.common.yaml;

import ai.ixnevio.core.common.util.CoreCommonConstants;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lombok.EqualsAndHashCode;

import org.yaml.snakeyaml.LoaderOptions;

@EqualsAndHashCode
public class ObjectMapperFactory {

    /**
     * Each call returns a new mapper, so callers can reconfigure it without affecting one another.
     */
    public ObjectMapper create() {
        // Create a new LoaderOptions and set the maximum code point limit
        LoaderOptions loaderOptions = new LoaderOptions();
        // 1024 * 1024 * 1000 = 1,048,576,000 code points, which still fits in an int. This raises
        // the SnakeYAML input limit so that large documents load.
        loaderOptions.setCodePointLimit(CoreCommonConstants.CODE_POINT_LIMIT);

        // Create YAMLFactory using the builder and set the LoaderOptions
        YAMLFactory yamlFactory = YAMLFactory.builder()
                .loaderOptions(loaderOptions)
                .build();

        // Initialize the ObjectMapper with the configured YAMLFactory
        ObjectMapper objectMapper = new ObjectMapper(yamlFactory);

        // Null-valued properties are left out of the output.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        SimpleModule module = new SimpleModule();
        // Every String value goes through these two converters, in both directions.
        module.addDeserializer(String.class, new IxnevioStringDeserializer());
        module.addSerializer(String.class, new IxnevioStringSerializer());
        objectMapper.registerModule(module);
        return objectMapper;
    }
}
