/*
 * Static helpers that instruction handlers use while building method paths. They turn stack-level
 * method parameters into ParameterInfo records backed by Value objects, and they reconcile a
 * Value's value type and generic type with a declared parameter or return type. They also convert
 * numeric contents to the width of a primitive type, build array contents, and create try-catch
 * block records. Data moves from MethodParameter and StackValue into Value. Most adjusters change
 * the Value in place and then call valueUpdated(). convertToListOfParameterInfo writes the Value
 * it settles on back into the StackValue, and two checks read the ExecutionContextHolder to learn
 * whether a test class is being analysed.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StreamContent;
import ai.ixnevio.core.parser.MethodPathBuilderContext;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.TryCatchBlock;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Lombok's UtilityClass makes the class final with no usable constructor, and Slf4j supplies the
 * log used when a string index cannot be parsed.
 */
@UtilityClass
@Slf4j
public class InstructionHandlerUtil {

  /**
   * Maps each parameter, in order, to a ParameterInfo in an unmodifiable list. A stack value
   * without a real value gets one built by the first matching case below, and that Value is cached
   * on the stack value and passed along uncopied. A stack value that already has a value is
   * adjusted first and then copied.
   */
  public static List<ParameterInfo> convertToListOfParameterInfo(
      final MethodPathBuilderContext methodPathBuilderContext,
      final List<MethodParameter> parameters, final Value targetObjectValue) {
    final ValueCreator valueCreator = methodPathBuilderContext.getValueCreator();

    return parameters.stream().map(mp -> {
      final StackValue parserStackValue = mp.getParserStackValue();
      Value realValue = parserStackValue.getRealValue();
      if (realValue == null) {
        // With no class type on the stack value, a null-typed value is built from the parameter's
        // declared type and generic type.
        if (parserStackValue.getClassType() == null) {
          realValue = valueCreator.createNullReturnValue(mp.getType(), mp.getGenericType());
        } else if ("this".equals(parserStackValue.getReference())) {
          realValue = ValueCreator.createThisReturnValue(parserStackValue.getClassType(), targetObjectValue);
        } else if (parserStackValue.isInvokeDynamicStackValue()) {
          realValue = Value.builder()
              .ixnevioType(IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA)
              .valueType(mp.getType())
              .genericValueType(mp.getGenericType())
              .build();
        } else {
          realValue = valueCreator.createValueFromTypeAndGenericType(mp.getType(), mp.getGenericType());
        }
        // Caching the new value here makes later reads of the same stack value see this exact
        // object rather than build another one.
        parserStackValue.setRealValue(realValue);

        return new ParameterInfo(mp.getName(), mp.getVariableName(), realValue);
      }

      // The "target" variable of an analysed test class is retyped as THIS on a copy, so any other
      // holder of the original Value keeps the old type; the copy replaces the cached value.
      if (isTargetVariableInTestClassBeingAnalyzed(parserStackValue.getReference())) {
        realValue = realValue.copy();
        realValue.setIxnevioType(IxnevioType.THIS);
        parserStackValue.setRealValue(realValue);
      } else {
        adjustRealValueIfNecessary(mp, parserStackValue, realValue);
      }

      return new ParameterInfo(mp.getName(), mp.getVariableName(), copyRealValue(realValue, mp.getName(), valueCreator));
    }).toList();
  }

  /**
   * A filled BASIC value with no uuid gets a plain copy carrying a uuid generated from the
   * parameter name, so it can be told apart. Every other value goes through
   * copyWithCopySuggestedListener.
   */
  private static Value copyRealValue(final Value realValue, final String parameterName, final ValueCreator valueCreator) {
    if (realValue.isFilled() && realValue.getUuid() == null && realValue.getIxnevioType() == IxnevioType.BASIC) {
      final Value copy = realValue.copy();
      copy.setUuid(valueCreator.getUuidGenerator().generateWithKey(parameterName));

      return copy;
    }

    return realValue.copyWithCopySuggestedListener();
  }

