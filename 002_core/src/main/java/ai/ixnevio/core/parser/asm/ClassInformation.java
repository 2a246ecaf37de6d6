/*
 * Holds the analysed model of one class: its names, source file, class-level generic, methods,
 * annotations and fields. It also holds a lookup map from method signature key to method, which is
 * built once in the constructor. The getters return the stored lists and map themselves, so a
 * caller that changes them changes this object. The Lombok-generated equals, hashCode and toString
 * cover every field, including the derived map.
 */
package ai.ixnevio.core.parser.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class ClassInformation {

    private final String completeName;
    private final String packageName;
    private final String sourceFile;
    private final String genericType;
    private final List<MethodInformation> methods;
    private final List<AnnotationInformation> classAnnotations;
    private final List<FieldStackValue> fields;
    /**
     * Derived index filled only in the constructor; it does not follow later changes to the
     * methods list.
     */
    private final Map<MethodSignatureKey, MethodInformation> methodSignatureInfo = new HashMap<>();

    public ClassInformation(String completeName, String packageName, String sourceFile, String genericType, List<MethodInformation> methods, List<AnnotationInformation> classAnnotations, List<FieldStackValue> fields) {
        this.completeName = completeName;
        this.packageName = packageName;
        this.sourceFile = sourceFile;
        this.genericType = genericType;
        this.methods = methods;
        this.classAnnotations = classAnnotations;
        this.fields = fields;
        // putIfAbsent keeps the first method for each key, so a later method with an equal key
        // stays in the list but cannot be reached through the map.
        methods.forEach(methodInformation -> methodSignatureInfo.putIfAbsent(methodInformation.getMethodIdentification(), methodInformation));
    }

    public String getSimpleName() {
        // Removes the package plus a dot: complete name a.b.Foo with package a.b gives Foo.
        // replace removes every occurrence, not only the prefix.
        return this.completeName.replace(this.packageName + ".", "");
    }

    public String getCompleteName() {
        return completeName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getGenericType() {
        return genericType;
    }

    public List<MethodInformation> getMethods() {
        return methods;
    }

    public List<AnnotationInformation> getClassAnnotations() {
        return classAnnotations;
    }

    public List<FieldStackValue> getFields() {
        return fields;
    }

    public Map<MethodSignatureKey, MethodInformation> getMethodSignatureInfo() {
        return methodSignatureInfo;
    }
}
