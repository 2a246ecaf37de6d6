/*
 * Builds a joining collector description on the target value, typed java.lang.String, carrying
 * zero, one or three argument values depending on which were supplied; the solver is not used.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Creates a collector for joining stream values
 */
@AllArgsConstructor
public class JoiningExpressionCreator implements ExpressionCreator {

    private final Value first;
    private final Value second;
    private final Value third;
    private final Value target;

    @Override
    public boolean create(ClassLoader classLoader, Z3Solver solver) {
        List<Value> args = new ArrayList<>();
        // With no second value, the list holds first alone, or nothing when first is null. Once
        // second is present, all three go in, in order, even if third is null. For example, (sep,
        // null, null) gives [sep].
        if (second == null) {
            if (first != null) {
                args.add(first);
            }
        } else {
            args.add(first);
            args.add(second);
            args.add(third);
        }
        target.setContent(new CollectorContent(CollectorContent.COLLECTOR_TYPE.JOINING,
                "java.lang.String", args));
        return true;
    }
}
