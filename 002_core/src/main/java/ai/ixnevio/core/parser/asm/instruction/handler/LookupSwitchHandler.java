/*
 * Handles a lookupswitch instruction by choosing one case and moving execution to that case's
 * target index. If the switch value is filled, it is matched directly against the case values. If
 * it is unfilled, the solver tries the unvisited cases in order. Visited cases are tracked in the
 * test-case path context under a key built from the instruction's index description and the case's
 * target index. Unless the instruction is marked branch-ignored, the chosen case's branch info is
 * recorded as a branch expression before the branch start is set.
 */
package ai.ixnevio.core.parser.asm.instruction.handler;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.MethodExecutionState;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction;
import ai.ixnevio.core.parser.asm.instruction.LookupSwitchInstruction.SwitchCase;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;
import ai.ixnevio.core.smt.z3.expression.creator.EqualityWithConversionCreator;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Picks the lookupswitch branch: the matching case for a known value, otherwise the first
// unvisited non-default case whose constraint can be added, falling back to the default case.
public class LookupSwitchHandler implements InstructionHandler {

  private static final Logger logger = LoggerFactory.getLogger(LookupSwitchHandler.class);

  @Override
  public void handle(MethodExecutionState methodExecutionState, ClassLoader classLoader,
                     Instruction instruction) {
    LookupSwitchInstruction switchInstruction = (LookupSwitchInstruction)instruction;
    Value value =
        methodExecutionState.getValueCreator().createValueFromParserStackValue(switchInstruction.getStackValue());
    SwitchCase foundCase;
    if (value.isFilled()) {
      foundCase = findCaseForValue(switchInstruction, value);
    } else {
      foundCase = findMatchingCase(switchInstruction, value, methodExecutionState);
    }

    if (!switchInstruction.isBranchIgnored()) {
      // The method name is attached only during symbolic execution. A case without branch info
      // yields a null expression, range and exp.
      String methodName = methodExecutionState.isSymbolicExecution() ? methodExecutionState.getMethodInformation().getName() : null;
      methodExecutionState.addBranchExpression(new BranchExpression(switchInstruction.getLineNumber(),
        (foundCase.getBranchInfo() != null ? foundCase.getBranchInfo().getExpression() : null), (foundCase.getBranchInfo() != null ? foundCase.getBranchInfo().getExpressionRange() : null), true,
        methodName, foundCase.getBranchInfo() != null ? foundCase.getBranchInfo().getExp() : null));
    }
    // This runs even when the branch is ignored, so execution always continues at the chosen
    // case's target.
    methodExecutionState.setBranchStart(foundCase.getTargetIndex());
  }

  private SwitchCase findMatchingCase(LookupSwitchInstruction instruction, Value value, MethodExecutionState methodExecutionState) {
    for (SwitchCase switchCase : instruction.getCases()) {
      // Cases that share a target index share this key, so once one of them is marked visited the
      // others are skipped too. For example, target 17 gives the index description followed by "
      // 17".
      String caseKey = instruction.getIndexDescription() + " " + switchCase.getTargetIndex();
      // Cases whose target equals the default's target are never tried here. The default is
      // returned after the loop instead, together with a failure reason.
      if (instruction.getDefaultCase().getTargetIndex() != switchCase.getTargetIndex()
          && !methodExecutionState.getTestCasePathContext().isPathVisited(caseKey)
          && tryCase(methodExecutionState, value, switchCase, caseKey, instruction)) {
        return switchCase;
      }
    }
    methodExecutionState.getSmtSolver()
        .addFailureReason(ExpressionCreatorFailureReasons.LOOKUP_SWITCH_INSTRUCTION_FAILURE);
    return instruction.getDefaultCase();
  }

  private boolean tryCase(MethodExecutionState methodExecutionState, Value value,
                          SwitchCase switchCase, String caseKey, LookupSwitchInstruction instruction) {
    try {
      // String and enum switches add only a failure reason and no constraint, yet the case still
      // counts as taken and is marked visited below. Branch-ignored switches likewise add nothing.
      if (instruction.isStringOrEnum()) {
        methodExecutionState.getSmtSolver()
            .addFailureReason(ExpressionCreatorFailureReasons.LOOKUP_SWITCH_STRING_ENUM_FAILURE, "enum");
      } else if(!instruction.isBranchIgnored()){
        methodExecutionState.getSmtSolver().addConstraint(new EqualityWithConversionCreator(value,
            ValueCreator.createValueInt(switchCase.getCaseValue()), true));
      }
      methodExecutionState.getTestCasePathContext().markPathVisited(caseKey);
      return true;// constraint was able to be attempted/solved on
    } catch (ConstraintNotSolvedException nse) {
      // Constraint could not be solved
      logger.debug("Constraint would not solve the problem. Will try next case of default.", nse);
      return false;
    }
  }

  private SwitchCase findCaseForValue(LookupSwitchInstruction instruction, Value value) {
    // A char content is widened to its int code, so 'A' becomes 65 and can be compared with the
    // integer case values. If no case matches, the default case is returned.
    Integer switchValue = (value.getContentValue() instanceof Character)
        ? ((Character)value.getContentValue()).charValue()
        : (Integer)value.getContentValue();
    return instruction.getCases().stream()
        .filter(switchCase -> switchValue.equals(switchCase.getCaseValue()))
        .findFirst()
        .orElseGet(instruction::getDefaultCase);
  }
}