  /**
   * Settles the generic type of a value against a declared return type, taking the first branch
   * that matches. Values flagged as needing an explicit cast are never touched. Collections, pairs
   * and iterators have their own rules. Other values keep their generic unless the declared one is
   * missing, equal, or Object against a static-method-return suggestion.
   */
  public static void adjustGenericValueType(final String returnType, final String genericReturnType, final Value valueExpectedToBeReturned) {
    if (valueExpectedToBeReturned.isExplicitCastNeeded()) {
      return;
    }

    // A CLASS value whose generic is the wildcard "?" while nothing generic is declared loses the
    // wildcard altogether.
    if (valueExpectedToBeReturned.getIxnevioType() == IxnevioType.CLASS
        && genericReturnType == null
        && "?".equals(valueExpectedToBeReturned.getGenericValueType())) {
      valueExpectedToBeReturned.setGenericValueType(null);
    } else if (TypeUtil.isCollection(returnType, false)) {
      adjustGenericValueTypeForCollection(returnType, genericReturnType, valueExpectedToBeReturned);
    } else if (TypeUtil.isPairType(returnType)) {
      adjustGenericValueTypeForPair(genericReturnType, valueExpectedToBeReturned);
    } else if (TypeUtil.isIteratorType(returnType)) {
      adjustGenericValueTypeForIterator(genericReturnType, valueExpectedToBeReturned);
    } else if (!(valueExpectedToBeReturned.getIxnevioType() == IxnevioType.UNKNOWN
        && genericReturnType == null
        && "?".equals(valueExpectedToBeReturned.getGenericValueType()))) {
      if (Objects.equals(genericReturnType, valueExpectedToBeReturned.getGenericValueType())
          || genericReturnType == null
          || (valueExpectedToBeReturned.getSuggestedContent() instanceof StaticMethodReturnContent
          && "java.lang.Object".equals(genericReturnType))) {
        return;
      }
      // A value with no generic, or one holding Object where the declaration says "?", takes the
      // declared generic as is.
      if (valueExpectedToBeReturned.getGenericValueType() == null
          || ("?".equals(genericReturnType)
          && "java.lang.Object".equals(valueExpectedToBeReturned.getGenericValueType()))) {
        valueExpectedToBeReturned.setGenericValueType(genericReturnType);
      } else {
        // The declared generic and the value's generic are split into class and inner generic, so
        // that the outer classes can be compared.
        final ImmutablePair<String, String> genericReturnTypePair = ClassUtil.extractClassAndGeneric(genericReturnType);
        final ImmutablePair<String, String> valueGenericReturnTypePair =
            ClassUtil.extractClassAndGeneric(valueExpectedToBeReturned.getGenericValueType());

        final boolean genericFromValueInheritsFromGenericFromParameter =
            ClassUtil.isSecondClassInheritsFromFirstOrSame(genericReturnTypePair.getLeft(), valueGenericReturnTypePair.getLeft());

        // The declared generic replaces the value's when ClassUtil does not report the value's
        // class as the same as or below the declared one. It also replaces it when both classes
        // are equal but only the declared side carries inner generics, so detail is only ever
        // added here and never dropped.
        if (!genericFromValueInheritsFromGenericFromParameter
            || (Objects.equals(genericReturnTypePair.getLeft(), valueGenericReturnTypePair.getLeft())
            && valueGenericReturnTypePair.getRight() == null
            && genericReturnTypePair.getRight() != null)) {
          valueExpectedToBeReturned.setGenericValueType(genericReturnType);
        }
      }
      // Runs after the generic is settled because it derives the inner null value's type from that
      // generic.
      adjustNullValueTypeInsideOptionalValue(valueExpectedToBeReturned);
    } else {
      // An UNKNOWN value with a "?" generic and no declared generic has its wildcard cleared, the
      // same as the CLASS case above.
      valueExpectedToBeReturned.setGenericValueType(null);
    }
  }

