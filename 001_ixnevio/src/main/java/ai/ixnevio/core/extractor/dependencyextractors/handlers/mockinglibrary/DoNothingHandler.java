/*
 * Uses the do-style stubbing logic with no expected return values. On the variable path the
 * matched parameter is added once, and an empty value list is passed on.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;

public class DoNothingHandler extends DoAbstractHandler {

    public DoNothingHandler(StaticCallDependency staticCallDependency) {
        super(staticCallDependency);
    }

    @Override
    protected List<Value> getReturnValuesExpected() {
        // An empty list means the loop that makes copies never runs.
        return List.of();
    }
}
