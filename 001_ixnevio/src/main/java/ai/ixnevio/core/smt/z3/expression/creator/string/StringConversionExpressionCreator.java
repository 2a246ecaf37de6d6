/*
 * Models converting a value to its string form for the Z3 solver. When the source is filled and of
 * a basic type, create writes the text straight into the string value. Otherwise create only sets
 * a flag, and the caller later runs addConstraintsForSecondCheck with a model. That pass gets the
 * text from the model's evaluation of the source expression, from bracketed content for
 * collections and arrays, or from the raw content. It then pins the string expression, and where
 * one exists the source expression, to those concrete values.
 */
package ai.ixnevio.core.smt.z3.expression.creator.string;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.SequenceValueExpressions;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class StringConversionExpressionCreator implements MoreCheckExpressionCreator {
  private final Value fromValue;
  private final Value stringValue;
  /**
   * Set only by create when the text can't be produced yet; it tells the caller a second pass with
   * a model is required.
   */
  private boolean isNecessaryMoreCheck;

  public StringConversionExpressionCreator(Value fromValue,
                                           Value stringValue) {
    this.fromValue = fromValue;
    this.stringValue = stringValue;
    isNecessaryMoreCheck = false;
  }

  public boolean create(Z3ContextManager z3ContextManager) {
    // A missing source fails; a filled basic value is converted at once, e.g. an int 42 becomes
    // "42" via String.valueOf.
    if (fromValue == null) {
      return false;
    }
    if (fromValue.isFilled() && TypeUtil.isBasicType(fromValue.getValueType())) {
      stringValue.setContent(RegularContent.create(String.valueOf(fromValue.getContentValue())));
    } else {
      // Unfilled or non-basic sources are left for the second check, and stringValue keeps no
      // content for now.
      isNecessaryMoreCheck = true;
    }
    return true;
  }

  @Override
  public boolean isNecessaryMoreCheck() {
    return isNecessaryMoreCheck;
  }

  @Override
  public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
    // The expression can be null; the collection, array and raw-content branches below then supply
    // the text without the model.
    Expr<? extends Sort> parameterExpression = z3ContextManager.createExpressionForValue(fromValue);
    Context context = z3ContextManager.getContext();

    String returnOfToString;
    if (parameterExpression != null) {
      // Model completion is on, so unconstrained parts of the expression still evaluate to
      // concrete values.
      Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(parameterExpression, true);
      Object valueReturnedForParameter = z3ContextManager.convertValueWithValueArg(model, valueEvaluatedExpression,
          fromValue);
      returnOfToString = String.valueOf(valueReturnedForParameter);

      Value fromValueCopy = ExpressionCreatorUtil.copyValue(fromValue, valueReturnedForParameter);
      // Pinning the source expression to the value just read keeps later solves consistent with
      // the text built from it.
      z3ContextManager.addConstraint(context.mkEq(parameterExpression, z3ContextManager.createExpressionForValue(fromValueCopy, false)));

    } else if (fromValue.getIxnevioType() == IxnevioType.COLLECTION) {
      // A collection may also be flagged as a failure reason when its evaluated sequence holds
      // elements.
      returnOfToString = getReturnOfToStringForCollection();
      checkForSequenceValueExpression(z3ContextManager, model);

    } else if (fromValue.getIxnevioType() == IxnevioType.ARRAY) {
      returnOfToString = getReturnOfToStringForArray();
      checkForSequenceValueExpression(z3ContextManager, model);

    } else {
      Content content = fromValue.getContent();
      // Missing content gives an empty string.
      returnOfToString = content == null ? "" : content.toString();
    }

    // The string expression is equated to a copy holding the computed text, so the solver's string
    // matches what toString would give.
    Value stringValueCopy = ExpressionCreatorUtil.copyValue(stringValue, returnOfToString);
    Expr<SeqSort<CharSort>> returnExpression = z3ContextManager.createStringExpr(stringValue);
    z3ContextManager.addConstraint(context.mkEq(returnExpression, z3ContextManager.createExpressionForValue(stringValueCopy, false)));
  }

  /**
   * Filled content is preferred over suggested content here, unlike the collection helper. Quotes
   * are stripped and each comma gains a trailing space, so content printed as 1,2 yields "[1, 2]";
   * this also affects commas inside elements.
   */
  private String getReturnOfToStringForArray() {
    ArrayContent content = (ArrayContent) (fromValue.getContent() == null ? fromValue.getSuggestedContent()
        : fromValue.getContent());
    String returnOfToString = content == null ? "[]" : "[" + content + "]";
    returnOfToString = returnOfToString
        .replace("\"", "")
        .replace(",", ", ");
    return returnOfToString;
  }

  /**
   * Skipped when suggested content exists or the manager holds no sequence expressions for the
   * value. After the collection is evaluated in the model, a list value whose suggested content is
   * an ArrayContent or CollectionContent with elements is recorded as a failure. Any other content
   * kind counts as size zero.
   */
  private void checkForSequenceValueExpression(Z3ContextManager z3ContextManager, Model model) {
    if (fromValue.getSuggestedContent() != null) {
      return;
    }
    SequenceValueExpressions sequenceValueExpressions = z3ContextManager.getSequenceValueExpressions(fromValue);
    if (sequenceValueExpressions == null) {
      return;
    }
    z3ContextManager.evaluateCollection(model, new ArrayList<>(), sequenceValueExpressions);

    Value listValue = sequenceValueExpressions.getListValue();
    int size = 0;
    if (listValue.getSuggestedContent() instanceof ArrayContent arrayContent) {
      size = arrayContent.getValues().size();
    } else if (listValue.getSuggestedContent() instanceof CollectionContent collectionContent) {
      size = collectionContent.getValues().size();
    }
    if (size != 0) {
      z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.COLLECTION_ARRAY_WITH_CONSTRAINTS_AND_NEEDS_TO_STRING);
    }
  }

  private String getReturnOfToStringForCollection() {
    // The suggested content is read first. Without it, a filled collection content is used.
    CollectionContent content = (CollectionContent) (fromValue.getSuggestedContent() == null
        && fromValue.getContent() instanceof CollectionContent ? fromValue.getContent() : fromValue.getSuggestedContent());

    String returnOfToString;
    if (TypeUtil.isMap(fromValue.getValueType())) {
      // Maps print as key=value pairs. For pairs 1->a and 2->b, buildMapToString gives "1=a,2=b",
      // and the comma replacement below turns the result into "{1=a, 2=b}".
      returnOfToString = content == null ? "{}" : "{" + buildMapToString(content) + "}";
    } else {
      returnOfToString = content == null ? "[]" : "[" + content + "]";
    }

    returnOfToString = returnOfToString
        .replace("\"", "")
        .replace(",", ", ");
    return returnOfToString;
  }

  private String buildMapToString(CollectionContent collectionContent) {
    // Entries whose content is not a PairContent contribute an empty string but still take a
    // separator.
    return collectionContent.getValues()
        .stream()
        .map(
            v -> {
              Content content = v.getContent();
              if (content instanceof PairContent pairContent) {
                return pairContent.getKey().getContentValueToString() + "=" + pairContent.getValue().getContentValueToString();
              }
              return "";
            })
        .collect(Collectors.joining(","));
  }

  @Override
  public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {
  }
}
