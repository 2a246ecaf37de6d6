/*
 * Routes a call by the type of the value it returns: string results to StringExpressionHandler,
 * collections to CollectionCallHandler, java.math types to MathCallHandler, while StringBuilder
 * results get their content set directly. The checks run in that order and only the first match
 * acts; any other result type is left unchanged. Nothing is returned, so whether a handler
 * succeeded is not reported.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.smt.z3.Z3Solver;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryCallDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(LibraryCallDispatcher.class);
    private final ClassLoader classLoader;

    public LibraryCallDispatcher(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void dispatchCall(MethodExecutionState methodExecutionState, String methodName, List<Parameter2> parameters, Value returnValue) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        CollectionCallHandler collectionCallHandler = new CollectionCallHandler(classLoader);
        // The solver comes from the current method's execution state, so constraints go into that
        // state's solver.
        Z3Solver solver = methodExecutionState.getSmtSolver();
        if (TypeUtil.isString(returnValue.getValueType())) {
            StringExpressionHandler.handleStringNewCall(solver, methodName, parameters, returnValue);
        }
        else if (typeUtil.isCollection(returnValue.getValueType())) {
            collectionCallHandler.handleConstructorCall(solver, methodName, parameters, returnValue);
        } else if (TypeUtil.isJavaMathType(returnValue.getValueType())) {
            MathCallHandler.handleMathCall(solver, parameters, returnValue);
        } else if (returnValue.getIxnevioType() == IxnevioType.STRING_BUILDER) {
            // Only a first parameter of string type becomes an initial argument; no parameters, or
            // a non-string first one, leave the list empty, and the other list passed to the
            // content always starts empty.
            List<Value> arguments = new ArrayList<>();
            if (!parameters.isEmpty() && TypeUtil.isString(parameters.get(0).getType())) {
                arguments.add(parameters.get(0).getParserStackValue().getValue());
            }
            returnValue.setContent(new StringBuilderContent(new ArrayList<>(), arguments));
        }
    }

}
