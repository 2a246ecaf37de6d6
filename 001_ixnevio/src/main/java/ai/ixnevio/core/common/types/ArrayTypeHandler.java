/*
 * Names an array type by naming each Type child node through TypeFactory and appending "Array".
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.Type;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor
public class ArrayTypeHandler implements TypeHandler {

  private final ArrayType arrayType;

  @Override
  public String getNamedExpression() {
    StringBuilder expression = new StringBuilder();
    // Only child nodes that are types contribute; int[] yields "IntArray", and int[][] yields
    // "IntArrayArray" because its component is itself an array.
    arrayType.getChildNodes().forEach(node -> {
      if (node instanceof Type type) {
        expression.append(TypeFactory.getTypeHandler(type).getNamedExpression());
      }
    });
    expression.append("Array");
    return expression.toString();
  }

}
