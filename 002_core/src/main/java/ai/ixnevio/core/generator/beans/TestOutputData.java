/*
 * Holds the mutable state built up while generating one test class: imports, mocked fields,
 * before/after-each statements, per-path output keyed by path identifier, and the parsed
 * compilation unit. The constructor fixes the tested class name and package and starts every
 * collection empty and non-null, so callers fill them in place through the getters.
 * getOrCreatePathOutput registers a path output on first use, while the two find methods return
 * null for an identifier that has not been registered yet.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.generator.statements.MockFieldsStatement;
import ai.ixnevio.core.generator.statements.MockVariableStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.variables.TypeReference;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lombok equality and hashing cover every non-static field, including the mutable collections, so
 * the hash code changes whenever statements or path outputs are added.
 */
@EqualsAndHashCode
@ToString
public class TestOutputData {

	@Getter
	@Setter
	private boolean batchJob = false;

	@Getter
	private final Set<Statement2> testImportStatementSet;
	@Getter
	private final Map<String, TypeReference> classesInUse;
	@Getter
	private final List<MockFieldsStatement> fieldStatements;
	@Getter
	private final Set<Statement2> beforeEachStatements;
	@Getter
	private final Set<Statement2> afterEachStatements;

	@Getter
	@Setter
	private Statement2 exceptionThrownStatement;

	@Getter
	@Setter
	private Statement2 targetStatement;

	@Getter
	private final Map<String, PathOutputData> pathOutputDataMap;

	@Getter
	private final String classBeingTest;

	@Getter
	private final String packageName;

	@Getter
	@Setter
	private CompilationUnit compilationUnit;

	@Getter
	@Setter
	private ClassOrInterfaceDeclaration classOrInterfaceDeclaration;

	@Getter
	@Setter
	private Map<Integer, String> orderOfPaths;

	@Getter
	@Setter
	private LanguageLevelTemplate languageLevelTemplate;
	
	@Getter
	@Setter
	private Set<MockVariableStatement> classLevelMockedTestStatements;

	/**
	 * A map of needs real invocation at method level for a path identifier
	 */
	@Getter
	@Setter
	private Map<String, Boolean> needsRealCallByPathIdentifierMap;
	
	public TestOutputData(String classBeingTest, String packageName, LanguageLevelTemplate languageLevelTemplate) {

		// Only the exact lower-case value "true" enables batch mode; "TRUE", any other value or a
		// missing property leaves the default false.
		String batchJobValue = System.getProperty("BATCH_JOB");
		if (null != batchJobValue && batchJobValue.equals("true"))
			this.batchJob = true;

		this.classBeingTest = classBeingTest;
		this.packageName = packageName;
		this.pathOutputDataMap = new HashMap<>();
		this.testImportStatementSet = new HashSet<>();
		this.fieldStatements = new ArrayList<>();
		// Hash sets keep no insertion order, so before/after-each statements come back in hash
		// order; fieldStatements, a list, keeps both order and duplicates.
		this.beforeEachStatements = new HashSet<>();
		this.afterEachStatements = new HashSet<>();
		this.orderOfPaths = new HashMap<>();
		this.classesInUse = new HashMap<>();
		this.languageLevelTemplate = languageLevelTemplate;
		this.classLevelMockedTestStatements = new HashSet<>();
		this.needsRealCallByPathIdentifierMap = new HashMap<>();
	}

	/**
	 * Returns null when the identifier has no entry; HashMap accepts a null key, so a null
	 * identifier is just another lookup.
	 */
	public PathOutputData findPathOutput(String pathIdentifier) {

		PathOutputData pathOutput = null;
		if (pathOutputDataMap.containsKey(pathIdentifier)) {
			pathOutput = this.pathOutputDataMap.get(pathIdentifier);
		}
		return pathOutput;
	}

	/**
	 * Same lookup keyed by the input's path identifier; pathInput itself must not be null.
	 */
	public PathOutputData findPathOutputByIdentifier(PathInputLevelGenerationData pathInput) {

		PathOutputData pathOutput = null;
		if (pathOutputDataMap.containsKey(pathInput.getPathIdentifier())) {
			pathOutput = this.pathOutputDataMap.get(pathInput.getPathIdentifier());
		}
		return pathOutput;
	}

	/**
	 * The dependency flag and behaviour are used only when the entry is created; for an existing
	 * identifier they are ignored and the stored instance is returned, so the first caller's
	 * values win.
	 */
	public PathOutputData getOrCreatePathOutput(String pathIdentifier, boolean isDependentOnPredecessorResult,
			String behaviourByPathIdentifier) {
		PathOutputData pathOutput = null;
		if (pathOutputDataMap.containsKey(pathIdentifier)) {
			pathOutput = this.pathOutputDataMap.get(pathIdentifier);

		} else {
			pathOutput = new PathOutputData(pathIdentifier, isDependentOnPredecessorResult, behaviourByPathIdentifier);
			pathOutputDataMap.put(pathIdentifier, pathOutput);
		}
		return pathOutput;
	}

}
