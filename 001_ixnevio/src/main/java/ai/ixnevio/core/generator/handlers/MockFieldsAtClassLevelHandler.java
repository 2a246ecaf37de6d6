/*
 * Promotes mocks repeated across test paths into the output's class-level mock set, then strips
 * them from the paths. The mock names already declared as fields are gathered first. Each path's
 * mock statements are then walked: a mock met once is remembered in a working set, and a second
 * equal occurrence moves that statement into the class-level set. Removal from paths waits until
 * every path is scanned, because it compares against the finished class-level set.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.TestMockStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class MockFieldsAtClassLevelHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {

        // When the class-level data asks for an inject-mocks annotation, nothing is promoted and
        // all path statements stay unchanged.
        if (inputData.getClassLevelGenerationData().isNeedInjectMockAnnotation())
            return;

        Set<String> mocksNameAtFieldLevel = getMocksNameAtFieldLevel(outputData);
        // Statements are added to the set returned here, which removeElementsFromPathLevel later
        // reads to decide what to strip.
        Set<TestMockStatement> multiOccurenceVarsSet = outputData.getClassLevelMockedTestStatements();
        // Working set of mock states met once and not yet promoted; it lives only for this call.
        Set<MockStateData> superSet = new HashSet<>();

        computeDuplicatedMocks(outputData,
                multiOccurenceVarsSet,
                superSet, mocksNameAtFieldLevel);

        // Must run after computeDuplicatedMocks, since it strips every path mock equal to an entry
        // of the completed class-level set.
        removeElementsFromPathLevel(outputData, multiOccurenceVarsSet);

    }

    /**
     * Returns the distinct non-null mock names of field statements whose state is FieldStateData;
     * other field statements map to null and are filtered out.
     */
    Set<String> getMocksNameAtFieldLevel(TestOutputData outputData) {
        return outputData.getFieldStatements()
                .stream()
                .map(f -> {
                    final StateData stateData = f.getStateData();
                    if (stateData instanceof FieldStateData) {
                        final FieldStateData fieldStateData = (FieldStateData) stateData;
                        if (fieldStateData.getMockName() != null) {
                            return fieldStateData.getMockName();
                        }
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Collects path level mocks that occur in more than one path.
     *
     * @param outputData              will be used to fetch the outputData
     * @param multiOccurenceVarsSet   will be updated based on filter
     * @param superSet                will contains superset elements
     * @param mocksNameAtFieldLevel   mock names already declared as fields
     */
    private static void computeDuplicatedMocks(TestOutputData outputData,
                                               Set<TestMockStatement> multiOccurenceVarsSet,
                                               Set<MockStateData> superSet, Set<String> mocksNameAtFieldLevel) {
        // Example, with no class-level match beforehand: a mock m passes the filter in paths A, B
        // and C, scanned in that order. A adds m to superSet. B finds it, moves B's statement to
        // the class-level set and drops m from superSet. C finds nothing and adds m again.
        outputData.getPathOutputDataMap().forEach((key, pathOutputData) -> {
            pathOutputData.getPathLevelStatements().forEach(pathLevelStatement -> {
                final StateData pathStateData = pathLevelStatement.getStateData();
                if (pathStateData instanceof MockStateData) {
                    MockStateData mockStateData = (MockStateData) pathStateData;
                    if (StringUtils.isEmpty(pathLevelStatement.getComment()) &&
                            !mocksNameAtFieldLevel.contains(mockStateData.getMockVarName())) {          // Path level mocks which are not present at the
                                                                                                        // Class Level and doesn't have Comments
                        // equals Check on MockStateData is for the fields which can be stateVerified

                        MockStateData equalMockInSuperSet = null;
                        // There is no break, so when several entries match, the last one in
                        // iteration order is used.
                        for (MockStateData stateData : superSet) {
                            if (stateData.equals(mockStateData)) {
                                equalMockInSuperSet = stateData;
                            }
                        }
                        // Passed by value, so whatever replaceMocksIfFoundMultipleTimes sets is
                        // not seen back here.
                        boolean alreadyAdded = false;

                        // replaces mocks which are present in multiple paths, with the mocks and
                        // doesn't have Comments having same mockName or equal
                        replaceMocksIfFoundMultipleTimes(multiOccurenceVarsSet, superSet, pathLevelStatement, mockStateData,
                                equalMockInSuperSet, alreadyAdded);
                    }
                }
            });
        });
    }

    private static void replaceMocksIfFoundMultipleTimes(Set<TestMockStatement> multiOccurenceVarsSet, Set<MockStateData> superSet,
                                                         TestStatement pathLevelStatement, MockStateData mockStateData, MockStateData equalMockInSuperSet,
                                                         boolean alreadyAdded) {
        if (equalMockInSuperSet != null) {
            TestMockStatement mockStatement = null;

            // find mocks which has similar stateData or mockVarName
            mockStatement = findMocksToReplace(multiOccurenceVarsSet, equalMockInSuperSet, mockStatement);

            // A class-level mock with equal state or the same variable name already exists, so
            // nothing is promoted and superSet is left as is.
            if (mockStatement != null) {
                alreadyAdded = true;
            }

            // adding the path level mock to multiOccurenceVarsSet and removing it from superset
            alreadyAdded = replaceMock(multiOccurenceVarsSet, superSet, pathLevelStatement, equalMockInSuperSet, alreadyAdded);
        }

        // Reached with false on a first sighting, or when an equal mock was found but the
        // statement is not a TestMockStatement and so could not be promoted.
        if (!alreadyAdded) {
            superSet.add(mockStateData);
        }
    }

    private static TestMockStatement findMocksToReplace(Set<TestMockStatement> multiOccurenceVarsSet,
                                                        MockStateData equalMockInSuperSet,
                                                        TestMockStatement mockStatement) {
        // Takes the first class-level mock, in set iteration order, whose state equals the
        // superSet entry or shares its variable name; if none matches, the passed-in mockStatement
        // is returned unchanged.
        for (TestMockStatement m : multiOccurenceVarsSet) {
            if (m.getStateData() instanceof MockStateData) {
                final MockStateData mockStateData = (MockStateData) m.getStateData();

                if (mockStateData.equals(equalMockInSuperSet) ||
                        mockStateData.getMockVarName().equals(equalMockInSuperSet.getMockVarName())) {
                    mockStatement = m;
                    break;
                }
            }
        }
        return mockStatement;
    }

    private static boolean replaceMock(Set<TestMockStatement> multiOccurenceVarsSet,
                                       Set<MockStateData> superSet,
                                       TestStatement pathLevelStatement,
                                       MockStateData equalMockInSuperSet, boolean alreadyAdded) {
        // Promotes only when no class-level match was found and the statement is a
        // TestMockStatement.
        if (alreadyAdded == false &&
                pathLevelStatement instanceof TestMockStatement) {
            final TestMockStatement testMockStatement = ((TestMockStatement) pathLevelStatement);
            // The comment is cleared on the promoted statement itself; the caller's filter already
            // required it to be empty.
            testMockStatement
                    .setComment(null);
            multiOccurenceVarsSet.add(testMockStatement);
            // Removing the entry means a later equal mock counts as a first sighting and re-enters
            // superSet instead of being promoted.
            superSet.remove(equalMockInSuperSet);
            alreadyAdded = true;
        }
        return alreadyAdded;
    }

    private static void removeElementsFromPathLevel(TestOutputData outputData,
                                                    Set<TestMockStatement> multiOccurenceVarsSet) {
        for (Map.Entry<String, PathOutputData> pathOutputDataEntry : outputData.getPathOutputDataMap().entrySet()) {
            PathOutputData pathOutputData = pathOutputDataEntry.getValue();
            // Matches are gathered first and removed after the forEach, so the statement list is
            // not modified while it is being traversed.
            final Set<TestStatement> mockStateDataSetRepeated = new HashSet<>();
            pathOutputData.getPathLevelStatements().forEach(pathLevelStatement -> {
                final StateData pathStateData = pathLevelStatement.getStateData();
                if (pathStateData instanceof MockStateData) {
                    final MockStateData mockStateData = (MockStateData) pathStateData;
                    // Removing ONLY the already handled Mocks, using the elements from multiOccurrence set
                    MockStateData promotedMockStateData = multiOccurenceVarsSet.stream()
                            .anyMatch(testMockStatement ->
                                    mockStateData.equals(testMockStatement.getStateData()))
                            ?
                            mockStateData : null;
                    // Matching uses state equality only; comments and field-level names are not
                    // checked, so a commented path mock equal to a class-level one is removed too.
                    if (promotedMockStateData != null) {
                        mockStateDataSetRepeated.add(pathLevelStatement);
                    }
                }
            });
            pathOutputData.getPathLevelStatements().removeAll(mockStateDataSetRepeated);
        }
    }
}
