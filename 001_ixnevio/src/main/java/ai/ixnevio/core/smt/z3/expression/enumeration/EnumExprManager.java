/*
 * Maps Java enums onto Z3 integers by ordinal, with a parallel Z3 string for each constant's name.
 * addEnumToCache loads an enum class once by reflection and fills three per-enum maps, which the
 * public methods read. createEnumExpr binds a value either to its fixed ordinal or to fresh int
 * and string constants tied together by a disjunction over all constants. The pair is remembered
 * by uuid so createEnumExprAsStringExpr can return the string side.
 * addEnumConstraintsToAttributeAndEnum links an enum variable to one attribute's value per
 * constant in the same way; constraints are added to the shared Z3ContextManager.
 */
package ai.ixnevio.core.smt.z3.expression.enumeration;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.creator.util.ExpressionCreatorUtil;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnumExprManager {

    private final Z3ContextManager z3ContextManager;
    private final Context ctx;

    /**
     * The int (ordinal) and string (name) expressions built for one value.
     */
    record ValueExpressions(IntExpr intExpr, Expr<SeqSort<CharSort>> stringExpression){}

    /**
     * Enum full name, then constant name, mapped to a Z3 int literal of that constant's ordinal.
     */
    private final Map<String, Map<String, IntExpr>> mapEnumNameToOrdinalIntExpression = new HashMap<>();
    /**
     * Enum full name, then ordinal, mapped to constant name. addEnumToCache also uses the presence
     * of a key here to mean the enum is already loaded.
     */
    private final Map<String, Map<Integer, String>> mapEnumOrdinalToEnumName = new HashMap<>();
    /**
     * Filled by createEnumExpr and keyed by value uuid; a later call with the same uuid replaces
     * the entry.
     */
    private final Map<String, ValueExpressions> mapUuidValueExpressions = new HashMap<>();

    /**
     * Keeps the actual constants so attribute values can be read from them by reflection.
     */
    private final Map<String, Map<Integer, Enum>> mapEnumConstants = new HashMap<>();

    public EnumExprManager(Z3ContextManager z3ContextManager) {
        this.z3ContextManager = z3ContextManager;
        ctx = z3ContextManager.getContext();
    }

    /**
     * Returns the ordinal expression, or null for an unfilled value without a uuid. For enum {RED,
     * GREEN} and filled content GREEN, the result is the literal 1, with "GREEN" stored as its
     * string.
     */
    public IntExpr createEnumExpr(String enumFullName, Value value) {

        addEnumToCache(enumFullName);

        IntExpr enumExpr;
        Expr<SeqSort<CharSort>> enumExprStr;

        if (value.isFilled()) {
            // The constant is found by the content's toString, which is matched against constant
            // names.
            enumExpr = mapEnumNameToOrdinalIntExpression.get(enumFullName).get(value.getContentValue().toString());
            enumExprStr = ctx.mkString(value.getContentValue().toString());
        } else {
            if (value.getUuid() == null) {
                return null;
            }

            enumExpr = z3ContextManager.createZ3IntConst(value.getUuid());
            // Suffixed "AsString" so it gets a different name from the int constant named by the
            // bare uuid.
            enumExprStr = z3ContextManager.createZ3Const(value.getUuid() + "AsString", ctx.getStringSort());

            // Ties the two new constants together so that only (ordinal, name) pairs of real
            // constants can be solved for.
            addEnumRangeConstraints(enumFullName, enumExpr, enumExprStr, value);
            z3ContextManager.addResultPairToMap(enumExpr, value);
        }

        // Filled values are stored too, so their string literal can also be reused by uuid.
        mapUuidValueExpressions.put(value.getUuid(), new ValueExpressions(enumExpr, enumExprStr));

        return enumExpr;
    }

    /**
     * Without a uuid, only a filled value yields an expression, namely a literal of its content.
     * Otherwise the cached pair is used, built on demand with the value type as enum name. The
     * result stays null if createEnumExpr returned early.
     */
    public Expr<SeqSort<CharSort>> createEnumExprAsStringExpr(Value value) {
        if (value.getUuid() == null) {
            if (value.isFilled()) {
                return ctx.mkString(value.getContentValue().toString());
            }
            return null;
        }

        ValueExpressions valueExpressions = mapUuidValueExpressions.get(value.getUuid());
        if (valueExpressions == null) {
            createEnumExpr(value.getValueType(), value);
            valueExpressions = mapUuidValueExpressions.get(value.getUuid());
        }

        if (valueExpressions == null) {
            return null;
        }
        return valueExpressions.stringExpression();
    }

    /**
     * Returns null when the enum was never cached or has no constant with that ordinal.
     */
    public String convertOrdinalToValue(String enumFullName, Integer ordinal) {
        if (mapEnumOrdinalToEnumName.containsKey(enumFullName)) {
            return mapEnumOrdinalToEnumName.get(enumFullName).get(ordinal);
        }

        return null;
    }


    /**
     * Adds one disjunction with a branch for each constant, of the form (ordinal == k AND string
     * == name_k). For {RED, GREEN} that is (x=0 ∧ s="RED") ∨ (x=1 ∧ s="GREEN"). Nothing is added
     * when the enum is not cached.
     */
    private void addEnumRangeConstraints(String enumFullName,
                                         IntExpr ordinalValueExpr,
                                         Expr<SeqSort<CharSort>> strValueExpression,
                                         Value value) {

        final Map<Integer, String> ordinalValueMap = mapEnumOrdinalToEnumName.get(enumFullName);

        if (ordinalValueMap == null) {
            return;
        }

        List<BoolExpr> orExpressions = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : ordinalValueMap.entrySet()) {
            // Each ordinal becomes a copy of the value with Integer content, so createIntExpr
            // produces the matching constant.
            Value newOrdinalValue = ExpressionCreatorUtil.copyValue(value, entry.getKey());

            orExpressions.add(ctx.mkAnd(ctx.mkEq(ordinalValueExpr,
                            z3ContextManager.createIntExpr(newOrdinalValue)),
                                    ctx.mkEq(strValueExpression, ctx.mkString(entry.getValue()))));

        }

        z3ContextManager.addConstraint(ctx.mkOr(orExpressions.toArray(new BoolExpr[]{})));
    }

    /**
     * Loads an enum at most once. A name that fails to load or is not an enum leaves no entry, so
     * the class lookup is repeated on each later call.
     */
    private void addEnumToCache(String enumFullName) {
        if (mapEnumOrdinalToEnumName.containsKey(enumFullName)) {
            return;
        }

        //enum fullName is the value type for enum
        final Class enumClass = ClassUtil.getClassOrNull(enumFullName);

        if (enumClass == null || !enumClass.isEnum()) {
            return;
        }

        final Enum[] enumConstants = (Enum[]) enumClass.getEnumConstants();

        //mapping from ordinal value to value name
        Map<Integer, String> ordinalValueMap = new HashMap<>();
        Map<String, IntExpr> constantExprMap = new HashMap<>();
        Map<Integer, Enum> enumConstsMap = new HashMap<>();

        for (Enum v : enumConstants) {
            ordinalValueMap.put(v.ordinal(), v.name());
            // The ordinal is passed to mkInt as its decimal string.
            constantExprMap.put(v.name(), ctx.mkInt(Integer.toString(v.ordinal())));
            enumConstsMap.put(v.ordinal(), v);
        }

        mapEnumNameToOrdinalIntExpression.put(enumFullName, constantExprMap);
        mapEnumOrdinalToEnumName.put(enumFullName, ordinalValueMap);
        mapEnumConstants.put(enumFullName, enumConstsMap);
    }

    /**
     * Returns null if the enum is not cached or has no such constant. It does not load the enum
     * itself.
     */
    public IntExpr getOrdinalExpressionFromEnumConstant(String enumName, String enumConstant) {
        Map<String, IntExpr> stringIntExprMap = mapEnumNameToOrdinalIntExpression.get(enumName);
        if (stringIntExprMap == null) {
            return null;
        }

        return stringIntExprMap.get(enumConstant);
    }

    /**
     * Adds nothing when the enum cannot be loaded or the handler declines to build a list.
     */
    public void addEnumConstraintsToAttributeAndEnum(Value enumValue, String attributeName, Value fieldEnumValue) {
        String enumFullName = enumValue.getValueType();

        addEnumToCache(enumFullName);
        if (mapEnumConstants.get(enumFullName) == null || mapEnumOrdinalToEnumName.get(enumFullName) == null) {
            return;
        }

        List<BoolExpr> orExpressions = handleConstraintForAttribute(enumFullName, fieldEnumValue, enumValue, attributeName);

        if (orExpressions != null) {
            z3ContextManager.addConstraint(ctx.mkOr(orExpressions.toArray(new BoolExpr[]{})));
        }
    }

    /**
     * For "name", each ordinal is paired with its name literal. For other attributes, the value is
     * read reflectively from each constant, and the first null aborts the whole constraint, so no
     * partial disjunction is added. A Boolean attribute with a BoolExpr field uses the field or
     * its negation: RED(0)=true and GREEN(1)=false give (x=0 ∧ f) ∨ (x=1 ∧ ¬f).
     */
    private List<BoolExpr> handleConstraintForAttribute(String enumFullName, Value fieldEnumValue, Value enumValue, String attributeName) {
        List<BoolExpr> orExpressions = new ArrayList<>();

        if (enumValue.getUuid() == null) {
            return null;
        }

        Expr<? extends Sort> expressionForFieldValue = z3ContextManager.createExpressionForValue(fieldEnumValue);
        // Named by the enum value's uuid, the same name createEnumExpr gives the int constant of
        // an unfilled value.
        IntExpr ownerValueEnumExpr = z3ContextManager.createZ3IntConst(enumValue.getUuid());

        if (attributeName.equals("name")) {
            Map<Integer, String> ordinalToNameMap = mapEnumOrdinalToEnumName.get(enumFullName);
            for (Map.Entry<Integer, String> entry : ordinalToNameMap.entrySet()) {
                Value newOrdinalValue = ExpressionCreatorUtil.copyValue(enumValue, entry.getKey());

                //name is string
                orExpressions.add(ctx.mkAnd(ctx.mkEq(ownerValueEnumExpr,
                        z3ContextManager.createIntExpr(newOrdinalValue)),
                        ctx.mkEq(expressionForFieldValue, ctx.mkString(entry.getValue()))));
            }
        } else {
            Map<Integer, Enum> enumConstsMap = mapEnumConstants.get(enumFullName);
            for (Map.Entry<Integer, Enum> entry : enumConstsMap.entrySet()) {
                Value newOrdinalValue = ExpressionCreatorUtil.copyValue(enumValue, entry.getKey());
                Object enumAttribute = ClassWrapper.getEnumAttribute(enumFullName, entry.getValue(), attributeName);

                if (enumAttribute == null) {
                    return null;
                }

                Value fieldEnumValueCopy = ExpressionCreatorUtil.copyValue(fieldEnumValue, enumAttribute);

                Expr<? extends Sort> expressionForFieldValueCopy = z3ContextManager
                            .createExpressionForValue(fieldEnumValueCopy, false);

                BoolExpr boolExprForField;

                if (expressionForFieldValue instanceof BoolExpr boolExpr
                        && enumAttribute instanceof Boolean booleanValue) {
                        boolExprForField = Boolean.TRUE.equals(booleanValue) ?
                                boolExpr : ctx.mkNot(boolExpr);
                } else {
                    boolExprForField =
                            ctx.mkEq(expressionForFieldValue, expressionForFieldValueCopy);
                }
                orExpressions.add(ctx.mkAnd(ctx.mkEq(ownerValueEnumExpr,
                        z3ContextManager.createIntExpr(newOrdinalValue)), boolExprForField));
            }
        }

        // Registered only after the whole list is built, so the early null returns leave nothing
        // registered.
        z3ContextManager.addResultPairToMap(ownerValueEnumExpr, enumValue);
        return orExpressions;
    }


    /**
     * Loads the enum if needed, then finds the ordinal by searching names linearly. An unknown
     * name leaves Integer.MIN_VALUE, which matches no constant, so the result is null.
     */
    public Object getEnumAttributeObject(String enumFullName, String enumValueName, String attributeName) {
        if (!mapEnumConstants.containsKey(enumFullName)) {
            addEnumToCache(enumFullName);
        }

        final Map<Integer, Enum> enumConstsMap = mapEnumConstants.get(enumFullName);
        final Map<Integer, String> enumOrdinalToEnumName = mapEnumOrdinalToEnumName.get(enumFullName);
        if (enumConstsMap == null || enumOrdinalToEnumName == null) {
            return null;
        }
        int ordinal = Integer.MIN_VALUE;
        for (final Map.Entry<Integer, String> entry : enumOrdinalToEnumName.entrySet()) {
            if (entry.getValue().equals(enumValueName)) {
                ordinal = entry.getKey();
                break;
            }
        }

        final Enum enumValue = enumConstsMap.get(ordinal);
        if (enumValue == null) {
            return null;
        }
        return ClassWrapper.getEnumAttribute(enumFullName, enumValue, attributeName);
    }
}
