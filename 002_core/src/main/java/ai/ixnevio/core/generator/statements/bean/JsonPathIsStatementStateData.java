package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Json path statement state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JsonPathIsStatementStateData extends StateData {

    private final String assertExpression;
    private final String jsonKey;
    private final String valueToMatch;
    private final String jsonPathPrefix;

    /**
     * Instantiates a new Json path statement state data.
     *
     * @param assertExpression the assert expression
     * @param jsonKey          the json key
     * @param valueToMatch     the value to match
     * @param jsonPathPrefix   the json path prefix
     */
    public JsonPathIsStatementStateData(String assertExpression, String jsonKey, String valueToMatch,
            String jsonPathPrefix) {
        this.assertExpression = assertExpression;
        this.jsonKey = jsonKey;
        this.valueToMatch = valueToMatch;
        this.jsonPathPrefix = jsonPathPrefix;
    }

}
