/*
 * Lists the fully qualified names of Spring Web's request-mapping annotations.
 * isSpringMappingAnnotation compares a parsed annotation's full class name against each constant.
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

    public static boolean isSpringMappingAnnotation(final Annotation annotation) {
        // The match is exact on the full class name, so a bare "GetMapping" would not match.
        return Arrays.stream(SpringMappingAnnotation.values()).anyMatch(i -> i.annotation.equals(annotation.getFullClassName()));
    }
}
