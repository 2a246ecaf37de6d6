/*
 * Builds, and caches on an UnknownObjectContent, a summary of how its target class can be filled
 * in: which fields have a getter or setter, which public constructors and static factories take a
 * parameter named like a field, and whether a builder can set fields. getExtraInfo computes the
 * summary once through createExtraInfoForGetterSetterConstructorAndBuilder and stores it on the
 * content, so later calls return the stored object. Computing it reads the class from the
 * ClassWrapperCache singleton and method data from the MethodMetadataExtractorCache singleton, so
 * both must already know the target. Field flags are set in place on the map from convertFields,
 * and that same map goes into the result.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContentExtraInfo;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class UnknownObjectContentUtil {

  private UnknownObjectContentUtil() {
  }

  public static UnknownObjectContentExtraInfo getExtraInfo(UnknownObjectContent unknownObjectContent) {
    // Only a missing value triggers the work, so extra info set earlier, by this method or
    // elsewhere, is kept and never recomputed.
    if (unknownObjectContent.getExtraInfo() == null) {
      unknownObjectContent.setExtraInfo(
          createExtraInfoForGetterSetterConstructorAndBuilder(unknownObjectContent.getTarget()));
    }
    return unknownObjectContent.getExtraInfo();
  }

  /**
   * Classes are looked up in the current execution context (ClassWrapperCache and
   * MethodMetadataExtractorCache).
   */
  public static UnknownObjectContentExtraInfo createExtraInfoForGetterSetterConstructorAndBuilder(
      String target) {
    final ClassWrapper targetClassWrapper = ClassWrapperCache.getInstance().getClassWrapper(target);
    final Map<String, FieldProperties> targetFields = targetClassWrapper.convertFields();

    for (Map.Entry<String, FieldProperties> entry : targetFields.entrySet()) {
      String fieldName = entry.getKey();
      // Flags are only ever switched on here, never cleared, so a field without a getter or setter
      // keeps whatever value convertFields gave it.
      if (targetClassWrapper.getGetterDescriptor(fieldName, true) != null) {
        entry.getValue().setHasGetterOrEquivalent(true);
      }
      if (targetClassWrapper.getSetterDescriptor(fieldName, true) != null) {
        entry.getValue().setHasSetterOrEquivalent(true);
      }
    }

    final MethodMetadataExtractorCache metadataCache = MethodMetadataExtractorCache.getInstance();
    final List<MethodMetadata> constructors;
    final List<MethodMetadata> staticConstructFunctions;

    // Abstract classes and interfaces cannot be built with new, so their constructor list stays
    // empty.
    final boolean isClassCreatableWithNew =
        !targetClassWrapper.isAbstract() && !targetClassWrapper.isInterface();
    if (isClassCreatableWithNew) {
      constructors = metadataCache.getAllPublicConstructorMetadata(target);
      updateRelatedFieldArgumentInfo(constructors, targetFields);
      staticConstructFunctions = metadataCache.getAllPublicStaticConstructFunctionMetadata(target);
      updateRelatedFieldArgumentInfo(staticConstructFunctions, targetFields);
    } else {
      constructors = new ArrayList<>();
      // Function types get no factories either, so both lists come back empty.
      if (TypeUtil.isFunctionType(target)) {
        staticConstructFunctions = new ArrayList<>();
      } else {
        // get basic factories only when the type isn't creatable with `new` e.g. abstract classes
        staticConstructFunctions =
            metadataCache.getPublicStaticConstructFunctionWithBasicParametersMetadata(target);
        updateRelatedFieldArgumentInfo(staticConstructFunctions, targetFields);
      }
    }

    // A builder counts only when builder() leads to a build() returning the target; the check
    // also marks the fields that have a builder function.
    final String builderClass = metadataCache.checkIfBuilderStaticFunctionAndReturnBuilderClass(target);
    // The && short-circuits: the field-setting search runs only when a builder class was found,
    // and hasBuilder is false otherwise.
    final boolean hasBuilder = builderClass != null
        && metadataCache.checkAndFindFieldSettingFunctions(target, builderClass, targetFields);

    return new UnknownObjectContentExtraInfo(targetFields, constructors, staticConstructFunctions, hasBuilder);
  }

  /**
   * Marks a field when any parameter of any listed method has exactly the same name, e.g. a
   * factory of(String name, int age) flags fields name and age. Parameters with no matching field
   * are ignored. The same flag is used for constructors and static factories alike.
   */
  private static void updateRelatedFieldArgumentInfo(
      List<MethodMetadata> methodMetadataList,
      Map<String, FieldProperties> fieldPropertiesMap) {
    for (MethodMetadata methodMetadata : methodMetadataList) {
      List<MethodParameterMetadata> parameters = methodMetadata.getParameters();
      for (MethodParameterMetadata parameter : parameters) {
        if (fieldPropertiesMap.containsKey(parameter.getName())) {
          FieldProperties fieldProperties = fieldPropertiesMap.get(parameter.getName());
          fieldProperties.setHasConstructorArgument(true);
        }
      }
    }
  }
}
