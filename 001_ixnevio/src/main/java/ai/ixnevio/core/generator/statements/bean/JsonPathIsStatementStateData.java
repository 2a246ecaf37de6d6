/*
 * Holds the parts of one JSON path assertion for generated code: the assertion expression, JSON
 * key, value to match and path prefix. All are set once by the constructor and exposed through
 * getters only.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@ToString
public class JsonPathIsStatementStateData extends StateData {

	private final String assertExpression;
	private final String jsonKey;
	private final String valueToMatch;
	private final String jsonPathPrefix;

	public JsonPathIsStatementStateData(String assertExpression, String jsonKey, String valueToMatch, String jsonPathPrefix) {
		this.assertExpression = assertExpression;
		this.jsonKey = jsonKey;
		this.valueToMatch = valueToMatch;
		this.jsonPathPrefix = jsonPathPrefix;
	}
}
