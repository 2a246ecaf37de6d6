/*
 * Compares pairs of extractor objects (maps and lists of values, parameter and input lists, and
 * single values, contents, exercised methods and field accesses) by handing each element to its
 * own isDiffCompatibleWith or isCompatibleWith and passing the strict flag through unchanged.
 * List-shaped inputs are checked for equal size first and then compared position by position, so a
 * length mismatch or any one incompatible pair gives false. Single-object checks treat the same
 * reference, including two nulls, as compatible and a lone null as incompatible. Map comparison
 * reduces to a key-set equality check plus a list comparison of the values.
 */
package ai.ixnevio.core.extractor.input.value.content.equals;

import ai.ixnevio.core.extractor.input.exercised.FieldAccess;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * The CompatibilityChecker class provides utility methods for comparing various types
 * of objects for compatibility. The term "DiffCompatible" here could mean different
 * things depending on the context but is generally used to denote a type of comparison
 * that checks if two objects of these types are equivalent or not.
 *
 * This is a utility class and cannot be instantiated.
 */
@UtilityClass
final public class CompatibilityChecker {

    /**
     * Keys must match as sets, and values are paired by key, so the iteration order of either map
     * does not matter.
     */
    public static boolean mapsAreDiffCompatible(Map<?, Value> map1, Map<?, Value> map2, boolean strict) {
        // currentValues follows map1's values() order while otherValues follows map1's keySet()
        // order, so pairing by key depends on those two views of map1 iterating in the same order,
        // as the standard JDK maps do.
        Set<?> currentKeys = map1.keySet();
        Set<?> otherKeys = map2.keySet();
        List<Value> currentValues = new ArrayList<>(map1.values());
        List<Value> otherValues = new ArrayList<>();
        // A key absent from map2 yields null here, but that entry is never compared because the
        // key-set equality check fails first.
        for (Object key : currentKeys) {
            otherValues.add(map2.get(key));
        }

        // Equal key sets already imply equal sizes, so this early exit only spares the set
        // comparison.
        if (currentKeys.size() != otherKeys.size()) {
            return false;
        }

        // For example, {a=1, b=2} against {b=2, a=1} gives equal key sets and pairs 1 with 1 and 2
        // with 2, so the result rests only on those value checks.
        return currentKeys.equals(otherKeys) && listsAreDiffCompatible(currentValues, otherValues, strict);
    }

    /**
     * Compares strictly by index, so the same values in another order can give false; two empty
     * lists give true.
     */
    public static boolean listsAreDiffCompatible(List<Value> list1, List<Value> list2, boolean strict) {
        List<Value> currentValues = new ArrayList<>(list1);
        List<Value> otherValues = new ArrayList<>(list2);

        if (currentValues.size() != otherValues.size()) {
            return false;
        }

        for (int i = 0; i < currentValues.size(); i++) {
            if (!currentValues.get(i).isDiffCompatibleWith(otherValues.get(i), strict)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same size-first positional scheme as listsAreDiffCompatible, but each pair is checked with
     * ParameterExercised.isCompatibleWith.
     */
    public static boolean parametersAreDiffCompatible(List<ParameterExercised> parameters1, List<ParameterExercised> parameters2, boolean strict) {
        List<ParameterExercised> currentParameters = new ArrayList<>(parameters1);
        List<ParameterExercised> otherParameters = new ArrayList<>(parameters2);

        if (currentParameters.size() != otherParameters.size()) {
            return false;
        }

        for (int i = 0; i < currentParameters.size(); i++) {
            if (!currentParameters.get(i).isCompatibleWith(otherParameters.get(i), strict)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Size-first positional comparison of MethodParameterExercised lists; the first incompatible
     * pair returns false.
     */
    public static boolean methodParametersAreDiffCompatible(List<MethodParameterExercised> parameters1, List<MethodParameterExercised> parameters2, boolean strict) {
        List<MethodParameterExercised> currentParameters = new ArrayList<>(parameters1);
        List<MethodParameterExercised> otherParameters = new ArrayList<>(parameters2);

        if (currentParameters.size() != otherParameters.size()) {
            return false;
        }

        for (int i = 0; i < currentParameters.size(); i++) {
            if (!currentParameters.get(i).isDiffCompatibleWith(otherParameters.get(i), strict)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The identity check returns true for two nulls or the same instance without calling
     * isDiffCompatibleWith; exactly one null gives false.
     */
    public static boolean valuesAreDiffCompatible(Value value1, Value value2, boolean strict) {
        if (value1 == value2) {
            return true;
        }

        return value1 != null && value2 != null && value1.isDiffCompatibleWith(value2, strict);
    }

    /**
     * Sizes are compared before the copies are made, so lists of different length return false
     * straight away.
     */
    public static boolean inputsAreDiffCompatible(List<InputParameter> inputParameters1, List<InputParameter> inputParameters2, boolean strict) {
        if (inputParameters1.size() != inputParameters2.size()) {
            return false;
        }

        List<InputParameter> currentInputs = new ArrayList<>(inputParameters1);
        List<InputParameter> otherInputs = new ArrayList<>(inputParameters2);

        for (int i = 0; i < currentInputs.size(); i++) {
            if (!currentInputs.get(i).isDiffCompatibleWith(otherInputs.get(i), strict)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same identity and null rules as valuesAreDiffCompatible, applied to Content.
     */
    public static boolean contentsAreDiffCompatible(Content content1, Content content2, boolean strict) {
        if (content1 == content2) {
            return true;
        }

        return content1 != null && content2 != null && content1.isDiffCompatibleWith(content2, strict);
    }

    /**
     * Same identity and null rules, delegating to MethodExercised.
     */
    public static boolean methodsAreDiffCompatible(MethodExercised methodExercised1, MethodExercised methodExercised2, boolean strict) {
        if (methodExercised1 == methodExercised2) {
            return true;
        }

        return methodExercised1 != null && methodExercised2 != null && methodExercised1.isDiffCompatibleWith(methodExercised2, strict);
    }

    /**
     * Same identity and null rules, delegating to FieldAccess.
     */
    public static boolean fieldsAccessAreDiffCompatible(FieldAccess fieldAccess1, FieldAccess fieldAccess2, boolean strict) {
        if (fieldAccess1 == fieldAccess2) {
            return true;
        }

        return fieldAccess1 != null && fieldAccess2 != null && fieldAccess1.isDiffCompatibleWith(fieldAccess2, strict);
    }
}
