/*
 * Describes a method by its name, parameter type strings and return type, and decides whether a
 * given name and parameter list refer to the same method. Matching first tries exact list
 * equality. If that fails, it compares position by position, ignoring generic arguments and
 * letting single-letter type variables on this method's side match java.lang.Object.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.common.util.TypeUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

public class SourceCodeMethodInfo {

    private final String name;

    private final List<String> parameters;

    private final String returnType;

    public SourceCodeMethodInfo(final String name, final List<String> parameters, final String returnType) {
        this.name = name;
        this.parameters = parameters;
        this.returnType = returnType;
    }

    public String getName() {
        return name;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public String getReturnType() {
        return returnType;
    }

    /**
     * For example, name foo with parameters [int, java.lang.String] and return type void gives
     * foo(int,java.lang.String): void.
     */
    public String getSignature() {
        return name + "(" + String.join(",", parameters) + "): " + returnType;
    }

    public boolean isSameMethod(final String name, final List<String> parameters) {
        return this.name.equals(name)
                && (this.parameters.equals(parameters) || hasSameParameterTypes(parameters));
    }

    private boolean hasSameParameterTypes(final List<String> parameters) {
        if (parameters.size() != this.parameters.size()) {
            return false;
        }
        var result = new AtomicBoolean(true);
        // Once result turns false, the && short-circuits and later positions are not compared. The
        // lambda goes through an AtomicBoolean because it cannot reassign a local variable.
        IntStream.range(0, parameters.size()).forEach(i -> result.set(result.get()
                && checkIfParameterIsSame(parameters.get(i), this.parameters.get(i), result.get())));
        return result.get();
    }

    /**
     * A null on either side leaves the incoming result unchanged, and an array on only one side
     * fails. Otherwise everything from the first '<' onward is dropped. For example,
     * java.util.List<String> against java.util.List<T> reduces both sides to java.util.List, which
     * match.
     */
    private boolean checkIfParameterIsSame(final String parameter1, final String parameter2, boolean result) {
        if (parameter1 != null && parameter2 != null) {
            if (TypeUtil.isArray(parameter1) && !TypeUtil.isArray(parameter2) ||
                    !TypeUtil.isArray(parameter1) && TypeUtil.isArray(parameter2)) {
                result = false;
            } else {
                int typeLength1 = parameter1.indexOf('<') != -1 ? parameter1.indexOf('<') : parameter1.length();
                int typeLength2 = parameter2.indexOf('<') != -1 ? parameter2.indexOf('<') : parameter2.length();

                var type1 = parameter1.substring(0, typeLength1);
                var type2 = parameter2.substring(0, typeLength2);
                // For example, a caller's java.lang.Object against this method's T matches, while
                // a caller's java.lang.String against T does not.
                type2 = type2.replaceAll(	// treat single letter (Java generics) like java.lang.Object
                        "\\b(?!\\?)\\w{1}\\b",
                        "java.lang.Object");

                if (!type1.equals(type2)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getSignature();
    }

}
