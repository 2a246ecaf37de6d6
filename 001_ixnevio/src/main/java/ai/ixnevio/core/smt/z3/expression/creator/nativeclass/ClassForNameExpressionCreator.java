/*
 * Models Class.forName on a class name that may be symbolic. If the name is already known, create
 * resolves it at once, either to the binary name or to a ClassNotFoundException result. If it is
 * unknown, create builds a Z3 string expression and flags a second check. That check reads the
 * string the solver chose and resolves it, falling back to java.lang.Object when it cannot be
 * loaded. It then fixes the result with an equality constraint and offers it as suggested content
 * for the result; the third check does nothing.
 */
package ai.ixnevio.core.smt.z3.expression.creator.nativeclass;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Sort;

public class ClassForNameExpressionCreator implements MoreCheckExpressionCreator {

    private final Value classNameValue;
    private final Value valueExpectedToBeReturned;
    /**
     * Set in create only when the class name has no content; it asks the caller to run
     * addConstraintsForSecondCheck after the first model.
     */
    private boolean isNecessaryMoreCheck;

    @Override
    public boolean isNecessaryMoreCheck(){
        return this.isNecessaryMoreCheck;
    }

    public ClassForNameExpressionCreator(Value inputVariableValue, Value valueExpectedToBeReturned){
        this.classNameValue = inputVariableValue;
        this.valueExpectedToBeReturned = valueExpectedToBeReturned;
        this.isNecessaryMoreCheck = false;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager) {
        if(classNameValue == null)
            return false;

        // A name that resolves gives its binary name. One that does not turns the result into a
        // ClassNotFoundException, as Class.forName would throw.
        if(classNameValue.isFilled()){
            String classNameStr = classNameValue.getContentValue().toString();
            String className = getClassName(classNameStr);
            if(className != null){
                valueExpectedToBeReturned.setContent(RegularContent.create(className));
            }else{
                valueExpectedToBeReturned.setIxnevioType(IxnevioType.EXCEPTION);
                valueExpectedToBeReturned.setValueType("java.lang.ClassNotFoundException");
            }
        }else {
            // The returned expression is discarded; the name to resolve is read back from the
            // model in addConstraintsForSecondCheck.
            z3ContextManager.createStringExpr(classNameValue);
            this.isNecessaryMoreCheck = true;
        }
        return true;
    }

    @Override
    public void addConstraintsForSecondCheck(Z3ContextManager z3ContextManager, Model model) {
        Context context = z3ContextManager.getContext();

        Expr<? extends Sort> expressionForValue = z3ContextManager.createStringExpr(classNameValue);
        // Passing true enables model completion, so a concrete string comes back even when the
        // solver left the name unconstrained.
        Expr<? extends Sort> valueEvaluatedExpression = model.evaluate(expressionForValue, true);

        Object originalValue = z3ContextManager.convertValue(model, valueEvaluatedExpression);
        String evaluatedClassName = getClassName((String)originalValue);
        // A string such as "abc" that loads no class falls back to java.lang.Object, so the
        // suggested result is always a name that can be loaded.
        if(evaluatedClassName == null){
            evaluatedClassName = "java.lang.Object";
        }
        Value copyValue = ExpressionCreatorUtil.copyValue(classNameValue, evaluatedClassName);
        // The name's expression is set equal to one built from a copy that carries the resolved
        // name, so later solves keep that name. For example, an unloadable name is forced to
        // java.lang.Object.
        z3ContextManager.addConstraint(context.mkEq(expressionForValue, z3ContextManager.createStringExpr(copyValue)));

        valueExpectedToBeReturned.setSuggestedContent(RegularContent.create(evaluatedClassName));
    }

    @Override
    public void addConstraintsForThirdCheck(Z3ContextManager z3ContextManager, Model model){

    }

    /**
     * Returns the binary name, which Class.forName can load again, or null when the class cannot
     * be loaded.
     */
    static String getClassName(String className){
        Class<?> clazz;
        if((clazz = ClassUtil.getClass(className)) != null) {
            return clazz.getName();
        }
        return null;
    }
}
