/*
 * Adds to each path's output the checked exceptions declared by the methods that path exercises,
 * keeping the set minimal under inheritance. For every method and path, InputParamUtil supplies
 * the path-level handler data. The throws clauses of all exercised methods are then merged,
 * excluding the path's own result exception parameter. The merged exceptions are filtered to
 * checked ones and folded one at a time into the path's exceptionsThrown set. The fold keeps the
 * most general types: an exception is skipped if it or a superclass is present, and it replaces
 * any subclasses already present.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.InputParamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MethodCalledCaughtExceptionHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (var data : testGenerationData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            List<PathInputLevelGenerationData> pathInputLevelGenerationDataList = data.getPathInputLevelGenerationData();
            processDataForThrownExceptions(testOutputData, data, pathInputLevelGenerationDataList);
        }
    }

    /**
     * Extract and adds exception thrown
     *
     * @param inputParametersList path level generation data of the method
     */
    void processDataForThrownExceptions(final TestOutputData testOutputData,
                                        final MethodLevelGenerationData methodLevelGenerationData,
                                        final List<PathInputLevelGenerationData> inputParametersList) {

        for (PathInputLevelGenerationData pathInputLevelGenerationData : inputParametersList) {
            PathInputParameters pathInputParameters = pathInputLevelGenerationData.getInput();
            // Path-level data is fetched once per path and carries the PathOutputData that
            // addException updates.
            PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil.
                    getDataForHandlersAtPathLevel(testOutputData, methodLevelGenerationData, pathInputParameters);
            addExceptionsFromMethodsInvoked(pathInputParameters, pathLevelDataForHandlers);
        }
    }
    private void addExceptionsFromMethodsInvoked(final PathInputParameters pathInputParameters,
                                                 final PathLevelDataForHandlers pathLevelDataForHandlers) {
        final InputParameter resultException = pathInputParameters.findResultParameterException();
        // A copy, so removing the result exception does not alter the path's own parameter list.
        List<InputParameter> inputParameters = new ArrayList<>(pathInputParameters.getInputParameters());
        if (resultException != null) {
            // The exception the path itself ends with is not counted as one thrown by an invoked
            // method.
            inputParameters.remove(resultException);
        }

        // Only inputs with an exercised method that declares exceptions contribute. The set means
        // an exception declared by several methods is folded in once.
        final Set<String> allExceptions = inputParameters.stream()
                .filter(inputParameter -> inputParameter.getMethodExercised() != null)
                .filter(inputParameter -> !inputParameter.getMethodExercised().getThrowsExceptions().isEmpty())
                .flatMap(inputParameter -> inputParameter.getMethodExercised().getThrowsExceptions().stream())
                .collect(Collectors.toSet());
        // Unchecked exceptions are dropped here, so only checked types reach the path output.
        allExceptions.stream()
                .filter(TypeUtil::isCheckedException)
                .forEach(exception -> addException(pathLevelDataForHandlers, exception));
    }

    /**
     * Adds the thrown exception to the exceptions thrown by the path, replacing its subclasses
     * and skipping it when a superclass is already present
     *
     * @param pathLevelDataForHandlers PathLevelDataForHandlers
     * @param exception thrown
     */
    void addException(final PathLevelDataForHandlers pathLevelDataForHandlers, String exception) {
        boolean isChild = false;
        List<String> exceptionsToRemove = new ArrayList<>();
        Set<String> exceptionsThrown = pathLevelDataForHandlers.getPathOutputData().getExceptionsThrown();
        for (String s : exceptionsThrown) {
            // The first argument is the candidate superclass. An existing s that is exception or
            // one of its superclasses means exception is already covered.
            if (ClassUtil.isSecondClassInheritsFromFirstOrSame(s, exception)) {
                isChild = true;
            } else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(exception, s)) {
                exceptionsToRemove.add(s);
            }
        }
        // Removals wait until the loop ends because standard Java sets do not allow changes while
        // they are being iterated.
        exceptionsToRemove.forEach(exceptionsThrown::remove);
        // For example, adding FileNotFoundException while IOException is present sets isChild and
        // leaves the set unchanged.
        if (!isChild) {
            exceptionsThrown.add(exception);
        }
    }
}
