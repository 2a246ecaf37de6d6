/*
 * String constant holding the fully qualified name of Spring's ResponseEntity class.
 */
package ai.ixnevio.core.parser;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ParserConstants {
    public static final String SPRING_RESPONSE_ENTITY_CLASS = "org.springframework.http.ResponseEntity";
}
