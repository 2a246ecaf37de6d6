/*
 * Evaluates a negation instruction for the symbolic executor. It first creates a result value and
 * binds it to the instruction's result slot. If the operand is numeric with known content, the
 * negated constant is stored directly. Otherwise a NegateCreator is registered with the SMT solver
 * so the relation is built symbolically.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.NegInstruction;
import ai.ixnevio.core.smt.z3.expression.creator.arithmetic.NegateCreator;

public class NegationInstructionHandler
    implements InstructionHandler {

  @Override
  public void handle(
      MethodExecutionState execution,
      ClassLoader loader,
      Instruction i) {
    NegInstruction instruction = (NegInstruction) i;

    Value value = execution.getValueFactory().createValueFromParserStackValue(instruction.getValue());
    Value returnValue =
        execution
            .getValueFactory()
            .createNewValue(
                    instruction.getResultValue().getClassType(), instruction.getResultValue().getGenericType());
    // The result is bound to the stack slot before its content is known, so the slot and the
    // branches below share the same Value object.
    instruction.getResultValue().updateValue(returnValue);

    // Operands that are not numbers leave the result as the fresh, empty value created above.
    if(TypeUtil.isNumber(value.getValueType())){
      if(value.isFilled()){
        Number content = (Number) value.getContentValue();
        // The case is chosen by the result's type, not the operand's. The content is parsed from
        // its string form, so an Integer 5 gives "5" and then -5.
        Content negationContent = negatedContent(returnValue.getValueType(), content);
        returnValue.setContent(negationContent);
        returnValue.setFixed(true);
        returnValue.setUuid(null);
      } else {
        execution.getSmtSolver().addExpressionCreator(
            new NegateCreator(value, instruction.isFloatingPoint(), returnValue));
      }
    }
  }

  private Content negatedContent(String valueType, Number content) {
    Content negationContent = null;
    // Only int, float, long and double are handled; any other type name leaves the content null.
    // Integer negation follows Java's rules, so Integer.MIN_VALUE times -1 wraps back to
    // Integer.MIN_VALUE.
    switch (valueType){
      case "int" -> {
        int value = Integer.parseInt(content.toString()) * -1;
        negationContent = RegularContent.create(value);
      }
      case "float" -> {
        float value = Float.parseFloat(content.toString()) * -1F;
        negationContent = RegularContent.create(value);
      }
      case "long" -> {
        long value = Long.parseLong(content.toString()) * -1L;
        negationContent = RegularContent.create(value);
      }
      case "double" -> {
        double value = Double.parseDouble(content.toString()) * -1D;
        negationContent = RegularContent.create(value);
      }
    }
    return negationContent;
  }
}
