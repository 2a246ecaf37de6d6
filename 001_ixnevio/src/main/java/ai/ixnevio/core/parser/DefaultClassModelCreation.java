/*
 * Default strategy that builds the ClassModel in one pass: constructors, then the methods to
 * analyse, then their paths, then the model. Cancelling has no effect.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.extractor.NewPathNameGenerator;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;

import java.util.List;
import java.util.Objects;

public class DefaultClassModelCreation implements ClassModelCreationStrategy {

    @Override
    public ClassModel create(ContextWrapper contextWrapper, ClassModelCreator classModelCreator, ClassInformation classInformation, List<String> methodSignature) {
        // Handle constructors
        List<MethodCallInfo> constructors = classModelCreator.buildConstructors(classInformation);

        // Get methods to analyse
        List<MethodInformation> methodsToAnalyse = classModelCreator.getMethodsToAnalyse(classInformation, constructors, methodSignature);

        // Create a path name generator
        NewPathNameGenerator pathNameGenerator = ClassModelCreator.createNewPathNameGenerator(classInformation);

        // Identify paths for each method
        List<MethodWithPaths> methods = methodsToAnalyse
                .stream()
                .map(methodInformation -> classModelCreator.getMethodWithPaths(classInformation, pathNameGenerator, methodInformation.getMethodIdentification()))
                .filter(Objects::nonNull)
                .toList();

        // Create the class model
        return classModelCreator.createClassModel(classInformation, constructors, methods, classModelCreator.getTestType());
    }

    @Override
    public void cancel() {
        // This strategy has no work to cancel, so cancelling does nothing.
    }
}
