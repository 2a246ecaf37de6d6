/*
 * Pairs one class's recorded field values with its parent class name, letting field lookups climb
 * the class hierarchy.
 */
package ai.ixnevio.core.parser.asm.analyzer.field;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class FieldStackValueByClass {
    List<FieldStackValue> fieldStackValueList;
    String parentClassName;
}
