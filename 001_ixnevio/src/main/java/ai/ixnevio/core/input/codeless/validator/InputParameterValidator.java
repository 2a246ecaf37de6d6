/*
 * Contract where apply selects the parameters a validator handles and validate appends that
 * parameter's errors to the list.
 */
package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;

import java.util.List;

public interface InputParameterValidator {

    boolean apply(InputParameter inputParameter);

    void validate(String className, String testPathName, InputParameter inputParameter, List<String> errors);

}
