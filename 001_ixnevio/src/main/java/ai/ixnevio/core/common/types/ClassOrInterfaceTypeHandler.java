/*
 * Names a class or interface type by concatenating, with no separators, the scope's name, the
 * capitalized simple name and then each type argument's name, with nested parts named through
 * TypeFactory.
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.ClassOrInterfaceType;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@RequiredArgsConstructor
public class ClassOrInterfaceTypeHandler implements TypeHandler {

  private final ClassOrInterfaceType classOrInterfaceType;

  @Override
  public String getNamedExpression() {
    StringBuilder expression = new StringBuilder();
    // For Map.Entry<String, Integer> the scope gives "Map", then "Entry", then "String" and
    // "Integer", yielding "MapEntryStringInteger".
    classOrInterfaceType.getScope()
        .ifPresent(type -> expression.append(TypeFactory.getTypeHandler(type).getNamedExpression()));
    expression.append(StringUtils.capitalize(classOrInterfaceType.getNameAsString()));
    classOrInterfaceType.getTypeArguments()
        .ifPresent(types -> types
            .forEach(
                type -> expression.append(TypeFactory.getTypeHandler(type).getNamedExpression())));
    return expression.toString();
  }

}
