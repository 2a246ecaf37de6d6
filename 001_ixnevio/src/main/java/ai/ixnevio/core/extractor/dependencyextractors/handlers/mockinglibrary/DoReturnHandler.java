/*
 * Builds the list of values a doReturn-style stub is expected to return, using the parameters of
 * the captured static call. The first parameter becomes the first value. A second parameter whose
 * content is an array adds its elements after it. The inherited DoAbstractHandler calls this
 * through the getReturnValuesExpected hook.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.ArrayList;
import java.util.List;

public class DoReturnHandler extends DoAbstractHandler {

    public DoReturnHandler(StaticCallDependency staticCallDependency) {
        super(staticCallDependency);
    }

    @Override
    protected List<Value> getReturnValuesExpected() {
        List<Value> result = new ArrayList<>();

        if (!staticCallDependency.getMethod().getParameters().isEmpty()) {
            result.add(staticCallDependency.getMethod().getParameters().get(0).getValue());
        }

        // Only array content is expanded, and a non-array second parameter is ignored. For
        // example, parameters (a, [b, c]) give [a, b, c]. Parameters beyond the second are never
        // read.
        if (staticCallDependency.getMethod().getParameters().size() > 1) {
            Value paramToBeAdded = staticCallDependency.getMethod().getParameters().get(1).getValue();

            if (paramToBeAdded.getContent() instanceof ArrayContent arrayContent) {
                List<Value> values = arrayContent.getValues().values().stream().toList();
                result.addAll(values);
            }
        }

        return result;
    }

}
