/*
 * Names a primitive type by capitalizing its source form, so int becomes "Int" and boolean becomes
 * "Boolean".
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.PrimitiveType;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class PrimitiveTypeHandler implements TypeHandler {

    private final PrimitiveType primitiveType;

    @Override
    public String getNamedExpression() {
        return StringUtils.capitalize(primitiveType.asString());
    }
}
