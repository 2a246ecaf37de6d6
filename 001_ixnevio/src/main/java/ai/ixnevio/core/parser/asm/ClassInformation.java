/*
 * Holds the parsed model of one class (names, source file, generic declaration, methods and
 * fields) and, at construction, indexes the methods by their identification so a method can be
 * found by identification without scanning the list.
 */
package ai.ixnevio.core.parser.asm;

import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Contains the data model for a class
 */
@Data
public class ClassInformation {
    private final String completeName;
    private final String packageName;
    private final String sourceFile;
    private final String genericType;
    private final List<MethodInformation> methods;
    private final List<FieldStackValue> fields;
    private final Map<MethodIdentification, MethodInformation> methodSignatureInfo = new HashMap<>();

    public ClassInformation(String completeName, String packageName, String sourceFile, String genericType,
                            List<MethodInformation> methods, List<FieldStackValue> fields) {
        this.completeName = completeName;
        this.packageName = packageName;
        this.sourceFile = sourceFile;
        this.genericType = genericType;
        this.methods = methods;
        this.fields = fields;
        // putIfAbsent keeps the first method for a repeated identification, so the earlier list
        // entry wins in the map.
        methods.forEach(method -> methodSignatureInfo.putIfAbsent(method.getMethodIdentification(), method));
    }

    public String getSimpleName() {
        // For example, "a.b.Foo" with package "a.b" gives "Foo".
        return completeName.replace(packageName + ".", "");
    }
}
