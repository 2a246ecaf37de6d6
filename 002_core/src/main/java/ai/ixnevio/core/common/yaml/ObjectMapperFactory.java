/*
 * Creates Jackson ObjectMappers that read and write YAML through SnakeYAML.
 */
package ai.ixnevio.core.common.yaml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import org.yaml.snakeyaml.LoaderOptions;

public class ObjectMapperFactory {

  public ObjectMapper create() {
    LoaderOptions loaderOptions = new LoaderOptions();
    // Raises the most code points that SnakeYAML will load from a single document.
    loaderOptions.setCodePointLimit(1_048_576_000);
    YAMLFactory factory = YAMLFactory.builder().loaderOptions(loaderOptions).build();
    // YAML mapper
    return new ObjectMapper(factory);
  }
}
