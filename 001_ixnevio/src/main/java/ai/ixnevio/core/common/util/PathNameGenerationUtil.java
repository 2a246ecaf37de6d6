/*
 * Turns branch conditions into identifier-friendly path names. parseExpression(BranchExpression)
 * first asks the handler chosen by ExpressionHandlerFactory for a named expression and falls back
 * to parsing the raw expression text. The text path sends "catch-exception" expressions to a
 * Catch…Or… naming scheme; all other text is tokenized and joined into a CamelCase name. The final
 * name has every non-alphanumeric character replaced by an underscore.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.common.expressionhandler.ExpressionHandlerFactory;
import ai.ixnevio.core.enums.OperatorResult;
import ai.ixnevio.core.enums.SpecialMethods;
import ai.ixnevio.core.parser.model.BranchExpression;
import org.apache.commons.lang3.StringUtils;

import java.util.StringTokenizer;

public final class PathNameGenerationUtil {
	
	public static String removeSpecialCharacters(String str) {
		return str != null ? str.replaceAll("[^a-zA-Z0-9]", "_") : null;
	}

	public static String parseExpression(BranchExpression branchExpression) {
		try {
			// Any exception from the handler lookup or naming falls through to plain text parsing
			// of getExpression().
			return ExpressionHandlerFactory.getExpressionHandler(branchExpression.getExpr(), branchExpression.isEvaluatedAs()).getNamedExpression();
		} catch (Exception e) {
			return parseExpression(branchExpression.getExpression(),branchExpression.isEvaluatedAs());
		}
	}
	
	public static String parseExpression(String expression, boolean evaluatedAs) {
		if(isExceptionExpression(expression)) {
			return parseExceptionExpression(expression);
		}
		return parseRegularExpression(expression, evaluatedAs);
	}

    /**
     * Builds a name from the tokens of the expression; appends "IsTrue" or "IsFalse"
     * when no operator or special method was found.
     */
	private static String parseRegularExpression(String expression, boolean evaluatedAs) {
		// Splitting on spaces, parentheses, dots, quotes, pipes and newlines drops them from the
		// name, so "a.b()" yields the tokens "a" and "b".
		StringTokenizer tokenizer = new StringTokenizer(expression, " ().\"|\n");
		StringBuilder sb = new StringBuilder();
		boolean isAnyOperatorAdded = false;
		int lastTokenLength = 0;
		while (tokenizer.hasMoreTokens()) {
			String value = tokenizer.nextToken();
			String operatorValue = OperatorResult.getOperatorValue(value, evaluatedAs);
			if (operatorValue != null) {
				isAnyOperatorAdded = true;
				if (value.equals("null")) {
					// A "null" token that maps to an operator overwrites the piece appended just
					// before it, using lastTokenLength, instead of adding after it; with an empty
					// builder this is an insert at position 0.
					sb.replace(sb.length() - lastTokenLength, sb.length(), operatorValue);
				} else {
					sb.append(operatorValue);
				}
				lastTokenLength = operatorValue.length();
			} else {
				// Generic diamonds are dropped, so "List<>" becomes "List".
				String preParse = value.replace("<>", "");
				String parsed = StringUtils.capitalize(preParse);
				if(SpecialMethods.isSpecialMethod(preParse)) {
					// A special method checked for false gets a "Not" prefix, e.g. "NotIsEmpty"
					// for "isEmpty" if it is special.
					if (!evaluatedAs) {
						parsed = "Not" + StringUtils.capitalize(preParse);
					}
					isAnyOperatorAdded = true;
				}else {
					// A leading "!" is stripped, e.g. "!flag" becomes "Flag"; "int[]" becomes
					// "IntArray".
					if(preParse.startsWith("!")) {
						parsed = StringUtils.capitalize(preParse.substring(1));
					}else if(preParse.endsWith("[]")) {
						parsed = StringUtils.capitalize(preParse.substring(0, preParse.length()- 2)) + "Array";
					}
				}			
				sb.append(parsed);
				lastTokenLength = parsed.length();
			}
		}
		// Without any operator or special method the expected outcome is spelled out, so "foo bar"
		// evaluated as true gives "FooBarIsTrue".
		if (!isAnyOperatorAdded) {
			sb.append("Is");
			if (evaluatedAs) {
				sb.append("True");
			} else {
				sb.append("False");
			}
		}
		// Characters left by tokens, such as "<" in "Map<String", become underscores.
		return removeSpecialCharacters(sb.toString());
	}

	private static String parseExceptionExpression(String expression) {
		// "catch-exception(IOException|SQLException)" gives "CatchIOExceptionOrCatchSQLException";
		// at least one name must follow the marker or nextToken throws.
		StringTokenizer tokenizer = new StringTokenizer(expression.replace("catch-exception", ""), " ().\"|\n");
		StringBuilder sb = new StringBuilder();
		sb.append("Catch");
		sb.append(StringUtils.capitalize(tokenizer.nextToken()));
		while (tokenizer.hasMoreTokens()) {
			sb.append("Or");
			sb.append("Catch");
			sb.append(StringUtils.capitalize(tokenizer.nextToken()));
		}
		return sb.toString();
	}

	public static boolean isExceptionExpression(String expression) {
		return expression.contains("catch-exception");
	}

	private PathNameGenerationUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
