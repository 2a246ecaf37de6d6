/*
 * Models a Stream API call during symbolic analysis by turning the stream's backing collection
 * into a list of element values and passing it through overridable stages. processStream reads the
 * source stack value's StreamContent and takes elements from the source's suggested
 * CollectionContent or, failing that, from the SMT array symbol handled by collectOperand. It then
 * calls processWithCollection, which by default goes on to processElements and applyPairs.
 * Subclasses override the stage they need; the handler has no fields, and each stage builds its
 * own StreamElementResolver.
 */
package ai.ixnevio.core.parser.asm.instruction.handler.invokedynamic;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstruction;
import ai.ixnevio.core.smt.z3.ArraySymbol;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base handler for Java Stream API method calls.
 * 
 * Converts stream pipelines into collection operations for analysis.
 */
public class BaseStreamHandler {

    /**
     * Processes the stream call without parameters.
     */
    public boolean handle2(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, StackValue source, Value result) {
        // Passes null as the parameter list, so it fits only handlers whose stages do not read
        // parameters; LimitHandler, for one, reads parameters.get(0).
        return processStream(classLoader, methodExecutionState, methodCallInstruction, source, null, result);
    }

    /**
     * Returns false when the source stack value holds no StreamContent or when the source has
     * neither suggested content nor a UUID; otherwise the result comes from an early exit below or
     * from processWithCollection.
     */
    public boolean processStream(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, StackValue sourceStackValue, List<Parameter2> parameters, Value result) {
        StreamElementResolver streamElementResolver = new StreamElementResolver(classLoader);
        // collection - is a list of source variable which is related to stream
        List<Value> collection = new ArrayList<>();
        if (sourceStackValue.getValue().getContent() instanceof StreamContent sourceValue) {
            Value source = sourceValue.getCollectionValue();
            // A stream with no backing collection ends the call as handled and leaves result
            // untouched.
            if (source == null) {
                return true;
            }
            // A null source is not expanded into elements; a stream-typed result only wraps that
            // same null source, so later stream calls still see it.
            if (source.getIxnevioType() == IxnevioType.NULL) {
                if (TypeUtil.isStream(result.getValueType())) {
                    result.setContent(new StreamContent(source));
                }
                return true;
            }
            // Known elements are copied from the suggested content, which must be a
            // CollectionContent for this cast to hold.
            if (source.getSuggestedContent() != null) {
                collection.addAll( ((CollectionContent) source.getSuggestedContent()).getValues());
            }
            else {
                if (source.getUuid() == null) {
                    return false;
                }
                // A true return ends the call as handled before any element processing; both
                // versions of collectOperand in this document return false.
                if (collectOperand(classLoader, methodExecutionState, methodCallInstruction, source, result, collection)) {
                    return true;
                }
            }
            streamElementResolver.addEmptyBranchExpression(methodExecutionState, methodCallInstruction, collection, streamElementResolver.getInstructionName(methodCallInstruction));
            return processWithCollection(classLoader, methodExecutionState, methodCallInstruction, parameters, collection, result, source);
        }
        return false;
    }

    /**
     * When the array symbol built for the operand has depth 0, the operand itself becomes one
     * element through convertValue; at any other depth the symbol's values are appended to
     * collection.
     */
    protected boolean collectOperand(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction,
                                   Value operand, Value result, List<Value> collection) {
        ArraySymbol rootArr = methodExecutionState.getSmtSolver().createArrayCollectionExpr(operand);
        if (rootArr.getDepth() == 0) {
            collection.add(convertValue(classLoader, methodExecutionState, operand, rootArr));
        }
        else {
            rootArr.collectValues(collection);
        }
        return false;
    }

    /**
     * Operand is unused here; the collector override needs it to type or link the result.
     */
    protected boolean processWithCollection(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, List<Parameter2> parameters, List<Value> collection, Value result, Value operand) {
        return processElements(classLoader, methodExecutionState, methodCallInstruction, parameters, collection, result);
    }

    protected boolean processElements(ClassLoader classLoader, MethodExecutionState methodExecutionState, MethodCallInstruction methodCallInstruction, List<Parameter2> parameters, List<Value> collection, Value result) {
        StreamElementResolver streamElementResolver = new StreamElementResolver(classLoader);
        // Subclasses read the left of each pair as the source element and the right as the value
        // derived from it.
        List<Pair<Value, Value>> pairs = streamElementResolver.resolveStreamPairs(methodExecutionState, methodCallInstruction, collection);
        return applyPairs(methodExecutionState, result, pairs);
    }

    /**
     * Leaves result unchanged and reports success; handlers that build a new stream override this.
     */
    protected boolean applyPairs(MethodExecutionState methodExecutionState, Value result, List<Pair<Value, Value>> pairs) {
        return true;
    }

    protected Value convertValue(ClassLoader classLoader, MethodExecutionState methodExecutionState, Value value, ArraySymbol rootArr) {
        StreamElementResolver resolver = new StreamElementResolver(classLoader);
        return resolver.createElement(methodExecutionState, value, methodExecutionState.getSmtSolver(), rootArr);
    }
}
