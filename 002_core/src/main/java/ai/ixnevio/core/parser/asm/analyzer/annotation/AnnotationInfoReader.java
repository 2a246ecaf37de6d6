/*
 * Turns ASM annotation nodes into AnnotationInformation objects, converting the descriptor to a
 * class name and flattening each element value into a string. Enum constants and lists of enum
 * constants get readable names, and every other value falls back to its own toString.
 */
package ai.ixnevio.core.parser.asm.analyzer.annotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.ixnevio.core.parser.asm.util.TypeNameUtil;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;

public class AnnotationInfoReader {

    public List<AnnotationInformation> toAnnotationInfos(List<AnnotationNode> annotationNodes) {
        // A null list, as ASM gives when a member has no visible annotations, yields an empty
        // list.
        if (annotationNodes == null) {
            return List.of();
        }
        return annotationNodes.stream().map(annotationNode -> {
            String completeName = TypeNameUtil.toClassName(Type.getType(annotationNode.desc));

            Map<String, String> values = new HashMap<>();
            if (annotationNode.values != null) {
                // ASM stores values as alternating name and value entries, so the loop steps by
                // two and reads the pair at i and i + 1.
                for (int i = 0; i < annotationNode.values.size(); i = i + 2) {
                    String key = annotationNode.values.get(i).toString();
                    Object obj = annotationNode.values.get(i + 1);
                    String value;
                    // An enum constant arrives as {descriptor, constant name}, so
                    // {"Lcom/x/Color;", "RED"} becomes the converted class name, a dot, then RED.
                    if (obj instanceof String[] arr) {
                        value = TypeNameUtil.toClassName(Type.getType(arr[0])) + "." + arr[1];
                    } else if (obj instanceof List && !((List<?>) obj).isEmpty() && ((List<?>) obj).get(0) instanceof String[]) {
                        List<String> valueList = new ArrayList<>();
                        for (String[] item : (List<String[]>) obj) {
                            valueList.add(TypeNameUtil.toClassName(Type.getType(item[0])) + "." + item[1]);
                        }
                        value = valueList.toString();
                    } else {
                        value = obj.toString();
                    }
                    values.put(key, value);
                }
            }
            return new AnnotationInformation(completeName, values);
        }).toList();
    }

}
