/*
 * Names a primitive type by its source keyword with the first letter capitalized, so int becomes
 * "Int" and boolean becomes "Boolean".
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.PrimitiveType;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@RequiredArgsConstructor
public class PrimitiveTypeHandler implements TypeHandler {

  private final PrimitiveType primitiveType;

  @Override
  public String getNamedExpression() {
    return StringUtils.capitalize(primitiveType.asString());
  }

}