  /**
   * For a value whose content is an Optional holding a NULL value with an empty value type, sets
   * that inner value's type and generic from the outer generic type.
   * ClassUtil.extractClassAndGeneric splits the outer generic into class (left) and generic
   * (right).
   */
  static void adjustNullValueTypeInsideOptionalValue(final Value valueExpectedToBeReturned) {
    if (valueExpectedToBeReturned.getContent() instanceof OptionalContent optionalContent) {
      final String genericValueType = valueExpectedToBeReturned.getGenericValueType();
      final Value optionalContentValue = optionalContent.getValue();
      if (optionalContentValue != null
          && optionalContentValue.getIxnevioType() == IxnevioType.NULL
          && StringUtils.isEmpty(optionalContentValue.getValueType())) {
        final ImmutablePair<String, String> genericReturnTypePair = ClassUtil.extractClassAndGeneric(genericValueType);
        optionalContentValue.setValueType(genericReturnTypePair.getLeft());
        optionalContentValue.setGenericValueType(genericReturnTypePair.getRight());
      }
    }
  }

  /**
   * Iterators only gain a generic when they have none; an existing one is never overridden.
   */
  private static void adjustGenericValueTypeForIterator(final String genericReturnType, final Value valueExpectedToBeReturned) {
    if (valueExpectedToBeReturned.getGenericValueType() == null) {
      valueExpectedToBeReturned.setGenericValueType(genericReturnType);
    }
  }

  /**
   * Pairs only gain a generic when they have none. A declared generic is applied unless the
   * value's suggested content is a constructor call not created by the target code.
   */
  private static void adjustGenericValueTypeForPair(final String genericReturnType, final Value valueExpectedToBeReturned) {
    if (valueExpectedToBeReturned.getGenericValueType() == null) {
      if (genericReturnType != null) {
        if (!(valueExpectedToBeReturned.getSuggestedContent() instanceof NewInstanceContent newInstanceContent)
            || newInstanceContent.isCreatedByTargetCode()) {
          valueExpectedToBeReturned.setGenericValueType(genericReturnType);
        }
      } else if (valueExpectedToBeReturned.getSuggestedContent() instanceof NewInstanceContent newInstanceContent
          && newInstanceContent.getParameters().size() == 2) {
        final List<ParameterExercised> parameters = newInstanceContent.getParameters();
        final String valueTypeKey = parameters.get(0).getValue().getValueType();
        final String valueTypeValue = parameters.get(1).getValue().getValueType();
        // The pair is skipped only when both arguments are Object. One Object and one String
        // argument still yields "java.lang.Object, java.lang.String".
        if (!TypeUtil.isObjectClass(valueTypeValue) || !TypeUtil.isObjectClass(valueTypeKey)) {
          final String genericType = valueTypeKey + ", " + valueTypeValue;
          valueExpectedToBeReturned.setGenericValueType(genericType);
        }
      }
    }
  }

  /**
   * Aligns a collection value with a declared collection type. The value type is forced to the
   * declared type when a collection class is known. The declared generic is then applied and
   * pushed down into untyped elements and collection-typed constructor arguments.
   */
  private static void adjustGenericValueTypeForCollection(
      final String returnType, final String genericReturnType, final Value valueExpectedToBeReturned) {
    if (valueExpectedToBeReturned.getSuggestedContent() instanceof CollectionContent collectionContent
        && (collectionContent.getCollectionClass() != null && !Objects.equals(returnType, valueExpectedToBeReturned.getValueType()))) {
      valueExpectedToBeReturned.setValueType(returnType);
      valueExpectedToBeReturned.valueUpdated();
    }
    // The value itself is removed from its related values, so the check below looks only at the
    // others. The declared generic is applied only when none of them is a COLLECTION still lacking
    // a generic.
    final List<Value> allValues = valueExpectedToBeReturned.getAllValues();
    allValues.remove(valueExpectedToBeReturned);
    if (genericReturnType != null
        && allValues.stream()
        .noneMatch(v -> v.getIxnevioType() == IxnevioType.COLLECTION && v.getGenericValueType() == null)) {
      valueExpectedToBeReturned.setGenericValueType(genericReturnType);

      if (valueExpectedToBeReturned.getSuggestedContent() instanceof CollectionContent collectionContent) {
        final ImmutablePair<String, String> pairType = ClassUtil.extractClassAndGeneric(genericReturnType);
        // Elements still UNKNOWN whose class ClassUtil does not place under the declared element
        // class are retyped to that element class and its inner generic.
        collectionContent.getValues().stream()
            .filter(v ->
                v != null
                    && v.getIxnevioType() == IxnevioType.UNKNOWN
                    && !ClassUtil.isSecondClassInheritsFromFirstOrSame(pairType.getLeft(), v.getValueType()))
            .forEach(v -> {
              v.setValueType(pairType.getLeft());
              v.setGenericValueType(pairType.getRight());
              v.valueUpdated();
            });

        // Constructor arguments that are collections typed with an Object generic take the
        // declared generic in full.
        collectionContent.getParameters().stream()
            .filter(v -> v.getValue() != null
                && v.getValue().getIxnevioType() == IxnevioType.COLLECTION
                && "java.lang.Object".equals(v.getValue().getGenericValueType()))
            .forEach(v -> {
              v.getValue().setGenericValueType(genericReturnType);
              v.getValue().valueUpdated();
            });
      }
    }
  }

