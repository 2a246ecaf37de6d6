/*
 * Turns ASM annotation nodes into AnnotationInformation records that hold the annotation's class
 * name and its element values rendered as strings. A null input gives an empty list; otherwise the
 * result comes from Stream.toList and cannot be modified. ASM stores element values as one flat
 * list alternating name and value, which is why the loop steps by two and reads the value at i +
 * 1.
 */
package ai.ixnevio.core.parser.asm.analyzer.annotation;

import ai.ixnevio.core.parser.asm.util.AsmClassUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;

public class AnnotationsAnalyzer {

    public List<AnnotationInformation> getAnnotations(final List<AnnotationNode> visibleAnnotations) {
        return visibleAnnotations == null
                ? List.of()
                : visibleAnnotations.stream()
                .map(annotationNode -> {
                    final String className = AsmClassUtil.getClassName(Type.getType(annotationNode.desc));
                    Map<String, String> values = new HashMap<>();
                    if (annotationNode.values != null) {
                        for (int i = 0; i < annotationNode.values.size(); i += 2) {
                            String key = annotationNode.values.get(i).toString();
                            Object value = annotationNode.values.get(i + 1);
                            String valueStr;
                            // ASM gives an enum constant as a two-element String array of type
                            // descriptor and constant name. It becomes the class name from
                            // AsmClassUtil.getClassName, a dot and the constant name, e.g.
                            // {Ljava/lang/annotation/RetentionPolicy;, RUNTIME} ends in
                            // RetentionPolicy.RUNTIME.
                            if (value instanceof String[] array) {
                                valueStr = AsmClassUtil.getClassName(Type.getType(array[0])) + "." + array[1];
                            } else if (value instanceof List<?> valuesEnum) {
                                // Array values arrive as a List. Only a list whose first element
                                // is an enum constant is rendered element by element, as in
                                // [Foo.A, Foo.B]; an empty list or a list of other values uses
                                // toString, giving for example [] or [1, 2].
                                if (!valuesEnum.isEmpty() && valuesEnum.get(0) instanceof String[]) {
                                    List<String> valuesStr = new ArrayList<>();
                                    for (final Object o : valuesEnum) {
                                        String[] enumConstant = (String[]) o;
                                        valuesStr.add(AsmClassUtil.getClassName(Type.getType(enumConstant[0])) + "." + enumConstant[1]);
                                    }
                                    valueStr = valuesStr.toString();
                                } else {
                                    valueStr = value.toString();
                                }
                            } else {
                                // Primitives, strings, Type objects and nested annotation nodes
                                // all fall back to their own toString.
                                valueStr = value.toString();
                            }
                            values.put(key, valueStr);
                        }
                    }
                    return new AnnotationInformation(className, values);
                })
                .toList();
    }
}
