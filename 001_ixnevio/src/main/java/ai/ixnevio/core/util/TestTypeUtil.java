/*
 * Answers two test-type questions. It checks whether a class counts as a controller by using the
 * cached class metadata, and it checks whether any annotation's simple name appears in a given
 * list of REST verb names.
 */
package ai.ixnevio.core.util;

import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.model.Annotation;

import java.util.List;

import lombok.experimental.UtilityClass;

/*
It contains utilities related to test type, to describe data related to different kind of test code.
 */
@UtilityClass
public final class TestTypeUtil {

    public static boolean isController(String fullClassName) {
        return MethodMetadataExtractorCache.getInstance().getClassMetadata(fullClassName).isController();
    }

    /**
     * Annotations are matched by simple name only, so "x.y.GetMapping" matches the entry
     * "GetMapping". Annotations whose full class name is null are skipped, and an empty annotation
     * list returns false.
     */
    public static boolean hasAnyAnnotation(List<Annotation> annotations, List<String> restApiVerbs) {
        for (var annotation : annotations) {
            var qualifiedName = annotation.getFullClassName();
            if (qualifiedName == null) {
                continue;
            }
            var lastName = getLastName(qualifiedName);
            if (restApiVerbs.contains(lastName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, "a.b.PostMapping" becomes "PostMapping"; a name without a dot is returned
     * unchanged.
     */
    private static String getLastName(String qualifiedName) {

        return qualifiedName.indexOf('.') == -1 ?
                qualifiedName :
                qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
    }
}
