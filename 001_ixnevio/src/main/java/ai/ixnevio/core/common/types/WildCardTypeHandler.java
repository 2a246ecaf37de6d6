/*
 * Names a wildcard as an underscore followed by its bound's name: ? extends Number gives
 * "_Number", ? super Integer gives "_Integer" and a bare ? gives "_". The result does not
 * distinguish extends from super.
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.WildcardType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@AllArgsConstructor
public class WildCardTypeHandler implements TypeHandler {

  WildcardType wildcardType;

  @Override
  public String getNamedExpression() {
    StringBuilder expression = new StringBuilder("_");
    wildcardType.getExtendedType()
        .ifPresent(type -> expression.append(TypeFactory.getTypeHandler(type).getNamedExpression()));
    wildcardType.getSuperType()
        .ifPresent(type -> expression.append(TypeFactory.getTypeHandler(type).getNamedExpression()));
    return expression.toString();
  }

}
