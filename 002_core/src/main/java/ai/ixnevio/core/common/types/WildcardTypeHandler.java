/*
 * Names a wildcard type argument as "_" followed by the name of its extends bound and then its
 * super bound, where either one is present.
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.WildcardType;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class WildcardTypeHandler implements TypeHandler {

    WildcardType wildcardType;

    @Override
    public String getNamedExpression() {
        StringBuilder builder = new StringBuilder("_");
        wildcardType.getExtendedType()
            .ifPresent(refType -> {
                builder.append(TypeHandlerFactory.create(refType)
                    .getNamedExpression());
            });
        // A bare ? yields only "_", and ? extends Duration yields "_Duration", so the underscore
        // marks the wildcard even when it has no bound.
        wildcardType.getSuperType()
            .ifPresent(refType -> {
                builder.append(TypeHandlerFactory.create(refType)
                    .getNamedExpression());
            });
        return builder.toString();
    }
}
