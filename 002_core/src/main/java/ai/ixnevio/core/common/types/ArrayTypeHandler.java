/*
 * Builds a name for an array type from its element type and the suffix "Array". Each child node
 * that is a type is named through the factory, so int[] gives "IntArray" and String[][] gives
 * "StringArrayArray".
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.Type;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ArrayTypeHandler implements TypeHandler {

    private final ArrayType arrayType;

    @Override
    public String getNamedExpression() {
        StringBuilder builder = new StringBuilder();
        arrayType.getChildNodes().forEach(node -> {
            // Only child nodes that are types add text; any other child node is skipped.
            if (node instanceof Type type) {
                builder.append(TypeHandlerFactory.create(type)
                    .getNamedExpression());
            }
        });
        builder.append("Array");
        return builder.toString();
    }
}