  /**
   * Finds the uuid of the collection a value ranges over. Collections and arrays give their own
   * uuid, and iterator or stream contents give their source collection's uuid. Anything else gives
   * null.
   */
  public static String getCollectionUuid(final Value localVariableValue) {
    if (IxnevioType.isCollectionOrArray(localVariableValue.getIxnevioType())) {
      return localVariableValue.getUuid();
    } else if (localVariableValue.getContent() instanceof IteratorContent iteratorContent) {
      return iteratorContent.getCollectionValue().getUuid();
    } else if (localVariableValue.getContent() instanceof StreamContent streamContent) {
      return streamContent.getCollectionValue().getUuid();
    } else {
      return null;
    }
  }

  /**
   * Returns the class and generic to use for the result of calling methodName on variableValue;
   * the stack value's own types are the fallback. Class.cast on a filled Class value returning
   * Object yields the class name held in the content. Map get or put yield the map's value type,
   * and put gives the previous value, which has that type. A collection call returning Object
   * yields the element type, and one returning an iterator keeps the iterator class but takes the
   * collection's generic. Other map methods fall through to the fallback.
   */
  public static ImmutablePair<String, String> adjustReturnAndGenericIfNecessary(final Value variableValue,
      final StackValue returnOfMethodCall, final String methodName) {
    if ("cast".equals(methodName)
        && TypeUtil.isClassType(variableValue.getValueType())
        && variableValue.isFilled()
        && TypeUtil.isObjectClass(returnOfMethodCall.getClassType())
        && variableValue.getContentValue() instanceof String classType) {
      return ImmutablePair.of(classType, returnOfMethodCall.getGenericType());
    } else if (TypeUtil.isCollection(variableValue.getValueType(), false) && variableValue.getGenericValueType() != null) {
      if (TypeUtil.isMap(variableValue.getValueType())) {
        final ImmutablePair<String, String> mapKeyValuePair =
            ClassUtil.extractMapKeyValuePairFromGenericValue(variableValue.getGenericValueType());
        if (mapKeyValuePair != null && (methodName.equals("get") || methodName.equals("put"))) {
          return ClassUtil.extractClassAndGeneric(mapKeyValuePair.getValue());
        }
      } else if (TypeUtil.isObjectClass(returnOfMethodCall.getClassType())) {
        return ClassUtil.extractClassAndGeneric(variableValue.getGenericValueType());
      } else if (TypeUtil.isIterator(returnOfMethodCall.getClassType())) {
        return ImmutablePair.of(returnOfMethodCall.getClassType(), variableValue.getGenericValueType());
      }
    }

    return ImmutablePair.of(returnOfMethodCall.getClassType(), returnOfMethodCall.getGenericType());
  }

