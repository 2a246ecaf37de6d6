/*
 * Mutable Lombok bean holding one method's generation data (signature, return types, exceptions,
 * parameters, annotations), together with the per-path entries generated for that method.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;
import ai.ixnevio.core.parser.model.Annotation;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
public class MethodLevelGenerationData {

	private String name;
	private String signature;
	private String returnType;
	private String genericReturnType;
	private List<String> throwsExceptions;
	private List<MethodParameterMetadata> methodParameters;
	private boolean methodHasOverloadedMethod;
	private List<Annotation> methodAnnotations;
	private final List<PathInputLevelGenerationData> pathInputLevelGenerationData;
	
}
