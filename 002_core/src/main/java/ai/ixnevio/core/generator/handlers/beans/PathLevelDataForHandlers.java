/*
 * Mutable Lombok @Data bundle returned by MockStatementGenerator.createParameterBean: a path's
 * output data, the method's inputs and parameter info, and the result exception.
 */
package ai.ixnevio.core.generator.handlers.beans;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.parser.model.ParameterInfo;

import java.util.List;

import lombok.Data;

@Data
public class PathLevelDataForHandlers {
	private PathOutputData pathOutputData;
	private List<InputParameter> methodInputs;
	private List<ParameterInfo> methodParameters;
	private InputParameter resultException;
}
