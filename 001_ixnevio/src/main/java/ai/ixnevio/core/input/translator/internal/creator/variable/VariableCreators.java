/*
 * Dispatches values and YAML variables to the first creator in a fixed list that accepts them. One
 * pass turns values into variables. The read side needs UUID/type pairs from all variables first,
 * which fill the context's type cache that creators consult when `toValue` rebuilds values. The
 * rebuilt values are cached by variable name, so a value referenced repeatedly is built once.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class VariableCreators {

    /**
     * Order decides which creator wins when several would accept, since every dispatch below stops
     * at the first match.
     */
    private final List<VariableCreator> creators = List.of(
            DependencyInjector.getInstanceFromInjector(VariableRefCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableMockCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableNullCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableNotNullCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableThisCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableAnyCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableVoidCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableStubCreatorWithNew.class),
            DependencyInjector.getInstanceFromInjector(VariableStubCreatorWithEval.class),
            DependencyInjector.getInstanceFromInjector(VariableArrayItemFromReflectionCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableBuilderCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableCollectionCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableInputStreamCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableArrayCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableEnumCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableStaticFieldCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableRealCreator.class),
            DependencyInjector.getInstanceFromInjector(VariablePairCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableOptionalCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableClassCreator.class),
            DependencyInjector.getInstanceFromInjector(VariableIteratorCreator.class),
            // keep VariableBasicCreator second to last
            DependencyInjector.getInstanceFromInjector(VariableBasicCreator.class),
            // keep VariableNotHandledCreator the last to avoid covering creators that need more info
            DependencyInjector.getInstanceFromInjector(VariableNotHandledCreator.class)
    );

    /**
     * Resolved from the injector; the class is marked as a singleton, so each call gives the
     * shared dispatcher.
     */
    public static VariableCreators getInstance() {
        return DependencyInjector.getInstanceFromInjector(VariableCreators.class);
    }

    /**
     * If no creator accepts, a new empty mutable list is returned rather than an error.
     */
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {
        for (VariableCreator creator : creators) {
            if (creator.apply(context, value)) {
                return creator.toVariable(context, value);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Variables that no creator accepts contribute no pairs, and their absence is silent.
     */
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, List<VariableYAML> variables) {
        List<UuidTypePair> uuidTypePairs = new ArrayList<>();
        for (VariableYAML v : variables) {
            for (VariableCreator creator : creators) {
                if (creator.apply(context, v)) {
                    uuidTypePairs.addAll(creator.toUuidTypePair(context, v));
                    break;
                }
            }
        }
        return uuidTypePairs;
    }

    public List<Value> toValue(TranslatorContext context, List<VariableYAML> variables) {
        return toValue(context, variables, true);
    }

    /**
     * With useCachedValue false the lookup is skipped, but the result is still written to the
     * cache and replaces any earlier entry. Null results are neither cached nor returned, so the
     * output can be shorter than the input.
     */
    public List<Value> toValue(TranslatorContext context, List<VariableYAML> variables, boolean useCachedValue) {
        List<Value> values = new ArrayList<>();
        CachedValueTranslator valueTranslator = context.getValueTranslator();
        for (VariableYAML v : variables) {
            // Check if value has been created before
            String variableName = v.getName();
            Value value = useCachedValue ? valueTranslator.getValue(variableName) : null;
            if(value == null) {
                Value valueCreated = createValueForVariable(context, v);
                if (valueCreated != null) {
                    // cache created value
                    valueTranslator.addValue(variableName, valueCreated);
                    values.add(valueCreated);
                }
            } else {
                values.add(value);
            }
        }
        return values;
    }

     /**
      * Returns null either when no creator accepts the variable or when the accepting creator
      * returns null; the search does not move on to later creators.
      */
     Value createValueForVariable(TranslatorContext context, VariableYAML v) {
         Value valueCreated = null;
         for (VariableCreator creator : creators) {
             if (creator.apply(context, v)) {
                 valueCreated = creator.toValue(context, v);
                 break;
             }
         }
         return valueCreated;
    }
}
