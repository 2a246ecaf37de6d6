/*
 * Lists the fully qualified names of the Spring web request mapping annotations and tests whether
 * a parsed annotation is one of them.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.parser.model.Annotation;

import java.util.Arrays;

public enum SpringMappingAnnotation {

    POST_MAPPING("org.springframework.web.bind.annotation.PostMapping"),
    GET_MAPPING("org.springframework.web.bind.annotation.GetMapping"),
    PUT_MAPPING("org.springframework.web.bind.annotation.PutMapping"),
    REQUEST_MAPPING("org.springframework.web.bind.annotation.RequestMapping"),
    PATCH_MAPPING("org.springframework.web.bind.annotation.PatchMapping"),
    DELETE_MAPPING("org.springframework.web.bind.annotation.DeleteMapping");

    public final String annotation;

    SpringMappingAnnotation(String annotation) {

        this.annotation = annotation;
    }

    /**
     * Compares the annotation's full class name exactly against each constant, so a simple name
     * such as GetMapping does not match.
     */
    public static boolean isSpringMappingAnnotation(Annotation annotation) {

        return Arrays.stream(SpringMappingAnnotation.values())
                .anyMatch(mappingAnnotation -> mappingAnnotation.annotation.equals(annotation.getFullClassName()));
    }
}
