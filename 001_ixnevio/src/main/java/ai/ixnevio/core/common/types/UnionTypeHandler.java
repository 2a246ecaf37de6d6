/*
 * Names a multi-catch union type by naming each alternative in order and joining them with "Or",
 * so IOException | SQLException becomes "IOExceptionOrSQLException".
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.UnionType;

import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode
@RequiredArgsConstructor
public class UnionTypeHandler implements TypeHandler {

  private final UnionType unionType;

  @Override
  public String getNamedExpression() {
    return unionType.getElements()
        .stream()
        .map(type -> TypeFactory.getTypeHandler(type).getNamedExpression())
        .collect(Collectors.joining("Or"));
  }

}
