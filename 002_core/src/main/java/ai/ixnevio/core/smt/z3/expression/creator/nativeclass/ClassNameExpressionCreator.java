/*
 * Maps a class-name string to the class's canonical name. A filled class value is looked up at
 * once: a class that is found gives its canonical name, and one that is not found turns the result
 * into a ClassNotFoundException value. An unfilled value gets a solver string expression and sets
 * moreCheckNeeded. After a first solve, addConstraintsForSecondCheck reads the model's string,
 * pins the class expression to a resolvable name and suggests the canonical name as the result.
 * The third check adds nothing.
 */
package ai.ixnevio.core.smt.z3.expression.creator.nativeclass;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

public class ClassNameExpressionCreator implements MoreCheckExpressionCreator {
	private final Value classValue;
	private final Value resultValue;
	/**
	 * Set only by the unfilled branch of create, and it tells the solver to run the second check.
	 */
	private boolean moreCheckNeeded;
	
	@Override
	public boolean isNecessaryMoreCheck() {
		return moreCheckNeeded;
	}

	public ClassNameExpressionCreator(Value classValue, Value resultValue) {
		this.classValue = classValue;
		this.resultValue = resultValue;
		moreCheckNeeded = false;
	}

	@Override
	public boolean create(ClassLoader classLoader, Z3Solver solver) {
		if (classValue == null) {
			return false;
		}

		if (classValue.isFilled()) {
			Class<?> aClass = new ClassUtil(classLoader).getClass(classValue.getContentValue().toString());
			if (aClass != null) {
				resultValue.setContent(RegularContent.create(aClass.getCanonicalName()));
			} else {
				resultValue.setIxnevioType(IxnevioType.EXCEPTION);
				resultValue.setValueType(classLoader, "java.lang.ClassNotFoundException");
			}
		} else {
			// The returned expression is not used. The call ensures that a string expression
			// exists for classValue before the first solve, and the second check reads it back.
			solver.getStringExpr(classValue);
			moreCheckNeeded = true;
		}

		return true;
	}

	@Override
	public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
		Context context = solver.getContext();
		Expr classExpr = solver.getStringExpr(classValue);
		// Evaluating with model completion on gives a concrete string even when the solver left
		// the expression unconstrained.
		String classValueInModel = (String) solver.evaluateExpr(model, model.evaluate(classExpr, true));
		String valueToSet = canonicalNameOf(classLoader, classValueInModel);
		// Model string "java.util.Map$Entry" gives canonical name "java.util.Map.Entry", which
		// becomes both the pinned name and the suggestion. A class without a canonical name, such
		// as an anonymous class, is pinned to the model string itself.
		String pinnedName = valueToSet != null ? valueToSet : classValueInModel;
		// A model string that names no loadable class falls back to java.lang.Object, for both the
		// pin and the suggestion.
		if (new ClassUtil(classLoader).getClass(classValueInModel) == null) {
			valueToSet = "java.lang.Object";
			pinnedName = valueToSet;
		}

		Expr fixedValue = solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(classValue, pinnedName));
		// Asserting equality fixes the class string, so later solving keeps it.
		solver.addAssertion(context.mkEq(classExpr, fixedValue));
		resultValue.setSuggestedContent(RegularContent.create(valueToSet));
	}

	@Override
	public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
	}

	/**
	 * Shared with ClassPropertyExpressionCreator. It returns null when the class is not found or
	 * has no canonical name.
	 */
	static String canonicalNameOf(ClassLoader classLoader, String className) {
		ClassUtil classUtil = new ClassUtil(classLoader);
		Class<?> aClass = classUtil.getClass(className);
		if (aClass != null) {
			return aClass.getCanonicalName();
		}
		return null;
	}
}
