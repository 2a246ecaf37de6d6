/*
 * Supplies the single value a doThrow-style stub is expected to produce: the value of the captured
 * static call's first parameter.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;

public class DoThrowHandler extends DoAbstractHandler {

    public DoThrowHandler(StaticCallDependency staticCallDependency) {
        super(staticCallDependency);
    }

    @Override
    protected List<Value> getReturnValuesExpected() {
        // Requires at least one parameter, since get(0) throws IndexOutOfBoundsException on an
        // empty list.
        return List.of(staticCallDependency.getMethod().getParameters().get(0).getValue());
    }

}
