/*
 * Allows LLM-based value calculation for a path only when settings enable it, the call is not part
 * of batch generation, the GITHUB_ACTIONS environment variable is not "true", and the path is not
 * marked unimportant.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.settings.IxnevioSettingsProvider;

import java.util.Objects;

public final class TestInputsSolverUtil {

  public static boolean useLLMForCalculatingSuggestedValues(Path path) {
    var ixnevioSettingsProvider = IxnevioSettingsProvider.getInstance();
    var settings = ixnevioSettingsProvider.getSettings();

    var useLLM = settings.getUseLLM();
    var isBatchGeneration = ixnevioSettingsProvider.getIsBatchGenerationCall();
    // Objects.equals handles an unset variable, which counts as not running there.
    var isGithubActions = Objects.equals(System.getenv("GITHUB_ACTIONS"), "true");

    return useLLM && !isBatchGeneration && !isGithubActions && !path.isUnimportant();
  }

  private TestInputsSolverUtil() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
