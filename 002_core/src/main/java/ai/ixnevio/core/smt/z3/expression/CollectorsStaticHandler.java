/*
 * Maps static Collectors factory calls to solver creators by argument count and name: toList and
 * toSet with no arguments, joining with zero, one or three, toCollection with one, and toMap with
 * two. Unlike the other handlers, a matched name returns true whatever applyCreator reports, while
 * an unmatched name or count returns false. toCollection and toMap pass the raw stack values, and
 * the other cases pass unwrapped Value objects.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.CollectorsToListExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.JoiningExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.ToCollectionExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.collectors.ToMapExpressionCreator;

import java.util.List;

public final class CollectorsStaticHandler {
    /**
     * Shared by the zero-, one- and three-argument joining cases.
     */
    private static final String JOINING_METHOD_NAME = "joining";

    private CollectorsStaticHandler() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    static boolean handleStaticCall(Z3Solver solver, String methodName, List<Parameter2> parameters, Value returnValue) {
        return switch (parameters.size()) {
            case 0 -> handleNoArgCollectorCall(solver, methodName, returnValue);
            case 1 -> handleOneArgCollectorCall(solver, methodName, parameters, returnValue);
            case 2 -> handleTwoArgCollectorCall(solver, methodName, parameters, returnValue);
            case 3 -> handleThreeArgCollectorCall(solver, methodName, parameters, returnValue);
            default -> false;
        };
    }

    private static boolean handleNoArgCollectorCall(Z3Solver solver, String methodName, Value returnValue) {
        return switch (methodName) {
            // toList and toSet share one creator, told apart by its COLLECTION_TYPE value.
            case "toList" -> {
                solver.applyCreator(new CollectorsToListExpressionCreator(returnValue, CollectorsToListExpressionCreator.COLLECTION_TYPE.LIST));
                yield true;
            }
            case "toSet" -> {
                solver.applyCreator(new CollectorsToListExpressionCreator(returnValue, CollectorsToListExpressionCreator.COLLECTION_TYPE.SET));
                yield true;
            }
            case JOINING_METHOD_NAME -> {
                // Plain joining() passes null for the delimiter, prefix and suffix.
                solver.applyCreator(new JoiningExpressionCreator(null, null, null, returnValue));
                yield true;
            }
            default -> false;
        };
    }

    private static boolean handleOneArgCollectorCall(Z3Solver solver, String methodName,
                                                     List<Parameter2> parameters, Value returnValue) {
        // Read for every one-argument call but used only by joining; toCollection passes the whole
        // stack value of the same parameter instead.
        Value delimiter = parameters.get(0).getParserStackValue().getValue();
        if (methodName.equals(JOINING_METHOD_NAME)) {
            solver.applyCreator(new JoiningExpressionCreator(delimiter, null, null, returnValue));
            return true;
        } else if (methodName.equals("toCollection")) {
            solver.applyCreator(new ToCollectionExpressionCreator(parameters.get(0).getParserStackValue(), returnValue));
            return true;
        }
        return false;
    }

    private static boolean handleTwoArgCollectorCall(Z3Solver solver, String methodName,
                                                     List<Parameter2> parameters, Value returnValue) {
        if (methodName.equals("toMap")) {
            // toMap(keyMapper, valueMapper) passes both stack values unchanged.
            solver.applyCreator(new ToMapExpressionCreator(parameters.get(0).getParserStackValue(),
                parameters.get(1).getParserStackValue(), returnValue));
            return true;
        }
        return false;
    }

    private static boolean handleThreeArgCollectorCall(Z3Solver solver, String methodName,
                                                       List<Parameter2> parameters, Value returnValue) {
        // joining(delimiter, prefix, suffix): all three values are read before the name is
        // checked.
        Value delimiter = parameters.get(0).getParserStackValue().getValue();
        Value prefix = parameters.get(1).getParserStackValue().getValue();
        Value suffix = parameters.get(2).getParserStackValue().getValue();

        if (methodName.equals(JOINING_METHOD_NAME)) {
            solver.applyCreator(new JoiningExpressionCreator(delimiter, prefix, suffix, returnValue));
            return true;
        }
        return false;
    }

}
