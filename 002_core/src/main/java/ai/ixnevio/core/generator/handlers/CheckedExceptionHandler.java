/*
 * For every path of every tested method, collects the checked exception types that the generated
 * test must declare, in the path's exceptionsThrown set. It first adds the checked exceptions
 * declared by methods exercised through the path's input parameters, leaving out the parameter
 * that describes the expected result exception. Then, only when the path expects no exception, it
 * adds the checked exceptions caught by the tested method's try/catch blocks. Every addition goes
 * through addExceptionType, so a new type never sits in the set beside one of its own supertypes
 * or subtypes.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.parser.model.TryCatchBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckedExceptionHandler extends AbstractHandler {
    private static final Logger log = LoggerFactory.getLogger(CheckedExceptionHandler.class);

    public CheckedExceptionHandler(ClassLoader classLoader) {
        super(classLoader);
    }


    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {

        for (MethodLevelGenerationData methodData : testGenerationData.getMethodLevelGenerationData()) {
            // The try/catch blocks belong to the method definition, so every path of the method
            // sees the same blocks.
            handleTryCatchBlocks(testOutputData, methodData, methodData.getInputs(), methodData.getMethodInputParameters().getMethod().getTryCatchBlocks());
        }

    }

    private void handleTryCatchBlocks(TestOutputData testOutputData, MethodLevelGenerationData methodData, List<PathInputParameters> paths, List<TryCatchBlock> tryCatchBlocks) {
        for (PathInputParameters path : paths) {
            // The bean wraps the path's output data, and exceptionsThrown is changed in place
            // through it.
            PathLevelDataForHandlers pathLevelData = MockStatementGenerator.createParameterBean(testOutputData, methodData, path);
            // This is the parameter describing the exception the path's result is expected to
            // throw; it is null when the path completes normally.
            InputParameter rep = path.findResultParameterException();
            addThrownExceptions(path, pathLevelData, rep);

            // A path expecting an exception only gets exceptions from its exercised methods;
            // catch-clause exceptions are added only for paths that complete normally.
            if (rep != null) {
                continue;
            }
            addCatchExceptions(tryCatchBlocks, pathLevelData);
        }
    }

    private void addThrownExceptions(PathInputParameters path, PathLevelDataForHandlers pathLevelData, InputParameter rep) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // The list is copied so that removing the result-exception parameter does not change the
        // path's own parameter list.
        List<InputParameter> filterPaths = new ArrayList<>(path.getInputParameters());
        filterPaths.remove(rep);
        // Gathers the throws clauses of all exercised methods, drops duplicates through a set and
        // keeps only checked types; for example, IOException declared twice plus RuntimeException
        // passes IOException on once.
        filterPaths.stream()
                .filter(p -> p.getMethodExercised() != null && !p.getMethodExercised().getThrowsExceptions().isEmpty())
                .flatMap(ml -> ml.getMethodExercised().getThrowsExceptions().stream())
                .collect(Collectors.toSet())
                .stream()
                .filter(typeUtil::isCheckedException)
                .forEach(actualEx -> addExceptionType(pathLevelData, actualEx));
    }

    /**
     * Returns true only when actualEx was really added to the set; the callers in this class
     * ignore the result.
     */
    private boolean addExceptionType(PathLevelDataForHandlers pathLevelData, String actualEx) {
        ClassUtil classUtil = new ClassUtil(classLoader);
        boolean addActual = false;
        List<String> duplicateExceptions = new ArrayList<>();
        Set<String> exceptionsThrown = pathLevelData.getPathOutputData().getExceptionsThrown();
        // With the set {Exception} and actualEx IOException, nothing changes; with
        // {FileNotFoundException} and IOException, FileNotFoundException is removed and
        // IOException is added.
        for (String ex : exceptionsThrown) {
            // Checking whether actualEx is ex or extends / implements it
            if (classUtil.isSecondClassInheritsFromFirstOrSame(ex, actualEx)) {
                // if yes no need to add actual Exception
                addActual = true;
            }
            // Checking whether ex extends / implements actualEx
            else if (classUtil.isSecondClassInheritsFromFirstOrSame(actualEx, ex)) {
                // if yes we need to remove ex
                duplicateExceptions.add(ex);
            }
        }
        // removing dupicate Exceptions e.g Throwable and IOException
        duplicateExceptions.forEach(exceptionsThrown::remove);

        // Removals are applied only after the loop, so the set is never modified while it is being
        // iterated.
        if (!addActual) {
            // Set.add returns false when an equal name is already present.
            return exceptionsThrown.add(actualEx);
        }

        return false;
    }

    private void addCatchExceptions(List<TryCatchBlock> tryCatchBlocks, PathLevelDataForHandlers pathLevelData) {
        TypeUtil typeUtil = new TypeUtil(classLoader);

        // Keeps the checked types of each catch clause, merges all blocks and drops duplicates;
        // for example, catch (IOException | IllegalStateException) plus catch (IOException) yields
        // only IOException.
        List<String> exceptions = tryCatchBlocks.stream()
                .filter(k -> !CollectionUtils.isEmpty(k.getCatchExceptions()))
                .map(k-> k.getCatchExceptions().stream().filter(typeUtil::isCheckedException).toList())
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet())
                .stream()
                .filter(typeUtil::isCheckedException)
                .toList();

        exceptions.forEach(actualEx -> addExceptionType(pathLevelData, actualEx));

    }


}
