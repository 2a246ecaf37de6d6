/*
 * Entry point that turns a Value into a Java object. It picks one creator from the value's type
 * name, or failing that from its IxnevioType, and delegates to it. The list, set, stack, queue,
 * StringBuilder, map and optional creators hold this factory and call back into it for each inner
 * value. Nested values, such as a list of maps, are therefore built recursively through
 * createInstanceObject. The factory and every creator are Guice singletons filled in by field
 * injection.
 */
package ai.ixnevio.core.llm.objectcreators;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class InstanceObjectCreatorFactory {

  @Inject
  private BasicObjectCreator basicObjectCreator;

  @Inject
  private ListObjectCreator listObjectCreator;

  @Inject
  private SetObjectCreator setObjectCreator;

  @Inject
  private StackObjectCreator stackObjectCreator;

  @Inject
  private QueueObjectCreator queueObjectCreator;

  @Inject
  private StringBuilderObjectCreator stringBuilderObjectCreator;

  @Inject
  private MapObjectCreator mapObjectCreator;

  @Inject
  private ObjectInstanceCreator objectInstanceCreator;

  @Inject
  private ClassInstanceCreator classInstanceCreator;

  @Inject
  private OptionalInstanceObjectCreator optionalInstanceObjectCreator;

  /**
   * Returns null when no creator matches, for example when the type name is none of the known
   * kinds and the IxnevioType is not OBJECT, CLASS or OPTIONAL.
   */
  public Object createInstanceObject(Value value) {
    InstanceObjectCreator instanceObjectCreator = getInstanceObjectCreator(value);
    if (instanceObjectCreator == null) {
      return null;
    }
    return instanceObjectCreator.createInstanceObject(value);
  }

  /**
   * Order matters here. The type-name checks run before the IxnevioType checks, so a value whose
   * type name matches a list, set, map and so on goes to that creator whatever its IxnevioType.
   * Basic types are tested first of all.
   */
  private InstanceObjectCreator getInstanceObjectCreator(Value value) {
    String valueType = value.getValueType();
    if (TypeUtil.isBasicType(valueType)) {
      return basicObjectCreator;
    }
    if (TypeUtil.isList(valueType)) {
      return listObjectCreator;
    }
    if (TypeUtil.isSet(valueType)) {
      return setObjectCreator;
    }
    if (TypeUtil.isStack(valueType)) {
      return stackObjectCreator;
    }
    if (TypeUtil.isQueue(valueType)) {
      return queueObjectCreator;
    }
    if (TypeUtil.isStringBuilder(valueType)) {
      return stringBuilderObjectCreator;
    }
    if (TypeUtil.isMap(valueType)) {
      return mapObjectCreator;
    }
    // Only reached when none of the type-name checks accept the name. The three remaining checks
    // compare the same enum value, so at most one of them can match.
    if (value.getIxnevioType() == IxnevioType.OBJECT) {
      return objectInstanceCreator;
    }
    if (value.getIxnevioType() == IxnevioType.CLASS) {
      return classInstanceCreator;
    }
    if (value.getIxnevioType() == IxnevioType.OPTIONAL) {
      return optionalInstanceObjectCreator;
    }
    return null;
  }

}
