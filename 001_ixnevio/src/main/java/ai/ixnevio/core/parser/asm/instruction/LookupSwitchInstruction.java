/*
 * Models a lookup switch: the stack value being switched on, a default case, and a list of
 * CaseExpression records. Each record maps a constant to the index of the instruction jumped to
 * and to its source expression. The evaluated value is the only stack value exposed, and it drives
 * getMinRealValueUpdated. isStringSwitch and isEnumSwitch classify the switch by comparing that
 * value's reference with fixed marker strings.
 */
package ai.ixnevio.core.parser.asm.instruction;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.data.InstructionInfo;
import ai.ixnevio.core.parser.source.SourceCodeBranchExpressionWithRange;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LookupSwitchInstruction extends Instruction {

    //value evaluated to run the switch
    private final StackValue evaluated;
    /**
     * Kept apart from casesExpressions, so the case list holds only the explicit constants.
     */
    private final CaseExpression defaultExpression;
    private final List<CaseExpression> casesExpressions;
    private SourceCodeBranchExpressionWithRange expression;


    public LookupSwitchInstruction(final int lineNumber, final String label, final int index,
                                   final String instruction, final StackValue evaluated,
                                   final CaseExpression defaultExpression, final List<CaseExpression> casesExpressions){
        super(new InstructionInfo(lineNumber,label,index,instruction));
        this.evaluated = evaluated;
        this.defaultExpression = defaultExpression;
        this.casesExpressions = casesExpressions;
    }

    @Override
    public List<StackValue> getListStackValueEvaluated() {
        // List.of rejects null elements, so evaluated must be non-null here and in
        // getMinRealValueUpdated.
        return List.of(evaluated);
    }

    @Override
    public String buildFingerprint() {
        // Includes the source expression, so the fingerprint differs before and after
        // setExpression is called.
        return toString();
    }

    @Override
    public String toString() {
        return "LookupSwitchInstruction" +
                "{" +
                "evaluated='" + evaluated + '\'' +
                ", defaultExpression='" + defaultExpression + '\'' +
                ", casesExpressions='" + casesExpressions + '\'' +
                "expression=" + expression +
                '}';
    }

    //Const passed is equal to the hashCode of the string
    public boolean isStringSwitch(){
        // The literal sits on the left of equals, so a null reference yields false instead of
        // throwing.
        return "hashcode-returned-from-string".equals(getEvaluated().getReference());
    }

    public boolean isEnumSwitch(){
        return "index-from-array-of-ordinal-returned-from-enum".equals(getEvaluated().getReference());
    }

    /**
     * As a record, it gets equals and hashCode over all three components; caseIndex is boxed,
     * unlike gotoIndex.
     */
    public record CaseExpression(
            Integer caseIndex, //constant value
            int gotoIndex, //index of the instruction moved to next when last case instruction is seen
            SourceCodeBranchExpressionWithRange expression){

        @Override
        public String toString() {
            return "CaseExpression=" +
                    "{" +
                    "caseIndex=" + caseIndex +
                    "gotoIndex" + gotoIndex +
                    "expression" + expression +
                    '}';
        }
    }
}
