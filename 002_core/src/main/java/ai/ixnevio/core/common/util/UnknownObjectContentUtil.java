package ai.ixnevio.core.common.util;

import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContentExtraInfo;
import ai.ixnevio.core.parser.asm.metadata.MetadataExtractor;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnknownObjectContentUtil {
  private final ClassLoader classLoader;

  public UnknownObjectContentUtil(final ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Computes the extra info once and stores it on the passed content object. Later calls return
   * the stored instance without looking at the class again.
   */
  public UnknownObjectContentExtraInfo getExtraInfo(UnknownObjectContent unknownObjectContent) {
    if (unknownObjectContent.getExtraInfo() == null) {
      unknownObjectContent.setExtraInfo(
          createExtraInfoRelatedToGetterSetterAndConstructors(unknownObjectContent.getTarget()));
    }
    return unknownObjectContent.getExtraInfo();
  }

  private UnknownObjectContentExtraInfo createExtraInfoRelatedToGetterSetterAndConstructors(
      String target) {
    final ClassWrapper targetClassWrapper = ClassWrapperCache.getClassWrapper(classLoader, target);
    final Map<String, FieldProperties> targetFields = targetClassWrapper.convertFields();

    // These flags are set on the same map that goes into the result, so the changes made here are
    // what callers see.
    for (Map.Entry<String, FieldProperties> entry : targetFields.entrySet()) {
      String fieldName = entry.getKey();
      if (targetClassWrapper.getGetterDescriptor(fieldName, true) != null) {
        entry.getValue().setHasGetterOrEquivalent(true);
      }
      if (targetClassWrapper.getSetterDescriptor(fieldName, true) != null) {
        entry.getValue().setHasSetterOrEquivalent(true);
      }
    }

    final List<ParserMethodMetadata> constructors;
    final List<ParserMethodMetadata> factoryMethods;

    // Abstract classes and interfaces cannot be instantiated with new, so public constructors are
    // looked up only for concrete classes.
    final boolean isClassCreatableWithNew =
        !targetClassWrapper.isAbstract() && !targetClassWrapper.isInterface();
    if (isClassCreatableWithNew) {
      constructors =
          MetadataExtractor.getInstance().findPublicConstructors(classLoader, target);
      updateRelatedFieldArgumentInfo(constructors, targetFields);

      factoryMethods =
          MetadataExtractor.getInstance()
              .findPublicStaticMethodsReturningType(classLoader, target);
      updateRelatedFieldArgumentInfo(factoryMethods, targetFields);

    } else {
      constructors = new ArrayList<>();
      boolean isFunctionType = new TypeUtil(classLoader).isFunctionType(target);
      // Function types get neither constructors nor factories, so both lists end up empty.
      if (isFunctionType) {
        factoryMethods = new ArrayList<>();
      } else {
        // get basic factories only when the type isn't creatable with `new` e.g. abstract classes
        factoryMethods =
            MetadataExtractor.getInstance().findBasicStaticFactories(classLoader, target);
        updateRelatedFieldArgumentInfo(factoryMethods, targetFields);
      }
    }

    return new UnknownObjectContentExtraInfo(targetFields, constructors, factoryMethods);
  }

  /**
   * A field is flagged when any listed method has a parameter with the same name as the field.
   * Only the name is compared, not the type, so a matching name alone is enough.
   */
  private void updateRelatedFieldArgumentInfo(
      List<ParserMethodMetadata> methodMetadataList,
      Map<String, FieldProperties> fieldPropertiesMap) {
    for (ParserMethodMetadata parserMethodMetadata : methodMetadataList) {
      List<ParserMethodParameter> parameters = parserMethodMetadata.getParameters();
      for (ParserMethodParameter parameter : parameters) {
        if (fieldPropertiesMap.containsKey(parameter.getName())) {
          FieldProperties fieldProperties = fieldPropertiesMap.get(parameter.getName());
          fieldProperties.setHasConstructorArgument(true);
        }
      }
    }
  }
}
