/*
 * Turns one test method into MethodInputParameters by running a PathInputParameterCreator over
 * each of its paths in order and collecting their results. Each iteration overwrites the method
 * under test. That method is combined with the test method's instruction fingerprint to build the
 * method info. When there are no paths, or the last path reports no method under test, null is
 * returned.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;

import java.util.ArrayList;
import java.util.List;

public class MethodInputParameterCreator {

    private final ClassModel testClassModel;
    private final ClassModel sourceClassModel;

    public MethodInputParameters getPathInputParameters(MethodWithPaths methodWithPaths) {
        List<PathInputParameters> pathInputParameters = new ArrayList<>();
        MethodCallInfo methodCallInfo = null;
        // The method under test is taken from the last path
        for (Path path : methodWithPaths.getPaths()) {
            PathInputParameterCreator pathInputParameterCreator =
                    new PathInputParameterCreator(testClassModel, sourceClassModel, path);
            pathInputParameters.add(pathInputParameterCreator.getPathInputParameters());
            methodCallInfo = pathInputParameterCreator.getMethodUnderTest();
        }
        // A null here discards every collected path result, even when earlier paths did report a
        // method under test.
        if(methodCallInfo != null) {
            return new MethodInputParameters(TestInputsExtractorUtil.createMethodInfo(methodCallInfo,
                    methodWithPaths.getInstructionFingerprint()), pathInputParameters);
        }

        return null;
    }

    public MethodInputParameterCreator(ClassModel testClassModel, ClassModel sourceClassModel) {
        this.testClassModel = testClassModel;
        this.sourceClassModel = sourceClassModel;
    }
}