  /**
   * Because && binds tighter than ||, the first branch runs for either of two cases. One is a NULL
   * value with no type. The other is a lambda or private inner class value whose type differs from
   * a declared type that is not itself a private inner class. Either way the declared types are
   * copied onto the value.
   */
  private static void adjustRealValueIfNecessary(final MethodParameter mp, final StackValue parserStackValue, final Value realValue) {
    if (IxnevioType.NULL == realValue.getIxnevioType() && realValue.getValueType() == null && mp.getType() != null
        || IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA == realValue.getIxnevioType()
        && mp.getType() != null
        && realValue.getValueType() != null
        && !Objects.equals(mp.getType(), realValue.getValueType())
        && !ClassUtil.isPrivateInnerClass(mp.getType())) {
      realValue.setValueType(mp.getType());
      realValue.setGenericValueType(mp.getGenericType());
      realValue.valueUpdated();
    } else if (TypeUtil.isBasicPrimitiveType(parserStackValue.getClassType())) {
      adjustValueTypeIfNeeded(realValue, parserStackValue.getClassType());
      treatIntegerConversionReturnedValue(realValue);
    } else {
      // Generics are only merged when the declared type matches the value's type or is a
      // collection. A missing generic is filled in, and an existing one is merged element by
      // element.
      if (mp.getGenericType() != null && (Objects.equals(realValue.getValueType(), mp.getType()) || TypeUtil.isCollection(mp.getType(), false))) {
        if (realValue.getGenericValueType() == null) {
          adjustGenericValueType(mp.getType(), mp.getGenericType(), realValue);
        } else {
          realValue.setGenericValueType(adjustGenericTypeListsWithParentClass(realValue.getGenericValueType(), mp.getGenericType()));
        }
        realValue.valueUpdated();
      }
    }
  }

