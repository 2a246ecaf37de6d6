package ai.ixnevio.core.input.diff;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import java.util.Collection;
import java.util.List;

import lombok.Data;

/**
 * Class to store and map method paths during the diff analysis.
 *
 * <p>This class is instantiated with the list of methods and paths of an extraction. Then it is
 * compared with the previous extraction to identify what are the differences between both.
 */
@Data
@SuppressWarnings({"PMD.DataClass", "BooleanGetMethodName", "PMD.ShortVariable"})
public class DiffInfo {

    // methodInfo and path are fixed per entry. analyzed and found are mutable, set during
    // matching, and included in the generated equals and hashCode.
    private final MethodInfo methodInfo;
    private final PathInputParameters path;
    private Boolean analyzed;
    private PathMatchInfo found;

    // Produces one entry per (method, path) pair, in method order and then path order. A method
    // with no paths produces no entries, so the diff never sees it.
    public static List<DiffInfo> createFrom(TestInputParameters inputParameters) {
        return inputParameters.getMethods().stream()
                .map(
                        currentMethod -> {
                            var currentPaths = currentMethod.getPaths();

                            return currentPaths.stream()
                                    .map(path -> new DiffInfo(currentMethod.getMethod(), path))
                                    .toList();
                        })
                .flatMap(Collection::stream)
                .toList();
    }

    // Entries start out unanalyzed and unmatched. A null found is what marks a path as having no
    // counterpart.
    DiffInfo(MethodInfo methodInfo, PathInputParameters path) {
        this.methodInfo = methodInfo;
        this.path = path;
        this.analyzed = false;
        this.found = null;
    }
}
