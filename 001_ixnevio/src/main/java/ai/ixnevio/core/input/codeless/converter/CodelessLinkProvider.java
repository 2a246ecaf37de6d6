/*
 * Builds link ranges that mark where a class, method or field name occurs in a rendered code
 * string. Each range runs from the first index of the token in the target, end exclusive, to that
 * index plus the token length.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.input.codeless.form.CodelessClassLink;
import ai.ixnevio.core.input.codeless.form.CodelessFieldLink;
import ai.ixnevio.core.input.codeless.form.CodelessMethodLink;

import java.util.LinkedHashSet;
import java.util.Set;

public class CodelessLinkProvider {

    /**
     * Returns two links in insertion order, method link first. For target "Foo.bar()", token "Foo"
     * and method "bar", the links are method 4 to 7 and class 0 to 3.
     */
    public Set<CodelessClassLink> getCodelessClassAndMethodLink(String target, String classNameToken, String fullClassName, String methodName) {
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        links.add(getCodelessMethodLink(target, fullClassName, methodName));
        links.add(getCodelessClassLink(target, classNameToken, fullClassName));
        return links;
    }

    public Set<CodelessClassLink> getCodelessClassAndFieldLink(String target, String classNameToken, String fullClassName, String fieldName) {
        Set<CodelessClassLink> links = new LinkedHashSet<>();
        links.add(getCodelessFieldLink(target, fullClassName, fieldName));
        links.add(getCodelessClassLink(target, classNameToken, fullClassName));
        return links;
    }

    public CodelessClassLink getCodelessClassLink(String target, String classNameToken, String fullClassName) {
        // indexOf finds the first occurrence only, so a token that also appears earlier in the
        // string, for example inside another name, is linked at that earlier spot.
        int classNameStart = target.indexOf(classNameToken);
        int classNameEnd = classNameStart + classNameToken.length();
        return new CodelessClassLink(classNameStart, classNameEnd, fullClassName);
    }

    public CodelessClassLink getCodelessMockClassLink(String target, String classNameToken, String fullClassName) {
        int classNameStart = target.indexOf(classNameToken);
        // The range is widened by the length of ".class" to cover the class literal. For
        // "mock(Foo.class)" with token "Foo", the range is 5 to 14.
        int classNameEnd = classNameStart + classNameToken.length() + ".class".length();
        return new CodelessClassLink(classNameStart, classNameEnd, fullClassName);
    }

    public CodelessMethodLink getCodelessMethodLink(String target, String fullClassName, String methodName) {
        // Like the class link, this matches the first occurrence of the method name in the target
        // string.
        int methodNameStart = target.indexOf(methodName);
        int methodNameEnd = methodNameStart + methodName.length();
        return new CodelessMethodLink(methodNameStart, methodNameEnd, fullClassName, methodName);
    }

    public CodelessFieldLink getCodelessFieldLink(String target, String fullClassName, String fieldName) {
        int fieldNameStart = target.indexOf(fieldName);
        int fieldNameEnd = fieldNameStart + fieldName.length();
        return new CodelessFieldLink(fieldNameStart, fieldNameEnd, fullClassName, fieldName);
    }

}
