/*
 * Chooses the TypeHandler for a parsed JavaParser type by checking its concrete class. The
 * handlers call back into it to name nested types, so a composite name is built recursively from
 * the names of its parts.
 */
package ai.ixnevio.core.common.types;

import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.UnionType;
import com.github.javaparser.ast.type.WildcardType;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class TypeFactory {

  public static TypeHandler getTypeHandler(Type type) {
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
      return new WildCardTypeHandler(wildcardType);
    }

    // Types that match none of the checks, such as void or var, all get the name "DefaultType".
    return new DefaultTypeHandler();

  }

}
