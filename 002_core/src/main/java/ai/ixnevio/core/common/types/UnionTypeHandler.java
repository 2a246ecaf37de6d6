/*
 * Names a union type, as written in a multi-catch clause, by naming each alternative through the
 * factory and joining the results with "Or". For example, IOException | SQLException becomes
 * "IOExceptionOrSQLException".
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.UnionType;

import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UnionTypeHandler implements TypeHandler {

    private final UnionType unionType;

    @Override
    public String getNamedExpression() {
        return unionType.getElements()
            .stream()
            .map(type -> TypeHandlerFactory.create(type)
                .getNamedExpression())
            .collect(Collectors.joining("Or"));
    }
}
