/*
 * Mutable per-class state for test generation. It holds the class metadata, the parsed class model
 * and the test inputs, plus lists of fields to mock and mocked variables that start empty and grow
 * through their getters. Lombok's @Data supplies the accessors, with setters only for the
 * non-final flags.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ClassLevelGenerationData {
    private final ClassMetaData classMetaData;
    private final ClassModel classModel;
    private final TestInputParameters parameters;
    private final List<InputParameter> fieldsToMock;
    private final List<GeneratorVariable> mockedVariables;
    /**
     * Because the name starts with "is", Lombok generates isExceptionThrownByAnyMethod() and
     * setExceptionThrownByAnyMethod(boolean).
     */
    private boolean isExceptionThrownByAnyMethod;
    private final Map<String, MethodCallInfo> constructorsMap;
    private boolean needInjectMockAnnotation;
    private boolean necessaryMockFieldsAtClassLevel;

    public ClassLevelGenerationData(ClassMetaData classMetaData, ClassModel classModel,
                                    TestInputParameters parameters, boolean exceptionThrownByAnyMethod) {
        this.parameters = parameters;
        this.isExceptionThrownByAnyMethod = exceptionThrownByAnyMethod;
        this.classMetaData = classMetaData;
        fieldsToMock = new ArrayList<>();
        this.classModel = classModel;
        this.mockedVariables = new ArrayList<>();
        this.constructorsMap = new HashMap<>();
        // Constructors are indexed by signature, and when two share one, the later in
        // getConstructors order replaces the earlier.
        classModel.getConstructors().forEach(methodCallInfo -> constructorsMap.put(methodCallInfo.getSignature(),methodCallInfo));
    }
}
