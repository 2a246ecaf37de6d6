/*
 * Moves mock bean statements that recur across test paths up to the class-level mocked statements,
 * then strips the copies left in each path. process first runs collectDuplicateBeans, which walks
 * every path's statements and keeps a local set of MockStateData seen once. When an equal state
 * appears again, registerBean and transferBean promote that statement.
 * removeRedundantBeanStatements must run afterwards, because it deletes from each path any
 * statement whose state equals a class-level one, including the promoted statement itself. Both
 * steps share and change the class-level set.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.MockVariableStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.MockStateData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BeanStatementDeduplicator extends AbstractHandler {

	public BeanStatementDeduplicator(ClassLoader classLoader) {
		super(classLoader);
	}

	@Override
	public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
		// When deduplication is disabled, both the path statements and the class-level mocks are
		// left untouched.
		if ( testGenerationData.getClassLevelGenerationData().isBeanDeduplicationDisabled() ) return;

		Set<MockVariableStatement> mockedStatements = testOutputData.getClassLevelMockedTestStatements();
		// Holds states seen once but not yet promoted; it lives only for this call.
		Set<MockStateData> mockedBeans = new HashSet<>();

		collectDuplicateBeans(testOutputData, mockedStatements, mockedBeans);
		removeRedundantBeanStatements(testOutputData, mockedStatements);
	}

	private static void collectDuplicateBeans(TestOutputData testOutputData, Set<MockVariableStatement> mockedStatements, Set<MockStateData> mockedBeans) {
		testOutputData.getPathOutputDataMap().forEach((pathName, pathOutputData) -> {
			pathOutputData.getPathLevelStatements().forEach(statement -> {
				// Only mock states with an empty or null comment are candidates, so commented
				// statements are never promoted.
				if (statement.getStateData() instanceof MockStateData && StringUtils.isEmpty(statement.getComment()) ) {
					MockStateData stateData = (MockStateData) statement.getStateData();
					MockStateData mockState = null;

					for (MockStateData state : mockedBeans) {
						if (state.equals(stateData)) { // find a matching bean state already registered
							mockState = state;
						}
					}

					// Example: paths A and B each hold an equal uncommented mock state; A's state
					// is recorded in mockedBeans, then B's finds that match and its statement is
					// promoted to class level.
					registerBean(mockedStatements, mockedBeans, statement, stateData, mockState, false);
				}
			});
		});
	}

	private static void registerBean(Set<MockVariableStatement> mockedStatements, Set<MockStateData> mockedBeans,
																	 Statement statement, MockStateData stateData, MockStateData mockState, boolean beanAdded) {
		// A non-null mockState means an equal state was seen earlier; if a class-level statement
		// already matches it by state or by mock variable name, nothing is promoted or recorded.
		if ( mockState != null ) {
			MockVariableStatement mockVariableStatement = findMatchingStatement(mockedStatements, mockState, null);
			if ( mockVariableStatement != null )
				beanAdded = true;

			beanAdded = transferBean(mockedStatements, mockedBeans, statement, mockState, beanAdded);
		}

		// Records first sightings, and also repeats that could not be promoted because the
		// statement is not a MockVariableStatement.
		if ( ! beanAdded )
			mockedBeans.add(stateData);
	}

	// Find mock var statement from mocked vars
	private static MockVariableStatement findMatchingStatement(Set<MockVariableStatement> mockedStatements, MockStateData mockState,
																		MockVariableStatement mockedVarStatement) {
		for (MockVariableStatement variableStatement : mockedStatements) {
			if (variableStatement.getStateData() instanceof MockStateData) {
				MockStateData sd = (MockStateData) variableStatement.getStateData();

				if (sd.equals(mockState) || sd.getMockVarName().equals(mockState.getMockVarName())) {
					mockedVarStatement = variableStatement;
					break;
				}
			}
		}

		// The first class-level statement matching by equal state or by the same mock variable
		// name wins; otherwise the third argument is returned, which registerBean passes as null.
		return mockedVarStatement;
	}

	private static boolean transferBean(Set<MockVariableStatement> mockedStatements, Set<MockStateData> mockedBeans,
																			Statement statement, MockStateData mockState, boolean beanAdded) {
		if ( ! beanAdded && statement instanceof MockVariableStatement ) {
			MockVariableStatement varStatement = ((MockVariableStatement)statement);
			varStatement.setComment(null);
			mockedStatements.add((varStatement));

			// Dropping the state means a later equal occurrence is recorded as a fresh sighting,
			// and the one after that then finds the class-level match instead of being promoted
			// again.
			mockedBeans.remove(mockState);
			beanAdded = true;
		}
		return beanAdded;
	}

	private static void removeRedundantBeanStatements(TestOutputData testOutputData, Set<MockVariableStatement> mockedStatements) {
		for (Map.Entry<String, PathOutputData> entry : testOutputData.getPathOutputDataMap().entrySet()) {
			PathOutputData pathOutputData = entry.getValue();
			final Set<Statement> redundantBeans = new HashSet<>();

			pathOutputData.getPathLevelStatements().forEach(statement -> {
				// Check if entity already mocked as class level mock variable
				if (statement.getStateData() instanceof MockStateData stateData
						&& mockedStatements.stream().anyMatch(o -> stateData.equals(o.getStateData()))) {
					redundantBeans.add(statement);
				}
			});

			// Removal happens after the forEach, so the list is not changed while it is being
			// iterated.
			pathOutputData.getPathLevelStatements().removeAll(redundantBeans);
		}
	}
}
