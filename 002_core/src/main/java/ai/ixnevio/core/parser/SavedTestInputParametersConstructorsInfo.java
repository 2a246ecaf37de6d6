/*
 * Looks up saved constructor information first by method signature, then by path description
 * within that method's list.
 */
package ai.ixnevio.core.parser;

import java.util.List;
import java.util.Map;

/**
 * Holds information about saved constructors for methods in the model.
 */
public class SavedTestInputParametersConstructorsInfo {

    /**
     * Keyed by method signature; each list is searched by path description.
     */
    private final Map<String, List<PathConstructorInfo>> methodToPathConstructorInfosMap;

    public SavedTestInputParametersConstructorsInfo(Map<String, List<PathConstructorInfo>> methodToPathConstructorInfosMap) {
        this.methodToPathConstructorInfosMap = methodToPathConstructorInfosMap;
    }

    public boolean isMethodInSavedTestInputParameters(String methodSignature) {
        return methodToPathConstructorInfosMap.containsKey(methodSignature);
    }

    /**
     * The signature must be present (check isMethodInSavedTestInputParameters first); otherwise
     * get returns null and the stream call throws NullPointerException. With duplicate
     * descriptions the first entry wins, and no match gives null.
     */
    public PathConstructorInfo getPathConstructorInfo(String methodSignature, String pathDescription) {
        return methodToPathConstructorInfosMap.get(methodSignature).stream()
                .filter(p -> p.getPathDescription().equals(pathDescription))
                .findFirst()
                .orElse(null);
    }

}
