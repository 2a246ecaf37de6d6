/*
 * Holds the per-class state used to generate a test: class metadata, full name, annotations, input
 * parameters, test type and an exception flag, plus lists of fields to mock, mocked variables and
 * per-method data. Lombok @Data adds getters for every field, but setters only for the three
 * non-final boolean flags.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.parser.model.Annotation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ClassLevelGenerationData {
	
	private final ClassMetaData classMetaData;
	
	private final String fullClassName;
	
	private final List<Annotation> annotations;
	
	private final TestInputParameters parameters;
	
	private final List<InputParameter> fieldsToMock;
	
	private final List<GeneratorVariable> mockedVariables;
	
	private boolean isExceptionThrownByAnyMethod;

	private boolean needInjectMockAnnotation;

	private boolean necessaryMockAnnotationForFieldsAtClassLevel;
	
	private final List<MethodLevelGenerationData> methodLevelGenerationData;
	
	private final TestType testType;
	
	/**
	 * The three lists are final and created empty here rather than passed in, so callers add to
	 * them through the getters.
	 */
	public ClassLevelGenerationData(ClassMetaData classMetaData, String fullClassName, List<Annotation> annotations, TestInputParameters parameters, boolean isExceptionThrownByAnyMethod, TestType testType) {
		this.fullClassName = fullClassName;
		this.annotations = annotations;
		this.parameters = parameters;
		this.isExceptionThrownByAnyMethod = isExceptionThrownByAnyMethod;
		this.classMetaData = classMetaData;
		this.testType = testType;
		this.fieldsToMock = new ArrayList<>();
		this.mockedVariables = new ArrayList<>();
		this.methodLevelGenerationData = new ArrayList<>();
	}
}
