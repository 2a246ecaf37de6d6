/*
 * Handles creation of a new array. The requested length becomes a Value stored on its stack value,
 * and a new array Value is made for the result. If InstructionHandlerUtil builds array content
 * from the length, that content is suggested directly. When the helper returns null, the array is
 * modelled in Z3 as a sequence whose length must equal the length expression. In both cases the
 * array Value is written back to the array stack value.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.instruction.ArrayNewInstruction;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.SeqSort;

public class ArrayNewInstructionHandler implements InstructionHandler{
    @Override
    public void handle(MethodPathBuilderContext methodPathBuilderContext, Instruction instruction) {
        ArrayNewInstruction arrayNewInstruction = (ArrayNewInstruction) instruction;
        Value arrayLengthValue = methodPathBuilderContext.getValueCreator()
                .createValueFromParserStackValue(arrayNewInstruction.getNumberOfElements(), methodPathBuilderContext.getTargetObjectValue());

        arrayNewInstruction.getNumberOfElements().setRealValue(arrayLengthValue);

        Value arrayVariable = methodPathBuilderContext.getValueCreator().createNewValue(arrayNewInstruction.getArrayVariable().getClassType(), arrayNewInstruction.getArrayVariable().getGenericType());

        // create the array content directly when possible
        ArrayContent arrayContent = InstructionHandlerUtil.createArrayContent(arrayLengthValue, arrayNewInstruction.getArrayVariable().getClassType());
        if (arrayContent != null) {
            arrayVariable.setSuggestedContent(arrayContent);
        }
        else {
            // otherwise describe the array as a z3 sequence whose length equals the requested length
            Z3ContextManager z3ContextManager = methodPathBuilderContext.getZ3ContextManager();

            SequenceValueExpressions sequenceValueExpressions = z3ContextManager.createSequenceValueExpressions(arrayVariable);
            sequenceValueExpressions.setArrayCreatedInTargetMethod(true);
            // getLastExpression is the newest Z3 term for this array, and the length constraint
            // below is attached to it.
            Expr<SeqSort<IntSort>> listExpr1 = sequenceValueExpressions.getLastExpression();

            //SET LENGTH
            Context context = z3ContextManager.getContext();
            // mkLength gives the sequence's length as an integer term. Equating it with the length
            // Value's integer expression ties the array size to that Value, so a length of 3
            // requires a three-element sequence.
            IntExpr lengthExpression = z3ContextManager.createIntExpr(arrayLengthValue);
            z3ContextManager.addConstraint(
                    context.mkEq(lengthExpression, context.mkLength(listExpr1))
            );
        }

        arrayNewInstruction.getArrayVariable().setRealValue(arrayVariable);
    }
}