  /**
   * Merges two comma-separated generic lists position by position. It returns null when the lists
   * differ in length or when ClassUtil relates neither class to the other at some position. The
   * length check runs before the equality shortcut, so identical strings are still split first.
   * For example, a value list "java.lang.String,java.lang.Integer" against a parameter list "?,?"
   * keeps both entries, since "?" defers to the value. The result is rejoined with "," and no
   * space.
   */
  private static String adjustGenericTypeListsWithParentClass(final String genericTypesFromValue, final String genericTypeFromParameter) {
    final String[] genericTypesFromValueList = SignatureUtil.splitParametersSeparatedByComma(genericTypesFromValue).toArray(String[]::new);
    final String[] genericTypesFromParameterList = SignatureUtil.splitParametersSeparatedByComma(genericTypeFromParameter).toArray(String[]::new);
    if (genericTypesFromValueList.length != genericTypesFromParameterList.length) {
      return null;
    }
    if (Objects.equals(genericTypesFromValue, genericTypeFromParameter)) {
      return genericTypesFromValue;
    } else {
      final String[] resultGenerics = new String[genericTypesFromValueList.length];
      for (int i = 0; i < genericTypesFromValueList.length; i++) {
        final ImmutablePair<String, String> valueGenericTypePair = ClassUtil.extractClassAndGeneric(genericTypesFromValueList[i]);
        final ImmutablePair<String, String> parameterGenericTypePair = ClassUtil.extractClassAndGeneric(genericTypesFromParameterList[i]);
        if (genericTypesFromParameterList[i].equals("?")) {
          resultGenerics[i] = genericTypesFromValueList[i];
        } else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(valueGenericTypePair.getLeft(), parameterGenericTypePair.getLeft())) {
          if (genericTypesFromValueList[i].startsWith("?")) {
            resultGenerics[i] = genericTypesFromParameterList[i];
          } else {
            resultGenerics[i] = genericTypesFromValueList[i];
          }
        } else if (ClassUtil.isSecondClassInheritsFromFirstOrSame(parameterGenericTypePair.getLeft(), valueGenericTypePair.getLeft())) {
          if (TypeUtil.isObjectClass(parameterGenericTypePair.getLeft())) {
            resultGenerics[i] = genericTypesFromValueList[i];
          } else {
            resultGenerics[i] = genericTypesFromParameterList[i];
          }
        } else {
          return null;
        }
      }

      return String.join(",", resultGenerics);
    }
  }

  /**
   * If either operand is typed char, both filled operands are retyped to char and their contents
   * converted, so an Integer content becomes a Character. Unfilled operands keep their type.
   */
  public static void adjustCharValueIfNecessary(final Value value1, final Value value2) {
    final boolean isCharValue = TypeUtil.isChar(value1.getValueType()) || TypeUtil.isChar(value2.getValueType());
    if (isCharValue) {
      if (value1.isFilled()) {
        value1.setValueType("char");
        treatIntegerConversionReturnedValue(value1);
      }
      if (value2.isFilled()) {
        value2.setValueType("char");
        treatIntegerConversionReturnedValue(value2);
      }
    }
  }

  /**
   * Only RegularContent is rewritten, converted to match the value's current type. A null result
   * leaves the value with null content rather than a RegularContent wrapping null.
   */
  public static void treatIntegerConversionReturnedValue(final Value value) {
    if (value.getContent() instanceof RegularContent) {
      final Object objectTreated = getCorrectValue(value.getContentValue(), value.getValueType());
      value.setContent(objectTreated != null ? RegularContent.create(objectTreated) : null);
    }
  }

  /**
   * Retypes the value to the returned type, except that short or byte values keep their type when
   * the return is int. The JVM widens short and byte to int on the operand stack, so int there
   * loses nothing.
   */
  public static void adjustValueTypeIfNeeded(final Value copy, final String returnClassType) {
    final String valueClassType = copy.getValueType();
    if (isValueClassTypeShortOrByteAndReturnIsInt(returnClassType, valueClassType)) {
      return;
    }

    copy.setValueType(returnClassType);
  }

  public static boolean isValueClassTypeShortOrByteAndReturnIsInt(final String returnClassType, final String valueClassType) {
    return (TypeUtil.isPrimitiveShort(valueClassType) || TypeUtil.isPrimitiveByte(valueClassType)) && TypeUtil.isPrimitiveInt(returnClassType);
  }

  /**
   * Converts a raw content to the Java type named by returnType. For a boolean type, Integer 0
   * becomes false and 1 becomes true, while any other value, such as 2, is returned unchanged.
   * Numbers are narrowed or widened by the standard Number conversions, so Integer 300 with "byte"
   * becomes 44 (300 minus 256). Long targets and non-numbers are left as they are.
   */
  public static Object getCorrectValue(final Object value, final String returnType) {
    if (TypeUtil.isBooleanType(returnType)) {
      if (Integer.valueOf(0).equals(value)) {
        return false;
      } else if (Integer.valueOf(1).equals(value)) {
        return true;
      }
    } else if (value instanceof final Number number) {
      if (TypeUtil.isChar(returnType)) {
        return (char) number.intValue();
      } else if (TypeUtil.isShort(returnType)) {
        return number.shortValue();
      } else if (TypeUtil.isByte(returnType)) {
        return number.byteValue();
      } else if (TypeUtil.isDouble(returnType)) {
        return number.doubleValue();
      } else if (TypeUtil.isFloat(returnType)) {
        return number.floatValue();
      } else if (TypeUtil.isInt(returnType)) {
        return number.intValue();
      }
    }

    return value;
  }

  /**
   * An index is usable only when present and typed int or char, since char values are valid array
   * indexes after widening.
   */
  public static boolean isInvalidIndexValue(final Value valueIndex) {
    return valueIndex == null || (!TypeUtil.isInt(valueIndex.getValueType()) && !TypeUtil.isChar(valueIndex.getValueType()));
  }

  /**
   * Character gives its code, and String is parsed, so "12" gives 12, while an unparsable string
   * is logged and the NumberFormatException is rethrown to the caller. Integer passes through, and
   * every other content, including null or a Long, gives 0.
   */
  public static Integer getIntegerFromContentValue(final Object contentValue) {
    if (contentValue instanceof final Character character) {
      return (int) character;
    } else if (contentValue instanceof final String stringValue) {
      try {
        return Integer.parseInt(stringValue);
      } catch (final NumberFormatException e) {
        log.error("String value '{}' cannot be casted into a number.", stringValue, e);
        throw e;
      }
    } else if (contentValue instanceof final Integer integerValue) {
      return integerValue;
    } else {
      return 0;
    }
  }

  /**
   * Picks the primitive projection of a BigDecimal named by valueType. Types not listed, such as
   * "char", "boolean" or boxed names, give null. valueType must not be null, because a switch on a
   * null String throws NullPointerException.
   */
  public static Content createContentForBigDecimal(final String valueType, final BigDecimal bigDecimalResult) {
    return switch (valueType) {
      case "int" -> RegularContent.create(bigDecimalResult.intValue());
      case "float" -> RegularContent.create(bigDecimalResult.floatValue());
      case "long" -> RegularContent.create(bigDecimalResult.longValue());
      case "double" -> RegularContent.create(bigDecimalResult.doubleValue());
      case "byte" -> RegularContent.create(bigDecimalResult.byteValue());
      case "short" -> RegularContent.create(bigDecimalResult.shortValue());
      default -> null;
    };
  }

  /**
   * Builds default contents for a new array. An unknown or unfilled length gives null, and length
   * 0 gives an empty ArrayContent. Otherwise each index gets either a BASIC value holding the Java
   * default for the element type or a NULL value. The length content must be an Integer, or the
   * cast throws ClassCastException. A negative length makes an empty range and so an empty map.
   */
  public static ArrayContent createArrayContent(final Value arrayLengthValue, final String classType) {
    ArrayContent arrayContent = null;
    if (arrayLengthValue != null && arrayLengthValue.isFilled()) {
      if (!Integer.valueOf(0).equals(arrayLengthValue.getContentValue())) {
        final boolean arrayPrimitiveTypes = TypeUtil.isArrayBasicPrimitiveType(classType);
        final String arrayType = TypeUtil.arrayType(classType);
        final IntStream intStream = IntStream.range(0, (Integer) arrayLengthValue.getContentValue());
        final List<Value> values = intStream
            .mapToObj(it -> arrayPrimitiveTypes
                ? Value.builder()
                .ixnevioType(IxnevioType.BASIC)
                .valueType(arrayType)
                .content(RegularContent.create(TypeUtil.defaultValueOfJavaInitialization(arrayType)))
                .build()
                : Value.builder()
                .ixnevioType(IxnevioType.NULL)
                .valueType(arrayType)
                .build()
            )
            .toList();

        // Keys 0 to n-1 map to the values in order; with length 3 the keys are 0, 1 and 2.
        arrayContent = new ArrayContent(IntStream.range(0, values.size())
            .boxed()
            .collect(Collectors.toMap(i -> i, values::get)));
      } else {
        arrayContent = new ArrayContent();
      }
    }

    return arrayContent;
  }

  /**
   * Copies the id, caught exceptions and handler index from the detector's information into a
   * model block tied to the given external instruction; null information gives null.
   */
  public static TryCatchBlock createTryCatchBlock(final int idExternalInstruction, final TryCatchBlockInformation tryCatchBlockInformation) {
    if (tryCatchBlockInformation == null) {
      return null;
    }
    final TryCatchBlock tryCatchBlock =
        new TryCatchBlock(idExternalInstruction, tryCatchBlockInformation.getId(), tryCatchBlockInformation.getCatchExceptions());

    tryCatchBlock.setHandlerId(tryCatchBlockInformation.getHandlerIndex());
    return tryCatchBlock;
  }

  /**
   * Returns a mutable ArrayList so callers can add to it; null entries in the input become null
   * elements.
   */
  public static List<TryCatchBlock> createTryCatchBlocks(final int idExternalInstruction,
      final List<TryCatchBlockInformation> tryCatchBlockInformationList) {
    return tryCatchBlockInformationList.stream()
        .map(item -> createTryCatchBlock(idExternalInstruction, item))
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Picks the surrounding try block that would catch the exception: among blocks catching the same
   * class or a superclass, the one with the largest start index, which is the innermost when
   * blocks nest. For example, blocks starting at 10 catching Exception and at 20 catching
   * IOException both match FileNotFoundException, and 20 wins. On a tie in start index, Stream.max
   * keeps the first block found.
   */
  public static TryCatchBlockInformation getTryCatchSurrounding(final List<TryCatchBlockInformation> tryCatchBlocksSurrounding,
      final String exception) {
    if (tryCatchBlocksSurrounding.isEmpty()) {
      return null;
    }
    final List<TryCatchBlockInformation> tryCatchBlocksWitchCatchException = tryCatchBlocksSurrounding.stream()
        .filter(t -> t.getCatchExceptions().stream().anyMatch(e -> {
          // Both class names are resolved for every catch entry; a name that resolves to null
          // makes that entry not match, and no exception is thrown.
          final Class<?> classE = ClassUtil.getClass(e);
          final Class<?> classException = ClassUtil.getClass(exception);
          return classE != null && classException != null && classE.isAssignableFrom(classException);
        }))
        .toList();

    return tryCatchBlocksWitchCatchException.stream()
        .max(Comparator.comparingInt(TryCatchBlockInformation::getStartIndex))
        .orElse(null);
  }

  /**
   * Object.clone and Object.finalize are protected, so a call on a value statically typed Object
   * cannot reach them from outside.
   */
  public static boolean isMethodsProtectedFromObjectClass(final Value variableValue, final String methodName) {
    return "java.lang.Object".equals(variableValue.getValueType()) && ("clone".equals(methodName) || "finalize".equals(methodName));
  }

  /**
   * True when the called method's throws clause covers every checked exception in the signature
   * list. Unchecked exceptions are ignored, and an empty list is accepted at once.
   */
  public static boolean doNotThrowsCheckedExceptionWithoutExceptionInSignature(final MethodPathBuilderContext methodPathBuilderContext,
      final List<String> signatureExceptions) {
    if (signatureExceptions.isEmpty()) {
      return true;
    } else {
      final List<String> checkedException = signatureExceptions.stream().filter(TypeUtil::isCheckedException).toList();
      final Set<String> throwsExceptions = new HashSet<>(methodPathBuilderContext.getMethodCalled().getThrowsExceptions());

      return throwsExceptions.containsAll(checkedException);
    }
  }

  /**
   * Both conditions must hold: a test class is under analysis and the reference is literally
   * "target".
   */
  public static boolean isTargetVariableInTestClassBeingAnalyzed(final String variableReference) {
    return ExecutionContextHolder.get().getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysed()
        && "target".equals(variableReference);
  }

  /**
   * True for an empty list, and also when parameters have null values; only a lambda or private
   * inner class value makes it false.
   */
  public static boolean doNotHaveAnyPrivateInnerClassAsParameter(final List<ParameterInfo> parameters) {
    return parameters.stream()
        .noneMatch(p -> p.getValue() != null && p.getValue().getIxnevioType() == IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA);
  }

  /**
   * True only while a test class is analysed and the variable's class type is an enum.
   */
  public static boolean isTestClassBeingAnalysedAndEnum(final StackValue variable) {
    return ExecutionContextHolder.get().getTestClassBeingAnalysedMetaData().isTestClassBeingAnalysed()
        && TypeUtil.isEnum(variable.getClassType());
  }

  /**
   * Looks up the text of the given source line and forwards it, with the line number, reason and
   * arguments, to the Z3 context manager's failure record.
   */
  public static void markCouldNotCreateSomeExpressionCreatorWithSourceCode(final MethodPathBuilderContext methodPathBuilderContext,
      final int lineNumber, final ExpressionCreatorFailureReasons reason, final Object... args) {
    final String sourceCode = InstructionHandlerSourceCodeUtil.getLineFromSourceCode(methodPathBuilderContext.getClassInformation(), lineNumber);
    methodPathBuilderContext.getZ3ContextManager()
        .markCouldNotCreateSomeExpressionCreatorWithSourceCode(lineNumber, sourceCode, reason, args);
  }
}
