/*
 * Models String.format. The constructor first replaces StringBuilder arguments with the results of
 * their toString. If the format string and every argument are filled and at least one argument
 * exists, create formats in Java. Otherwise create builds string expressions for the unfilled
 * parts, queues them and requests more checks. The second pass evaluates the queued values in the
 * model, pins them, formats, and pins the return; a failed format marks the return unsolvable. The
 * third pass pins the model's returned text and equates an unfilled format string to it.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.ValueObjectConversionUtil;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StringFormattingExpressionCreator implements MoreCheckExpressionCreator {
  private final Value stringToBeFormattedValue;
  private final List<Value> formattingArgs;
  private final Value valueExpectedToBeReturned;

  private boolean isNecessaryMoreCheck;
  /**
   * Filled by createStringExprOperation during create and drained in the second check.
   */
  private final List<Value> valuesToAdjustForSecondCheck;

  public StringFormattingExpressionCreator(Value stringToBeFormattedValue,
                                           List<Value> formattingArgs,
                                           Value valueExpectedToBeReturned,
                                           Z3ContextManager z3ContextManager) {
    this.stringToBeFormattedValue = stringToBeFormattedValue;
    // The StringBuilder conversion runs here, when the object is built, before create is called.
    this.formattingArgs = processArgs(formattingArgs, z3ContextManager);
    this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    this.isNecessaryMoreCheck = false;
    this.valuesToAdjustForSecondCheck = new ArrayList<>();
  }

  public boolean create(Z3ContextManager z3ContextManager) {
    if (stringToBeFormattedValue == null || formattingArgs == null) {
      return false;
    }
    if (stringToBeFormattedValue.getIxnevioType() == IxnevioType.NULL) {
      // A NULL-typed format string fails, unlike the NULL handling in the other string creators.
      return false;
    }

    // With no arguments, even a filled format string takes the deferred path, so
    // String.format("x") is formatted only in the second check.
    if (stringToBeFormattedValue.isFilled() && !formattingArgs.isEmpty() && formattingArgs.stream().allMatch(Value::isFilledForReflection)) {
      setReturnValueIfBothFilled();
    } else {
      createInitialExpressionForUnfilledValues(z3ContextManager);
      isNecessaryMoreCheck = true;
    }

    return true;
  }

  private void setReturnValueIfBothFilled() {
    String s = formatToString();
    RegularContent regularContent = RegularContent.create(s);
    valueExpectedToBeReturned.setContent(regularContent);
    // Both content and suggested content get the same text.
    valueExpectedToBeReturned.setSuggestedContent(regularContent);
  }

  private void createInitialExpressionForUnfilledValues(Z3ContextManager z3ContextManager) {
    // Only unfilled parts get expressions; filled arguments are passed to the formatter as they
    // are.
    if (!stringToBeFormattedValue.isFilled()) {
      createStringExprOperation(z3ContextManager, stringToBeFormattedValue);
    }

    for (Value nextValue : formattingArgs) {
      if (!nextValue.isFilledForReflection()) {
        createStringExprOperation(z3ContextManager, nextValue);
      }
    }
  }

  @Override
  public boolean isNecessaryMoreCheck() {
    return isNecessaryMoreCheck;
  }

  @Override
  public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
    // Each queued value is evaluated with model completion, stored as suggested content and as its
    // reflection object, and pinned to that value. This happens before formatToString runs below.
    valuesToAdjustForSecondCheck.forEach(value -> {
      Expr<? extends Sort> expressionForValue = z3ContextManager.createExpressionForValue(value);
      if (expressionForValue != null) {
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);
        Object valueReturned = z3ContextManager.convertValueWithValueArg(model, valueEvaluatedExpression, value);
        value.setSuggestedContent(RegularContent.create(valueReturned));
        value.changeObjectReturnedUsingReflection(valueReturned);

        Value parameterCopy = ExpressionCreatorUtil.copyValue(value, valueReturned);
        z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(expressionForValue, z3ContextManager.createExpressionForValue(parameterCopy, false)));
      }
    });

    String format = formatToString();
    // Null means there was no format string content, or formatting threw IllegalFormatException.
    if (format == null) {
      z3ContextManager.makeUnsolvable(valueExpectedToBeReturned);
      return;
    }
    valueExpectedToBeReturned.setSuggestedContent(RegularContent.create(format));

    Expr<SeqSort<CharSort>> returnExpression = z3ContextManager.createStringExprForReturn(valueExpectedToBeReturned);
    Value newReturnValue = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, format);
    z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(returnExpression, z3ContextManager.createStringExpr(newReturnValue)));
  }

  /**
   * The format string's content is used, falling back to its suggested content, and null is
   * returned when neither exists. Each argument is converted to an object. For example, "%d" with
   * a String argument throws IllegalFormatConversionException, which is a subclass of
   * IllegalFormatException, so it is logged and null is returned.
   */
  private String formatToString() {
    Object objectContentValue = stringToBeFormattedValue.getContentValue();
    if (objectContentValue == null) {
      objectContentValue = stringToBeFormattedValue.getSuggestedContentValue();
    }
    if (objectContentValue == null) {
      return null;
    }

    Object[] values =
        formattingArgs.stream().map(ValueObjectConversionUtil::convertValueToObjectCatchingException).toArray();

    String objectContentValueString = objectContentValue.toString();
    try {
      return String.format(objectContentValueString, values);
    } catch (IllegalFormatException ex) {
      log.warn("Illegal format exception for string: " + objectContentValueString + " and values: " + Arrays.toString(values), ex);
      return null;
    }
  }

  @Override
  public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
    Context context = z3ContextManager.getContext();
    Expr<SeqSort<CharSort>> stringExprForReturn = z3ContextManager.createStringExprForReturn(valueExpectedToBeReturned);

    // Model completion is on, and the evaluated result is cast to String, so the conversion must
    // yield a String here.
    Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(stringExprForReturn, true);
    String valueReturnedStr = (String) z3ContextManager.convertValueWithValueArg(model, valueEvaluatedExpression, valueExpectedToBeReturned);
    Value returnValueCopy = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, valueReturnedStr);
    // The return expression is pinned to the text the model produced.
    z3ContextManager.addConstraint(context.mkEq(stringExprForReturn, z3ContextManager.createStringExpr(returnValueCopy)));

    if (!stringToBeFormattedValue.isFilled()) {
      // An unfilled format string is equated to that same returned text; a filled format string
      // instead makes the return unsolvable.
      Expr<SeqSort<CharSort>> stringToBeFormattedExpr = z3ContextManager.createStringExprForReturn(stringToBeFormattedValue);
      Value returnValueCopy2 = ExpressionCreatorUtil.copyValue(stringToBeFormattedValue, valueReturnedStr);
      z3ContextManager.addConstraint(context.mkEq(stringToBeFormattedExpr, z3ContextManager.createStringExpr(returnValueCopy2)));
    } else {
      z3ContextManager.makeUnsolvable(valueExpectedToBeReturned);
    }
  }

  /**
   * With no string expression, a string proxy is built, either from the uuid for UNKNOWN values or
   * through a conversion creator. Any unfilled value, with or without a string expression, is
   * queued for the second check. A filled value with an expression needs nothing.
   */
  public void createStringExprOperation(Z3ContextManager z3ContextManager, Value value) {
    // A null expression means the value could not be turned into a string expression directly.
    Expr<SeqSort<CharSort>> stringExpr = z3ContextManager.createStringExprConvertingIfNecessary(value);

    if (stringExpr == null) {
      Value valueAsString = StringConcatExpressionCreator.createValueAsString(value);
      // UNKNOWN values use their uuid both as the proxy text and as the mock name.
      if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
        valueAsString.setContent(RegularContent.create(value.getUuid()));
        value.setNameForMock(value.getUuid());
        value.valueUpdated();
        ExpressionCreatorUtil.checkIfClassTypeFromPackageToNotMockAndMarkTodo(z3ContextManager, value);
      } else {
        // Other types get their proxy filled through a conversion creator, which may defer to its
        // own second check.
        z3ContextManager.createExpression(new StringConversionExpressionCreator(value, valueAsString));
      }

      // The proxy's string expression is created in the manager; it is not kept here.
      z3ContextManager.createStringExpr(valueAsString);
    }
    // Only unfilled values are queued, whichever branch ran above.
    if (!value.isFilled()) {
      valuesToAdjustForSecondCheck.add(value);
    }
  }

  // Replaces StringBuilder arguments with the values of their toString results
  private List<Value> processArgs(List<Value> formattingCallArgsWithBase, Z3ContextManager z3ContextManager) {
    boolean anyStringBuilderValue =
        formattingCallArgsWithBase.stream().anyMatch(v -> v.getIxnevioType() == IxnevioType.STRING_BUILDER);
    if (!anyStringBuilderValue) {
      // The same list instance is returned when no argument is a StringBuilder.
      return formattingCallArgsWithBase;
    }
    List<Value> newValues = new ArrayList<>();
    for (Value v : formattingCallArgsWithBase) {
      if (v.getIxnevioType() != IxnevioType.STRING_BUILDER) {
        newValues.add(v);
        continue;
      }

      Value stringFromBuilderValue = Value.builder()
          .ixnevioType(IxnevioType.BASIC)
          .valueType("java.lang.String")
          .uuid(v.getUuid() + "-toString")
          .build();

      StringBuilderToStringExpressionCreator stringBuilderToStringExpressionCreator =
          new StringBuilderToStringExpressionCreator(v, stringFromBuilderValue);
      // create is called directly rather than through the manager, and its boolean result is
      // ignored; the creator's result value takes the builder's place in order.
      stringBuilderToStringExpressionCreator.create(z3ContextManager);
      newValues.add(stringBuilderToStringExpressionCreator.getResultValue());
    }

    return newValues;
  }

}
