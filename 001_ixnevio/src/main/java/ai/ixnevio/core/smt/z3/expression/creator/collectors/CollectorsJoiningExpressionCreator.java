/*
 * Records a Collectors.joining call on the result value as collector content that holds its
 * arguments in a list, instead of building a Z3 expression. create needs no solver state and
 * always returns true.
 */
package ai.ixnevio.core.smt.z3.expression.creator.collectors;

import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectorContent;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class CollectorsJoiningExpressionCreator implements ExpressionCreator
{
    private final Value delimiterValue;
    private final Value prefixValue;
    private final Value suffixValue;
    private final Value resultValue;

    public CollectorsJoiningExpressionCreator(Value delimiterValue, Value prefixValue, Value suffixValue,
                                              Value resultValue)
    {
        this.delimiterValue = delimiterValue;
        this.prefixValue = prefixValue;
        this.suffixValue = suffixValue;
        this.resultValue = resultValue;
    }

    @Override
    public boolean create(Z3ContextManager z3ContextManager)
    {
        List<Value> list = new ArrayList<>();
        // The list size tells the forms apart: no arguments gives an empty list, a delimiter alone
        // gives one entry, and a prefix gives three entries in the fixed order delimiter, prefix,
        // suffix.
        if (prefixValue == null)
        {
            if (delimiterValue != null)
            {
                list.add(delimiterValue);
            }
        }
        else
        {
            list.add(delimiterValue);
            list.add(prefixValue);
            list.add(suffixValue);
        }
        resultValue.setContent(new CollectorContent(CollectorContent.COLLECTOR_TYPE.JOINING, "java.lang.String", list));
        return true;
    }
}
