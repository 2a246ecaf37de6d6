/*
 * Pairs the field stack values recorded for one class with its parent class name, which the
 * registry follows upward during lookups.
 */
package ai.ixnevio.core.parser.asm.analyzer.field;

import java.util.List;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FieldStackValueByClass {
    List<FieldStackValue> fieldStackValueList;
    String parentClassName;
}
