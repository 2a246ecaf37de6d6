/*
 * Holds the state that the creators share while building input parameters: the test and source
 * class models, a map from method signature to call information, and an ordered list of
 * dependencies read through a cursor. getDependency returns the entry at currentIndex and advances
 * it. peekDependency reads the same entry without advancing. Both return null once the list is
 * exhausted. Because the cursor is one mutable field, every holder of this object sees the others'
 * progress, and setCurrentIndex can rewind it or skip ahead.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;

import java.util.List;
import java.util.Map;

public class InputParameterCreatorInfo {
    private final Map<String, MethodCallInfo> methodCallInfoMap;
    /**
     * Stays null until setMethodUnderTest receives a signature that is present in the map.
     */
    private MethodCallInfo methodUnderTest;
    private final ClassModel testClassModel;
    private final ClassModel sourceClassModel;
    private final List<Dependency> dependenciesList;
    private final ValueUuidFiller valueUuidFiller = new ValueUuidFiller();

    /**
     * Example: with three dependencies, successive getDependency calls return indices 0, 1 and 2,
     * then null while the index stays at 3.
     */
    Integer currentIndex = 0;

    public void setMethodUnderTest(final String methodSignature) {
        // An unknown signature leaves any previously chosen method under test in place rather than
        // clearing it.
        if (methodCallInfoMap.containsKey(methodSignature)) {
            methodUnderTest = methodCallInfoMap.get(methodSignature);
        }
    }

    public boolean isMethodUnderTest(final String methodSignature) {
        return methodCallInfoMap.containsKey(methodSignature);
    }

    public Dependency getDependency() {
        if (currentIndex >= dependenciesList.size()) {
            return null;
        } else {
            // The post-increment returns the current entry and then moves the cursor past it.
            return dependenciesList.get(currentIndex++);
        }
    }

    public Dependency peekDependency() {
        if (currentIndex >= dependenciesList.size()) {
            return null;
        }
        return dependenciesList.get(currentIndex);
    }

    public Value fillUuidIfNull(Value value) {
        // Both UUID methods delegate to the one ValueUuidFiller owned by this object.
        return valueUuidFiller.fillUuidIfNull(value);
    }

    public Value fillUuidIfNullForResult(Value value) {
        return valueUuidFiller.fillUuidIfNullForResult(value);
    }


    public Map<String, MethodCallInfo> getMethodCallInfoMap() {
        return methodCallInfoMap;
    }

    public MethodCallInfo getMethodUnderTest() {
        return methodUnderTest;
    }

    public ClassModel getTestClassModel() {
        return testClassModel;
    }

    public ClassModel getSourceClassModel() {
        return sourceClassModel;
    }

    public List<Dependency> getDependenciesList() {
        return dependenciesList;
    }

    public ValueUuidFiller getValueUuidFiller() {
        return valueUuidFiller;
    }

    public Integer getCurrentIndex() {
        return currentIndex;
    }

    public InputParameterCreatorInfo(Map<String, MethodCallInfo> methodCallInfoMap,
                                     ClassModel testClassModel, ClassModel sourceClassModel,
                                     List<Dependency> dependenciesList) {
        this.methodCallInfoMap = methodCallInfoMap;
        this.testClassModel = testClassModel;
        this.sourceClassModel = sourceClassModel;
        this.dependenciesList = dependenciesList;
    }

    public void setCurrentIndex(Integer currentIndex) {
        this.currentIndex = currentIndex;
    }
}
