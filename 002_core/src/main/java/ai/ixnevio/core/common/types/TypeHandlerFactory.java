/*
 * Picks a name-building handler for a JavaParser type by its concrete kind. The handlers call
 * create again for their nested types, so a whole type tree is walked recursively and the pieces
 * are concatenated in source order. Kinds not listed here, such as void or var, get the fixed
 * default name.
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.UnionType;
import com.github.javaparser.ast.type.WildcardType;

public final class TypeHandlerFactory {

    /**
     * Throwing here also blocks reflective construction of this static-only class.
     */
    private TypeHandlerFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Helper method that creates a {@link TypeHandler} based on {@link Type} given.
     * 
     * @param type being passed
     * @return a {@link TypeHandler} based on the {@link Type} passed.
     */
    public static TypeHandler create(Type type) {
        // The checked kinds are distinct subclasses, so at most one branch matches. A null type
        // matches none of them and gets the default handler.
        if (type instanceof UnionType unionType) {
            return new UnionTypeHandler(unionType);
        }
        if (type instanceof ClassOrInterfaceType classOrInterfaceType) {
            return new ClassOrInterfaceTypeHandler(classOrInterfaceType);
        }
        if (type instanceof ArrayType arrayType) {
            return new ArrayTypeHandler(arrayType);
        }
        if (type instanceof PrimitiveType primitiveType) {
            return new PrimitiveTypeHandler(primitiveType);
        }
        if (type instanceof WildcardType wildcardType) {
            return new WildcardTypeHandler(wildcardType);
        }
        return new DefaultTypeHandler();
    }

}
