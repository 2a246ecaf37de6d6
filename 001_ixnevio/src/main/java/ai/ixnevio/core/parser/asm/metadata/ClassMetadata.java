/*
 * Holds what the parser knows about one class, namely owner and super names, methods, fields and
 * annotations, and answers whether the class is a controller.
 */
package ai.ixnevio.core.parser.asm.metadata;

import ai.ixnevio.core.parser.model.Annotation;
import ai.ixnevio.core.util.TestTypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Contains metadata needed by the parser on the class being parsed.
 */
@Data
public class ClassMetadata {

  private final String owner;
  private final String superName;
  private final List<MethodMetadata> methods;
  private final List<Annotation> classAnnotations;
  private final Map<String, FieldMetadata> fields;

  private static final List<String> REST_CONTROLLERS =
      Arrays.asList("RestController", "Controller");

  public ClassMetadata(
      String owner, String superName, List<MethodMetadata> methods, Map<String, FieldMetadata> fields) {
    this.owner = owner;
    this.superName = superName;
    this.methods = methods;
    this.fields = fields;
    // Annotations are not a constructor argument, so the list starts empty and can be added to
    // through getClassAnnotations.
    this.classAnnotations = new ArrayList<>();
  }


  /**
   * Prints only owner and super name, leaving out methods, fields and annotations.
   */
  @Override
  public String toString() {
    return "ParserClassMetadata{"
        + "owner='"
        + owner
        + '\''
        + ", superName='"
        + superName
        + '\''
        + '}';
  }

  /**
   * Checks the class annotations against both names in REST_CONTROLLERS.
   */
  public boolean isController() {
    return TestTypeUtil.hasAnyAnnotation(getClassAnnotations(), REST_CONTROLLERS);
  }
}
