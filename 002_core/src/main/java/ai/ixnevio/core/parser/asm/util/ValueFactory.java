package ai.ixnevio.core.parser.asm.util;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;

/**
 * Utility class for creating and managing different types of Value objects in the Ixnevio parsing framework.
 *
 * <p>This class provides factory methods for converting FieldStackValue objects into appropriate
 * Value types and creating Value instances for basic values and class references.</p>
 *
 */
public class ValueFactory {

  /** ClassLoader used for type checking during value creation */
  private final ClassLoader classLoader;

  /**
   * Constructs a new ValueFactory with the specified classloader.
   *
   * @param classLoader The classloader to use for class loading operations
   */
  public ValueFactory(ClassLoader classLoader) {
    // Held for the instance's lifetime and used for every enum check.
    this.classLoader = classLoader;
  }

  /**
   * Attempts to convert a FieldStackValue to an enum type.
   *
   * <p>This method checks if the field's class type is an enum and, if so,
   * updates the field value with the corresponding enum value object.</p>
   *
   * @param value The field stack value to potentially convert to enum
   * @return true if the value was successfully converted to an enum, false otherwise
   */
  public boolean tryConvertEnum(FieldStackValue value) {
    // Check if this is an enum field through classloader-based type checking
    boolean isEnum = new TypeUtil(classLoader).isEnum(value.getClassType());
    // Internal values are never converted, even when their type is an enum. On false the value is
    // left untouched.
    if (isEnum && !value.isInternal()) {
      // Create and set the enum value object
      Value enumValue = createEnumValue(value);
      // Mutates the passed value in place, so the caller's stack value now carries the enum Value.
      value.updateValue(enumValue);
      return true;
    }
    return false;
  }

  /**
   * Creates an enum Value instance from a FieldStackValue.
   *
   * <p>This method constructs a Value of type ENUM with the field's class type
   * as the value type and its reference as the content.</p>
   *
   * @param value The field stack value containing enum information
   * @return A new Value instance representing the enum field
   */
  public Value createEnumValue(FieldStackValue value) {
    // Create enum value with unique name and content from field reference
    return new Value(IxnevioType.ENUM,
      RegularContent.create(value.getReference()),
      value.getClassType(),
      value.getGenericType(),
      "Enum-" + value.getClassType() + "-" + value.getReference(),
      true);
  }

  /**
   * Creates a basic Value instance for primitive data types.
   *
   * <p>This method constructs a Value of type BASIC with the specified
   * value type and content.</p>
   *
   * @param valueType The type of the value (e.g., "java.lang.String", "int", "boolean")
   * @param content The actual value content
   * @return A new Value instance representing the basic data value
   */
  public Value createBasicValue(String valueType, Object content) {
    // Basic values carry no name and no generic type; content is wrapped as given.
    return new Value(IxnevioType.BASIC,
      RegularContent.create(content),
      valueType,
      null, // generic type
      null,
      true);
  }

  /**
   * Creates a Class Value instance from a class string.
   *
   * <p>This method constructs a Value of type CLASS with the specified
   * class name as content and java.lang.Class as the value type.</p>
   *
   * @param classString The fully qualified class name as a string
   * @return A new Value instance representing the class reference
   */
  public Value createClassValue(String classString) {
    // The value type is always "java.lang.Class", while the content is the class name as a string,
    // not a Class object.
    return new Value(IxnevioType.CLASS,
      RegularContent.create(classString),
      "java.lang.Class",
      null, // generic type
      null,
      true);
  }

}
