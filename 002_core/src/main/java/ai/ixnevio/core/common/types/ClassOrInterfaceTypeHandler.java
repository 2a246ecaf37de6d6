/*
 * Builds a name for a class or interface type from three parts with no separators: its scope's
 * name, its own capitalized simple name, then each type argument's name. Every nested part is
 * named recursively through the factory.
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.ClassOrInterfaceType;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class ClassOrInterfaceTypeHandler implements TypeHandler {

    private final ClassOrInterfaceType classOrInterfaceType;

    @Override
    public String getNamedExpression() {
        StringBuilder builder = new StringBuilder();
        classOrInterfaceType.getScope()
            .ifPresent(type -> builder.append(TypeHandlerFactory.create(type)
                .getNamedExpression()));
        // Qualified names are parsed as a chain of scopes, so java.util.Map<String, Integer> gives
        // "JavaUtilMapStringInteger". A lowercase name is capitalized to keep the camel form.
        builder.append(StringUtils.capitalize(classOrInterfaceType.getNameAsString()));
        classOrInterfaceType.getTypeArguments()
            .ifPresent(nodeList -> nodeList.forEach(type -> builder.append(TypeHandlerFactory.create(type)
                .getNamedExpression())));
        return builder.toString();
    }
}
