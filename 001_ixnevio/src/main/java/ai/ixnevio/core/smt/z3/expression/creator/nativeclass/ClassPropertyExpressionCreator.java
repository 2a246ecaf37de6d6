/*
 * Models the Class name getters (getSimpleName, getName, getCanonicalName, getTypeName) on a
 * class-valued variable. If the variable is concrete, create computes the property directly.
 * Otherwise the result becomes a symbolic string and a second check is flagged. That check reads
 * the solver's string, resolves it to a loadable class with fallbacks, and fixes the result with
 * an equality constraint. Except for simple names, it also writes the class back into the
 * variable. Registered as a listener on the result, the creator also pushes a result that gains
 * content later back into the variable.
 */
package ai.ixnevio.core.smt.z3.expression.creator.nativeclass;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.ValueListener;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Sort;

import java.util.Set;
import java.util.function.Function;

public class ClassPropertyExpressionCreator implements MoreCheckExpressionCreator, ValueListener {

    public enum Property {
        SIMPLE_NAME,
        NAME,
        CANONICAL_NAME,
        TYPE_NAME
    }

    private final Property property;
    private final Value localVariableValue;
    private final Value valueExpectedToBeReturned;
    /**
     * Not set in the constructor, so it starts false and becomes true only when create meets a
     * variable without content.
     */
    private boolean isNecessaryMoreCheck;

    public ClassPropertyExpressionCreator(Property property, Value localVariableValue, Value valueExpectedToBeReturned){
        this.property = property;
        this.localVariableValue = localVariableValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
    }


    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if(property == null || localVariableValue == null || valueExpectedToBeReturned == null)
            return false;

        if(localVariableValue.isFilled()){
            Object contentValue = localVariableValue.getContentValue();
            // Content naming no loadable class gives null content. For example, "java.util.List"
            // yields "java.util.List" under NAME and "List" under SIMPLE_NAME.
            valueExpectedToBeReturned.setContent(RegularContent.create(createResultGetProperty(contentValue)));
        }else {
            z3ContextManager.createStringExprForReturn(valueExpectedToBeReturned);

            // Only these three properties register the listener, which matches
            // addConstraintsForSecondCheck: a simple name is never written back into the variable.
            if(property == Property.NAME || property == Property.CANONICAL_NAME || property == Property.TYPE_NAME){
                valueExpectedToBeReturned.addValueListener(this);
            }
            this.isNecessaryMoreCheck = true;
        }

        return true;
    }


    @Override
    public void valueChanged(Value value, Boolean force, Set<Value> visited) {
        // Notifications for any value other than the result this creator listens on are ignored.
        if(value != valueExpectedToBeReturned)
            return;

        String evaluatedClassName = null;

        // Only a RegularContent with a non-null value can be resolved; any other content leaves
        // the variable unchanged.
        if(!(valueExpectedToBeReturned.getContent() instanceof RegularContent regularContent))
            return;
        if(regularContent.getValue() == null)
            return;

        // Resolves the name to its binary name, then applies the property again. A name that
        // cannot be loaded leaves the class variable unchanged.
        evaluatedClassName = createResultGetProperty(ClassForNameExpressionCreator.getClassName((String)regularContent.getValue()));

        if(evaluatedClassName != null){
            localVariableValue.setContent(RegularContent.create(evaluatedClassName));
            localVariableValue.setSuggestedContent(RegularContent.create(evaluatedClassName));
            localVariableValue.valueUpdated();
        }
    }

    @Override
    public boolean isNecessaryMoreCheck() {
        return this.isNecessaryMoreCheck;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        // A result already filled, directly or through valueChanged, needs no constraint.
        if(valueExpectedToBeReturned.isFilled())
            return;

        Context context = z3ContextManager.getContext();

        Expr<? extends Sort> expressionForReturnValue = z3ContextManager.createStringExprForReturn(valueExpectedToBeReturned);
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForReturnValue, true);

        Object generatedValue = z3ContextManager.convertValue(model, valueEvaluatedExpression);
        String evaluatedClassName = ClassForNameExpressionCreator.getClassName((String)generatedValue);
        // When the solver's string names no loadable class, the fallbacks are tried in order: the
        // variable's suggested content, then its generic type unless that is missing or the
        // wildcard "?", then java.lang.Object.
        if(evaluatedClassName == null) {
            if(localVariableValue.getSuggestedContentValue() != null) {
                evaluatedClassName = localVariableValue.getSuggestedContentValue().toString();
            }else if(localVariableValue.getGenericValueType() != null && !"?".equals(localVariableValue.getGenericValueType())){
                evaluatedClassName = ClassUtil.standardTypeName(localVariableValue.getGenericValueType());
            }else {
                evaluatedClassName = "java.lang.Object";
            }
        }
        // The fallback also passes through the property getter. For example, java.lang.Object
        // under SIMPLE_NAME becomes "Object", and a fallback that cannot be loaded becomes null.
        evaluatedClassName = createResultGetProperty(evaluatedClassName);

        valueExpectedToBeReturned.setContent(RegularContent.create(evaluatedClassName));
        Value copyValue = ExpressionCreatorUtil.copyValue(valueExpectedToBeReturned, evaluatedClassName);
        // The equality ties the return expression to the chosen string, so later solves keep it.
        z3ContextManager.addConstraint(context.mkEq(expressionForReturnValue, z3ContextManager.createStringExpr(copyValue)));

        if(property != Property.SIMPLE_NAME){
            // A simple name cannot be mapped back to the full class name, so only other properties update the local variable.
            localVariableValue.setContent(RegularContent.create(evaluatedClassName));
            localVariableValue.setSuggestedContent(RegularContent.create(evaluatedClassName));
            localVariableValue.valueUpdated();
        }

    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model) {

    }

    /**
     * Loads the class named by the content's text and applies the property to it; null content or
     * an unloadable name gives null.
     */
    private String createResultGetProperty(Object contentValue){
        if(contentValue == null)
            return null;
        Class<?> extractedClass;
        if((extractedClass = ClassUtil.getClass(contentValue.toString())) == null){
            return null;
        }
        return getProperty(extractedClass);
    }

    private String getProperty(Class<?> extractedClass){
        // The switch expression covers every Property constant, so it needs no default. Note that
        // getCanonicalName can return null for classes without a canonical name.
        Function<Class<?>, String> function = switch (property) {
            case SIMPLE_NAME -> Class::getSimpleName;
            case NAME -> Class::getName;
            case CANONICAL_NAME -> Class::getCanonicalName;
            case TYPE_NAME -> Class::getTypeName;
        };

        return function.apply(extractedClass);
    }

}
