/*
 * State data for a when statement: the constructor stores the details of the stubbed call and at
 * once turns the exercised method's parameters into one argument string with
 * StubbingStatementGenerator. Each parameter becomes an argument matcher or a value label, which
 * is then passed through wrapWithEq, and the pieces are joined with commas. After construction
 * only isSkip and the contents of multipleReturn can change.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.statements.util.StubbingStatementGenerator;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class WhenStatementStateData extends StateData {
	private final Collection<GeneratorVariable> variables;
	private final String referenceName;
	private final MethodExercised methodExercised;
	private final InputParameter inputParameter;
	private final String parameters;
	private final String returnObject;
	private final String whenStatementType;
	private final List<String> multipleReturn;
	@Setter
	private boolean isSkip;
	private final String returnType;
	private final ClassLoader classLoader;

	/**
	 * Always reports empty, whatever the fields hold.
	 */
	@Override
	public boolean isEmpty() {
		return true;
	}

	public WhenStatementStateData(ClassLoader classLoader, Collection<GeneratorVariable> strategy, String referenceName,
			MethodExercised methodExercised, InputParameter inputParameter, String returnObject,
			String whenStatementType, String subjectName, TestOutputData testOutputData, String returnType) {
		// classLoader must be assigned before buildParameters runs, because that method builds its
		// generator and name extractor from this field; moving this line below it would hand them
		// null.
		this.classLoader = classLoader;
		this.variables = strategy;
		this.referenceName = referenceName;
		this.methodExercised = methodExercised;
		this.inputParameter = inputParameter;
		this.parameters = buildParameters(methodExercised, subjectName, testOutputData, inputParameter);
		this.returnObject = returnObject;
		this.whenStatementType = whenStatementType;
		// Starts unskipped with an empty mutable list for extra return values; the list has no
		// setter, so entries can only be added through the getter.
		this.isSkip = false;
		this.multipleReturn = new ArrayList<>();
		this.returnType = returnType;
	}

	
	/**
	 * Static-ness comes from the input parameter type being STATIC and feeds both the
	 * per-parameter matcher choice and the complex-argument check, which runs once for the whole
	 * list. An empty parameter list yields an empty string; two parameters yield e.g. "x,y" with
	 * no space.
	 */
	private String buildParameters(MethodExercised methodExercised, String subjectName, TestOutputData testOutputData,
			InputParameter inputParameter) {
		var parameters = methodExercised.getParameters();
		var stubbingGenerator = new StubbingStatementGenerator(classLoader);
		var isStatic = InputParameterType.STATIC == inputParameter.getType();
		var hasComplexArgument = stubbingGenerator.hasComplexArgument(parameters, isStatic);
		return parameters.stream().map(parameterExercised -> {
			var ixnevioType = stubbingGenerator.getIxnevioType2(parameterExercised);
			var isAnyOrCollection = stubbingGenerator.isAnyOrCollection(isStatic, ixnevioType);
			// A matcher is used whenever the type is any-or-collection, a private inner class, or
			// the value is one the target created or returned.
			if (isAnyOrCollection || stubbingGenerator.isPrivateInnerClass(ixnevioType)
					|| stubbingGenerator.isTargetCreatedOrReturned(parameterExercised)) {
				return stubbingGenerator.buildArgumentMatcher(testOutputData, ixnevioType,
						parameterExercised.getValue().getValueType());
			}

			var isEnum = stubbingGenerator.isEnum(ixnevioType);
			// Both candidate texts are computed before select picks the enum text format or the
			// argument text, so both calls run for every parameter that reaches this point.
			var valueLabel = stubbingGenerator.select(isEnum,
					parameterExercised.getValue().toTextFormat(new TestClassNameExtractor(classLoader, testOutputData)),
					stubbingGenerator.toArgumentText(methodExercised, subjectName, testOutputData, parameterExercised));
			// The same hasComplexArgument flag is passed for every parameter, so that flag cannot
			// make wrapping differ from one parameter to the next.
			return stubbingGenerator.wrapWithEq(testOutputData, hasComplexArgument, valueLabel);

		}).collect(Collectors.joining(","));
	}

}
