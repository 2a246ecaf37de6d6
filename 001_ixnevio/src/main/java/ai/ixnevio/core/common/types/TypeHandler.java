package ai.ixnevio.core.common.types;

/**
 * Implementations recurse through TypeHandlerFactory, so a nested type's name is its parts' names
 * joined with no separator.
 */
public interface TypeHandler {

    /**
     * Extracts a name expression from a given {@link com.github.javaparser.ast.type.Type}
     * Ex.
     * classorInterfaceHandler --> Map&lt;OuterClass&lt;AnotherClass, ? extends Duration&gt;, String[]&gt;
     * will return MapOuterClassAnotherClass_DurationStringArray
     * 
     * @return {@link String} representation of the expression
     */
    public String getNamedExpression();
}
