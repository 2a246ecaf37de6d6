/*
 * Command-line entry point that generates YAML for one file. It needs three arguments: the project
 * root, the file's reference path and the module path. With fewer, it logs usage and returns; it
 * also returns without generating if the facade factory gives null.
 */
package ai.ixnevio.unit;

import ai.ixnevio.core.cli.facade.TestingServicesFacade;
import ai.ixnevio.core.cli.facade.TestingServicesFacadeFactory;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class YamlGenerator {

  public static void main(String[] args) throws IOException {
    if(args.length < 3){
      log.warn("### YAML generation process needs 3 input arguments ### ");
      log.warn("# First input argument is root directory of project or module ex: $HOME_DIRECTORY/dev/code/project/");
      log.warn("# Second input argument is Reference path of your file.");
      log.warn("# Third input argument is module path from source root");
      return;
    }
    String projectRoot = args[0];
    String fileReferencePath = args[1];
    String modulePath = args[2];

    TestingServicesFacade facade = TestingServicesFacadeFactory.createFacade();
    if (facade == null) {
      log.error("Failed to initialize the Testing Services Facade.");
      return;
    }

    facade.generateYaml(projectRoot, fileReferencePath, modulePath);
  }
}
