/*
 * Collects the calls in a test path that reach the class under test, then picks the one that is
 * the call under test. extractDependencies walks each instruction and descends into internal
 * method calls and lambdas. It keeps static calls on the class, plus local-variable or field calls
 * on objects whose value type is the class, each paired with the instruction's source code.
 * findTargetDependency drops assertion lines and then applies source-code patterns in a fixed
 * order of preference. It returns null when nothing matches.
 */
package ai.ixnevio.core.extractor.dependencyextractors;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.DependencyInfo;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.model.dependency.LambdaCall;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TargetDependencyExtractor {

	private final String classUnderTestName;

	public TargetDependencyExtractor(String classUnderTestName) {
		this.classUnderTestName = classUnderTestName;
	}

	/**
	 * Results follow instruction order, and within an instruction they follow dependency order
	 * with nested calls expanded in place.
	 */
	public List<DependencyInfo> extractDependencies(Path testPath) {
		List<DependencyInfo> dependenciesInfo = new ArrayList<>();
		List<PathInstruction> pathInstructions = testPath.getPathInstructions();

		for (PathInstruction pathInstruction : pathInstructions) {
			processPathDependencies(pathInstruction, pathInstruction.getDependencies(), dependenciesInfo);
		}

		return dependenciesInfo;
	}

	private void processPathDependencies(PathInstruction pathInstruction, List<Dependency> pathDependencies,
			List<DependencyInfo> dependenciesInfo) {
		// Dependency kinds not listed here are ignored and do not add entries.
		for (Dependency dependency : pathDependencies) {
			if (dependency instanceof StaticCallDependency staticCallDependency) {
				processStaticCallDependency(staticCallDependency, pathInstruction, dependenciesInfo);
			} else if (dependency instanceof LocalVariableCallDependency localVariableCallDependency) {
				processLocalVariableCallDependency(localVariableCallDependency, pathInstruction, dependenciesInfo);
			} else if (dependency instanceof FieldCallDependency fieldCallDependency) {
				processFieldCallDependency(fieldCallDependency, pathInstruction, dependenciesInfo);
			} else if (dependency instanceof InternalMethodCall internalMethodCall) {
				// Nested dependencies are paired with the outer instruction's source code, so a
				// call inside a lambda is later judged by the line that holds the lambda.
				List<Dependency> listDependencies = new ArrayList<>(internalMethodCall.getInternalDependencies());
				processPathDependencies(pathInstruction, listDependencies, dependenciesInfo);
			} else if (dependency instanceof LambdaCall lambdaCall) {
				List<Dependency> listDependencies = new ArrayList<>(lambdaCall.getInternalDependencies());
				processPathDependencies(pathInstruction, listDependencies, dependenciesInfo);
			}
		}
	}

	private void processStaticCallDependency(StaticCallDependency staticCallDependency,
			PathInstruction pathInstruction, List<DependencyInfo> dependenciesInfo) {
		// Compares the full class name exactly; a static call on any other class is left out.
		if (staticCallDependency.getClassBeingCalled().equals(classUnderTestName)) {
			dependenciesInfo.add(new DependencyInfo(staticCallDependency, pathInstruction.getSourceCode()));
		}
	}

	private void processLocalVariableCallDependency(LocalVariableCallDependency localVariableCallDependency,
			PathInstruction pathInstruction, List<DependencyInfo> dependenciesInfo) {
		Value valueOfObjectBeingCalled = localVariableCallDependency.getValueOfObjectBeingCalled();
		// Keeps the call only when the object's value type equals the class-under-test name
		// exactly.
		if (valueOfObjectBeingCalled.getValueType().equals(classUnderTestName)) {
			dependenciesInfo.add(new DependencyInfo(localVariableCallDependency, pathInstruction.getSourceCode()));
		}
	}

	private void processFieldCallDependency(FieldCallDependency fieldCallDependency, PathInstruction pathInstruction,
			List<DependencyInfo> dependenciesInfo) {
		Value valueOfObjectBeingCalled = fieldCallDependency.getValueOfObjectBeingCalled();
		if (valueOfObjectBeingCalled.getValueType().equals(classUnderTestName)) {
			dependenciesInfo.add(new DependencyInfo(fieldCallDependency, pathInstruction.getSourceCode()));
		}
	}

	/**
	 * Steps run in order: a single remaining entry wins outright; otherwise the first line
	 * assigning result wins; otherwise the list is reversed and the last line starting with
	 * target. wins, then the last line starting with the class's name. An empty list after
	 * filtering gives null.
	 */
	public ExternalCallDependency findTargetDependency(List<DependencyInfo> dependencyList) {
		// Lines beginning with assert are removed, so assertEquals(x, target.run()) can never be
		// chosen.
		List<DependencyInfo> dependencyListToEvaluate = dependencyList.stream()
				.filter(dependencyInfo -> !StringUtils.startsWith(dependencyInfo.sourceCode(), "assert"))
				.collect(Collectors.toCollection(ArrayList::new));

		if (dependencyListToEvaluate.size() == 1) {
			return dependencyListToEvaluate.get(0).dependency();
		}

		ExternalCallDependency targetCallDependency = tryFindTargetDependencyWithFilter(dependencyListToEvaluate,
				this::containsResultPattern);

		if (targetCallDependency == null) {
			// Reversal makes the later fallbacks prefer the last matching line: for target.start()
			// followed by target.stop(), stop is chosen.
			Collections.reverse(dependencyListToEvaluate);
			targetCallDependency = tryFindTargetDependencyWithFilter(dependencyListToEvaluate,
					this::containsTargetPattern);

			if (targetCallDependency == null) {
				targetCallDependency = tryFindTargetDependencyWithFilter(dependencyListToEvaluate,
						this::containsClassNameUnderTestPattern);
			}
		}

		return targetCallDependency;
	}

	private ExternalCallDependency tryFindTargetDependencyWithFilter(
	        List<DependencyInfo> dependencyListToEvaluate, Predicate<String> predicate) {
	    for (DependencyInfo dependencyInfo : dependencyListToEvaluate) {
	        String sourceCode = dependencyInfo.sourceCode();
	        ExternalCallDependency dependency = dependencyInfo.dependency();

	        if (predicate.test(sourceCode)) {
	            return dependency;
	        }
	    }
	    return null;
	}

	private boolean containsResultPattern(String input) {
		// The word boundary means int result = target.calc(2) matches while finalresult =
		// target.calc(2) does not; matching is case-sensitive.
		return inputMatchRegex(input, "\\bresult\\s*=");
	}

	private boolean containsTargetPattern(String input) {
		// Anchored at the start, so target.go() matches but x = target.go() does not.
		return inputMatchRegex(input, "^target\\.");
	}

	private boolean containsClassNameUnderTestPattern(String input) {
		// The prefix is whatever ClassUtil.extractClassName returns for the class under test,
		// followed by a literal dot and anchored at the start.
		return inputMatchRegex(input, "^" + ClassUtil.extractClassName(classUnderTestName) + "\\.");
	}

	/**
	 * find accepts a match anywhere in the input, so each pattern's own anchors decide where it
	 * may match.
	 */
	private boolean inputMatchRegex(String input, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(input);
		return matcher.find();
	}
	
}
