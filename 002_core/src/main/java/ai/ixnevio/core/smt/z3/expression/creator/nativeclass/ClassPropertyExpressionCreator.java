/*
 * Relates a class value to one of its name properties: simple name, binary name or canonical name.
 * A filled class value yields the name at once. Otherwise the name gets a solver string without a
 * length constraint, and a second check pins it. The model's string is resolved as a canonical
 * name, falling back to the class value's suggestion or java.lang.Object. It is then converted to
 * the requested property, fixed by an assertion and, for NAME or CANONICAL_NAME, written back into
 * the class value. For those two properties the creator also listens on the name value, so setting
 * a concrete name elsewhere derives the class value from it.
 */
package ai.ixnevio.core.smt.z3.expression.creator.nativeclass;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.ValueListener;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

import java.util.Set;
import java.util.function.Function;

public class ClassPropertyExpressionCreator implements ValueListener, MoreCheckExpressionCreator {
	
	/**
	 * Stored by create and used by valueChanged and classNameOf, so create must run before either
	 * of them.
	 */
	private ClassLoader classLoader;
	private final Property property;
	private final Value classValue;
	private final Value nameValue;
	/**
	 * Set only by the unfilled branch of create, and it asks the solver for the second check.
	 */
	private boolean moreCheckNeeded;

	public enum Property {
		SIMPLE_NAME,
		NAME,
		CANONICAL_NAME
	}
	
	public ClassPropertyExpressionCreator(Property property, Value classValue, Value nameValue) {
		this.property = property;
		this.classValue = classValue;
		this.nameValue = nameValue;
	}
	
	@Override
	public boolean create(ClassLoader classLoader, Z3Solver solver) {
		this.classLoader = classLoader;
		if (property == null || classValue == null || nameValue == null) {
			return false;
		}

		if (classValue.isFilled()) {
			Object contentValue = classValue.getContentValue();
			nameValue.setContent(RegularContent.create(classNameOf(contentValue)));
		} else {
			solver.getStringExprWithoutLength(nameValue);
			// Only NAME and CANONICAL_NAME register the listener, so a simple name never drives
			// the class value.
			if (property == Property.NAME || property == Property.CANONICAL_NAME) {
				nameValue.addValueListener(this);
			}
			moreCheckNeeded = true;
		}
		return true;
	}

	@Override
	public void valueChanged(Value baseValue, Boolean propagate, Set<Value> visited) {
		// Only changes to the name value matter. The name is resolved as a canonical name,
		// converted to this creator's property, and written to the class value as both content and
		// suggestion, followed by valueUpdated.
		if (baseValue == nameValue) {
			Content content = nameValue.getContent();
			if (content instanceof RegularContent && ((RegularContent) content).getValue() != null) {
				String canonicalName = (String)((RegularContent) content).getValue();
				String className = ClassNameExpressionCreator.canonicalNameOf(this.classLoader, canonicalName);
				className = classNameOf(className);

				if (className != null ) {
					classValue.setContent(RegularContent.create(className));
					RegularContent suggestedContent = RegularContent.create(className);
					classValue.setSuggestedContent(suggestedContent);
					classValue.valueUpdated();
				}
			}
		}
	}

	@Override
	public boolean isNecessaryMoreCheck() {
		return moreCheckNeeded;
	}

	@Override
	public void addConstraintsForSecondCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
		// A name that is already filled needs no pinning, and nothing is asserted.
		if (nameValue.isFilled()) {
			return;
		}

		Context context = solver.getContext();
		Expr nameExpr = solver.getStringExprWithoutLength(nameValue);
		String stringValue = (String) solver.evaluateExpr(model, model.evaluate(nameExpr, true));
		String canonicalNameValue = ClassNameExpressionCreator.canonicalNameOf(classLoader, stringValue);
		// Fallback order: the class the model string resolves to, then the class value's suggested
		// content, then java.lang.Object.
		if (canonicalNameValue == null) {
			if (classValue.getSuggestedContentValue() != null) {
				canonicalNameValue = classValue.getSuggestedContentValue().toString();
			} else {
				canonicalNameValue = "java.lang.Object";
			}
		}

		String actualName = classNameOf(canonicalNameValue);
		nameValue.setContent(RegularContent.create(actualName));

		// Asserting the name expression equal to the fixed string keeps this choice in later
		// solver checks.
		Expr nameExprFixedValue = solver.getStringExpr(ExpressionCreatorUtil.withRegularContent(nameValue, actualName));
		solver.addAssertion(context.mkEq(nameExpr, nameExprFixedValue));

		// For NAME and CANONICAL_NAME the class value receives the same string as content and
		// suggestion. A simple name is never written back.
		if (property != Property.SIMPLE_NAME) {
			classValue.setContent(RegularContent.create(actualName));
			RegularContent suggestedContent = RegularContent.create(actualName);
			classValue.setSuggestedContent(suggestedContent);
			classValue.valueUpdated();
		}
	}

	@Override
	public void addConstraintsForThirdCheck(ClassLoader classLoader, Z3Solver solver, Model model) {
	}

	/**
	 * Looks the string up through ClassUtil with the stored class loader and returns the requested
	 * property. It returns null when the input is null or no class is found.
	 */
	private String classNameOf(Object classNameOrCanonicalName) {
		if (classNameOrCanonicalName == null) {
			return null;
		}

		ClassUtil classUtil = new ClassUtil(classLoader);
		Class<?> aClass = classUtil.getClass(classNameOrCanonicalName.toString());
		if (aClass == null) {
			return null;
		}

		return propertyOf(aClass);
	}

	private String propertyOf(Class<?> aClass) {
		// For java.util.Map.Entry, SIMPLE_NAME gives "Entry", NAME gives "java.util.Map$Entry" and
		// CANONICAL_NAME gives "java.util.Map.Entry".
		Function<Class, String> f = null;
		switch (property) {
			case SIMPLE_NAME -> f = Class::getSimpleName;
			case NAME -> f = Class::getName;
			case CANONICAL_NAME -> f = Class::getCanonicalName;
		}
		return f.apply(aClass);
	}
}
