/*
 * Builds and solves Z3 constraint problems over program values, then writes the solved results
 * back into those values as suggested content. Callers turn each Value into a Z3 expression
 * through the create methods, and the expression is cached by the value's uuid. Collections,
 * arrays and maps become integer sequences whose elements are ids into a shared table of item
 * values. Constraints go into one Solver, and solveValues checks it, runs any extra second and
 * third checks, then evaluates every cached expression and sequence against the model. A static
 * counter of open managers controls when Z3's native memory may be reset.
 */
package ai.ixnevio.core.smt.z3;

import ai.ixnevio.core.LogIdentifier;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.SolverResult;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;
import ai.ixnevio.core.smt.z3.expression.MathUtil;
import ai.ixnevio.core.smt.z3.expression.character.CharExprManager;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreatorWithCallbackWhenBooleanConstraintDefined;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.ReflectionCallExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumExprManager;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;
import ai.ixnevio.core.smt.z3.utils.Z3ContextManagerUtil;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.ArithSort;
import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.CharSort;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Model;
import com.microsoft.z3.Native;
import com.microsoft.z3.RatNum;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.RealSort;
import com.microsoft.z3.SeqSort;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Sort;
import com.microsoft.z3.Status;
import com.microsoft.z3.enumerations.Z3_decl_kind;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class Z3ContextManager implements AutoCloseable {

  /**
   * Maps a Z3 declaration kind to the Java value it denotes. convertValueWithDoubleRound checks
   * this table first, so true, false, signed zeros, infinities and NaN come back as Java constants
   * instead of going through numeral parsing.
   */
  private static final Map<Integer, Object> Z3_CONSTANTS =
      Map.of(
          Z3_decl_kind.Z3_OP_TRUE.toInt(),
          true,
          Z3_decl_kind.Z3_OP_FALSE.toInt(),
          false,
          Z3_decl_kind.Z3_OP_FPA_PLUS_ZERO.toInt(),
          0.0d,
          Z3_decl_kind.Z3_OP_FPA_MINUS_ZERO.toInt(),
          -0.0d,
          Z3_decl_kind.Z3_OP_FPA_PLUS_INF.toInt(),
          Double.POSITIVE_INFINITY,
          Z3_decl_kind.Z3_OP_FPA_MINUS_INF.toInt(),
          Double.NEGATIVE_INFINITY,
          Z3_decl_kind.Z3_OP_FPA_NAN.toInt(),
          Double.NaN);
  /**
   * Name of the dedicated logger used for solver failures and expression-creation errors, separate
   * from the class's own log.
   */
  public static final String Z3_EXPRESSION_LOG = "z3-expression-log";
  public static final String MSG_SOLVER_CHECK_WAS_NOT_SATISFIABLE =
      "Solver check was not SATISFIABLE: {}";
  /**
   * Guards numberZ3ContextManagerOpened so that counting up, counting down and the resetMemory
   * check do not interleave across threads.
   */
  private static final Object LOCK = new Object();
  /**
   * Upper bound on the digit count passed to mkInt; createIntExpr returns null for longer numeral
   * texts.
   */
  private static final int MAX_STRING_FOR_MK_INT = 256;
  /**
   * Count of managers constructed and not yet closed; resetMemory only frees native memory when it
   * is zero.
   */
  private static volatile int numberZ3ContextManagerOpened = 0;
  private static final Logger LOGGER = LoggerFactory.getLogger(Z3_EXPRESSION_LOG);

  /**
   * Cache from value uuid to its Z3 expression and the Value it belongs to. Every entry here is
   * evaluated and written back into its Value by solveValues.
   */
  private final Map<String, ImmutablePair<Expr<? extends Sort>, Value>> mapUuidPairExprValue =
      new HashMap<>();
  /**
   * Sequence expressions per collection uuid, kept in insertion order so evaluateCollection visits
   * collections in the order they were registered.
   */
  private final Map<String, SequenceValueExpressions> mapUuidSequenceValueExpressions =
      new LinkedHashMap<>();
  /**
   * Table of collection item values keyed by the integer id that sequence elements hold. Ids are
   * handed out from 1 upward, so an evaluated element of 0 never names a stored item.
   */
  private final Map<Integer, Value> mapIdsValuesAll = new LinkedHashMap<>();
  /**
   * Last id handed out by addCollectionItemValueToMapIdsValuesPrivate; the next id is lastId + 1.
   */
  private Integer lastId = 0;
  /**
   * Uuids that already take part in some constraint; addConstraintTryingFirst only pre-checks
   * satisfiability when one of its values is in here.
   */
  private final Set<String> setUuidWithSomeConstraint = new HashSet<>();
  /**
   * Creators that asked for extra checks after the first satisfiable model, in registration order;
   * solveValues walks them backward and then, if needed, forward.
   */
  private final List<MoreCheckExpressionCreator> listMoreCheckExpressionCreator =
      new ArrayList<>();

  /**
   * Creators that must be told which way a boolean constraint went, keyed by the uuid they wait
   * on; only one creator is kept per uuid.
   */
  private final Map<String, ExpressionCreatorWithCallbackWhenBooleanConstraintDefined>
      mapExpressionCreatorWithCallBack = new HashMap<>();

  @Getter private final Context context;
  private Solver solver;
  /**
   * Fresh constants made once per manager. New real, int, string and bit-vector variables are tied
   * to them through strict or unsigned inequalities, and no method in this class constrains them
   * otherwise.
   */
  private final RealExpr firstRealExpr;
  private final IntExpr firstIntExpr;
  private final IntExpr lengthFirstStringExpr;
  private final BitVecExpr firstBitVecExpr32;
  private final BitVecExpr firstBitVecExpr64;

  @Getter private final CharExprManager charExprManager;

  @Getter private final EnumExprManager enumExprManager;

  /**
   * Set whenever some expression could not be built; it makes solveValues report the values as not
   * solved even when the solver is satisfiable.
   */
  private boolean couldNotCreateSomeExpressionCreator;

  /**
   * When true, addConstraintTryingFirst adds its constraint without the satisfiability pre-check.
   * This class never resets it.
   */
  @Setter private boolean skipNextAddConstraintTryingFirst;

  /**
   * Details of the failure chosen to report in SolverResult; see the private
   * markCouldNotCreateSomeExpressionCreator for which reason wins.
   */
  private ExpressionCreatorFailureReasons firstFailureReason;
  private String sourceCodeFirstFailureReason;
  private Integer lineNumberFirstFailureReason;
  private String detailsFirstFailureReason;

  @Setter @Getter private boolean recreatingPath;

  public Z3ContextManager() {
    // The counter is increased before the context is created, so a manager whose context could not
    // be made still counts as open.
    synchronized (LOCK) {
      numberZ3ContextManagerOpened++;
    }
    context = Z3ContextCreator.createContext();
    // With no context, every solver and first-constant field stays null, and methods that use them
    // need a context to work.
    solver = context == null ? null : context.mkSolver();
    firstRealExpr =
        context == null
            ? null
            : createZ3RealConst("IXNEVIO_FIRST_REAL_CONST_XXX_YYY_789545621");
    firstIntExpr =
        context == null
            ? null
            : createZ3IntConst("IXNEVIO_FIRST_INT_CONST_XXX_YYY_789545621");
    lengthFirstStringExpr =
        context == null
            ? null
            : context.mkLength(
                createZ3Const(
                    "IXNEVIO_FIRST_STRING_CONST_XXX_YYY_789545621",
                    context.getStringSort()));
    firstBitVecExpr32 =
        context == null
            ? null
            : createZ3BVConst("IXNEVIO_FIRST_BV32_CONST_XXX_YYY_789545621", 32);
    firstBitVecExpr64 =
        context == null
            ? null
            : createZ3BVConst("IXNEVIO_FIRST_BV64_CONST_XXX_YYY_789545621", 64);
    charExprManager = new CharExprManager(context);
    enumExprManager = new EnumExprManager(this);
  }

  /**
   * Frees Z3's global native memory, but only when no manager is open and the native libraries
   * were loaded, because resetting while a context is alive would pull memory out from under it.
   */
  public static void resetMemory() {
    synchronized (LOCK) {
      if (numberZ3ContextManagerOpened == 0 && Z3LoadLibraries.isLibrariesLoaded()) {
        Native.resetMemory();
      }
    }
  }

  /**
   * The solver's text form; solveValues captures it before checking so the result carries the
   * constraints as they were before any second or third checks.
   */
  public String getSolverAsString() {
    return solver.toString();
  }

  /**
   * Parses SMT text into the current solver, adding its assertions to those already present.
   */
  public void loadSolverFromString(String solverAsString) {
    solver.fromString(solverAsString);
  }

  /**
   * A filled value becomes a string literal, and a filled NULL becomes the literal "null". An
   * unfilled value with a uuid gets one cached string constant. A newly made constant is
   * constrained so that its length differs from the length of the shared first string constant.
   */
  public Expr<SeqSort<CharSort>> createStringExpr(Value value) {
    if (value.isFilled()) {
      if (value.getIxnevioType() == IxnevioType.NULL) {
        return context.mkString("null");
      }
      String contentValue = value.getContentValue().toString();
      // Escape backslashes so Z3 keeps them as literal characters
      contentValue = contentValue.replace("\\", "\\u{5c}");
      return context.mkString(contentValue);
    } else if (value.getUuid() == null) {
      return null;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair != null) {
      return (Expr<SeqSort<CharSort>>) pair.getKey();
    }
    Expr<SeqSort<CharSort>> stringExpr =
        createZ3Const(value.getUuid(), context.getStringSort());
    addConstraint(context.mkNot(context.mkEq(context.mkLength(stringExpr), lengthFirstStringExpr)));
    addPairToMap(ImmutablePair.of(stringExpr, value));
    return stringExpr;
  }

  /**
   * Unlike createStringExpr, the new constant gets no length constraint and filled values are not
   * turned into literals; only the uuid matters here.
   */
  public Expr<SeqSort<CharSort>> createStringExprForReturn(Value value) {
    if (value.getUuid() == null) {
      return null;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair != null) {
      return (Expr<SeqSort<CharSort>>) pair.getKey();
    }
    Expr<SeqSort<CharSort>> stringExpr =
        createZ3Const(value.getUuid(), context.getStringSort());
    addPairToMap(ImmutablePair.of(stringExpr, value));
    return stringExpr;
  }

  /**
   * Gives a string-sorted view of a basic or enum value, or null for other types. The enum check
   * comes before the sort checks, so enums always go through the enum manager. Ints are rendered
   * with intToDecimalString, chars through the char manager, and booleans as "true" or "false"
   * through an if-then-else. createExpressionForValue runs first in every non-NULL case, so it
   * also caches the value's own expression.
   */
  public Expr<SeqSort<CharSort>> createStringExprConvertingIfNecessary(Value value) {
    if (value.getIxnevioType() == IxnevioType.NULL) {
      return createStringExpr(value);
    }
    if (!(TypeUtil.isBasicType(value.getValueType()) || TypeUtil.isEnum(value.getValueType()))) {
      return null;
    }

    Expr<? extends Sort> expressionForValue = createExpressionForValue(value);
    CharSort charSort = context.mkCharSort();
    Sort expressionForValueSort = obtainSortOfExpression(expressionForValue);

    if (value.getIxnevioType() == IxnevioType.ENUM) {
      return enumExprManager.createEnumExprAsStringExpr(value);
    } else if (expressionForValue instanceof IntExpr intExpr) {
      Expr<SeqSort<CharSort>> stringExpression = intToDecimalString(intExpr);
      return stringExpression;
    } else if (expressionForValueSort.equals(context.getStringSort())) {
      return (Expr<SeqSort<CharSort>>) expressionForValue;
    } else if (expressionForValueSort.equals(charSort)) {
      return charExprManager.createStringExpressionFromCharExpression(
          (Expr<CharSort>) expressionForValue);
    } else if (expressionForValue instanceof BoolExpr boolExpr) {
      return context.mkITE(boolExpr, context.mkString("true"), context.mkString("false"));
    }
    return null;
  }

  /**
   * The decimal text of an int, as Java writes it. In Z3, int-to-string gives the empty string for
   * negative numbers, so a negative integer is written as "-" followed by its magnitude: -5 gives
   * "-5".
   */
  public Expr<SeqSort<CharSort>> intToDecimalString(Expr<IntSort> intExpr) {
    return context.mkITE(context.mkGe(intExpr, context.mkInt(0)),
        context.intToString(intExpr),
        context.mkConcat(context.mkString("-"), context.intToString(context.mkUnaryMinus(intExpr))));
  }

  /**
   * Char expressions are detected through the char manager and reported with a fresh char sort, so
   * callers compare sorts the same way whatever getSort would report.
   */
  public Sort obtainSortOfExpression(Expr<? extends Sort> expressionForValue) {
    return charExprManager.isCharSort(expressionForValue)
        ? context.mkCharSort()
        : expressionForValue.getSort();
  }

  public SequenceValueExpressions getSequenceValueExpressions(Value value) {
    return mapUuidSequenceValueExpressions.get(value.getUuid());
  }

  /**
   * Returns the cached sequence for the uuid or makes an unconstrained integer sequence named by
   * the uuid. The first and last expressions start out as the same sequence object.
   */
  public SequenceValueExpressions createSequenceValueExpressions(Value value) {
    if (value.getUuid() == null) {
      return null;
    }
    SequenceValueExpressions sequenceValueExpressions =
        mapUuidSequenceValueExpressions.get(value.getUuid());
    if (sequenceValueExpressions != null) {
      return sequenceValueExpressions;
    }
    Expr<SeqSort<IntSort>> intSequence =
        createZ3Const(value.getUuid(), context.mkSeqSort(context.getIntSort()));
    sequenceValueExpressions = new SequenceValueExpressions(value, intSequence, intSequence);
    mapUuidSequenceValueExpressions.put(value.getUuid(), sequenceValueExpressions);
    return sequenceValueExpressions;
  }

  /**
   * Builds a sequence whose length and elements match the value's suggested ArrayContent or
   * CollectionContent. For example, a list [x, y] gives a sequence of length 2 whose elements
   * equal the ids of the pairs (0, x) and (1, y). An empty content adds no constraint, so the
   * length is left free.
   */
  public SequenceValueExpressions createSequenceValueExpressionsWithFilledValue(Value value) {
    if (value.getUuid() == null) {
      return null;
    }
    SequenceValueExpressions sequenceValueExpressions =
        mapUuidSequenceValueExpressions.get(value.getUuid());
    if (sequenceValueExpressions != null) {
      return sequenceValueExpressions;
    }
    List<Value> values;
    if (TypeUtil.isArray(value.getValueType())) {
      ArrayContent cc = (ArrayContent) value.getSuggestedContent();
      values = new ArrayList<>(cc.getValues().values());
    } else {
      CollectionContent cc = (CollectionContent) value.getSuggestedContent();
      values = cc.getValues();
    }
    Expr<SeqSort<IntSort>> intSequence =
        createZ3Const(value.getUuid(), context.mkSeqSort(context.getIntSort()));
    sequenceValueExpressions = new SequenceValueExpressions(value, intSequence, intSequence);
    sequenceValueExpressions.setLength(values.size());
    if (!values.isEmpty()) {
      IntExpr lengthExpr = context.mkLength(intSequence);
      IntNum intLen = context.mkInt(values.size());
      addConstraint(context.mkEq(lengthExpr, intLen));
      for (int i = 0; i < values.size(); i++) {
        IntNum intNum = context.mkInt(i);
        Value itemValue = values.get(i);
        // Array items are not tied by equality; each nth expression is only remembered with its
        // item, and getMapNthValuesCurrentResolved later maps the evaluated element back to that
        // item.
        if (TypeUtil.isArray(value.getValueType())) {
          Expr<IntSort> intSortNth = context.mkNth(intSequence, intNum);
          sequenceValueExpressions.getMapNthValuesCurrent().put(intSortNth, itemValue);
        } else {
          Value pairValue;
          // Map items are already key and value pairs and are stored as they are. Other collection
          // items, and null map items, are wrapped as (index, item) so equal items at different
          // positions get different ids.
          if (itemValue != null && TypeUtil.isMap(value.getValueType())) {
            pairValue = itemValue;
          } else {
            Value indexValue = ValueCreator.createValueInt(i);
            pairValue =
                Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(indexValue, itemValue))
                    .build();
          }
          Integer idValuePair = addCollectionItemValueToMapIdsValues(pairValue, sequenceValueExpressions);
          IntNum intNumPair = context.mkInt(idValuePair);
          Expr<IntSort> intSortExpr = context.mkNth(intSequence, intNum);
          addConstraint(context.mkEq(intSortExpr, intNumPair));
        }
      }
    }
    mapUuidSequenceValueExpressions.put(value.getUuid(), sequenceValueExpressions);
    return sequenceValueExpressions;
  }

  /**
   * Makes a sequence of exactly the given ids, placed in the set's iteration order; an empty set
   * gives an unconstrained sequence.
   */
  public Expr<SeqSort<IntSort>> createExprSequenceWithGivenValues(Set<Integer> commonCIds, String uuid) {
    if (uuid == null) {
      return null;
    }
    Expr<SeqSort<IntSort>> intSequence =
        createZ3Const(uuid, context.mkSeqSort(context.getIntSort()));
    if (commonCIds.isEmpty()) {
      return intSequence;
    }
    IntExpr lengthExpr = context.mkLength(intSequence);
    IntNum intLen = context.mkInt(commonCIds.size());
    addConstraint(context.mkEq(lengthExpr, intLen));
    int count = 0;
    for (Integer i : commonCIds) {
      IntNum intNumPos = context.mkInt(count);
      IntNum intNumPair = context.mkInt(i);
      Expr<IntSort> intSortExpr = context.mkNth(intSequence, intNumPos);
      addConstraint(context.mkEq(intSortExpr, intNumPair));
      count++;
    }
    return intSequence;
  }

  /**
   * Registers or replaces the sequence under its list value's uuid, so a later evaluateCollection
   * uses this object.
   */
  public void addSequenceValueExpressionsToMap(
      SequenceValueExpressions sequenceValueExpressions) {
    mapUuidSequenceValueExpressions.put(
        sequenceValueExpressions.getListValue().getUuid(), sequenceValueExpressions);
  }

  /**
   * Filled values are never cached, and the first expression stored for a uuid is kept, so
   * repeated create calls return the same constant.
   */
  private void addPairToMap(ImmutablePair<Expr<? extends Sort>, Value> pair) {
    Value value = pair.getRight();
    if (value.isFilled() || mapUuidPairExprValue.containsKey(value.getUuid())) {
      return;
    }
    mapUuidPairExprValue.put(value.getUuid(), pair);
  }

  /**
   * Makes a fresh constant named by the uuid, of the result's sort, and constrains it equal to the
   * result. Unlike addPairToMap, it overwrites any existing entry for the uuid.
   */
  public void addResultPairToMap(Expr<? extends Sort> exprResult, Value value) {
    String uuid = value.getUuid();
    if (uuid == null) {
      return;
    }
    Sort exprResultSort = obtainSortOfExpression(exprResult);
    Expr<? extends Sort> exprForValue = createZ3Const(uuid, exprResultSort);
    addConstraint(context.mkEq(exprResult, exprForValue));
    mapUuidPairExprValue.put(uuid, ImmutablePair.of(exprForValue, value));
  }

  /**
   * Blank names give null instead of a constant; the typed helpers below follow the same rule.
   */
  public <R extends Sort> Expr<R> createZ3Const(String uuid, R exprSort) {
    if (StringUtils.isBlank(uuid)) {
      return null;
    }
    return context.mkConst(uuid, exprSort);
  }

  public IntExpr createZ3IntConst(String uuid) {
    if (StringUtils.isBlank(uuid)) {
      return null;
    }
    return context.mkIntConst(uuid);
  }

  public RealExpr createZ3RealConst(String uuid) {
    if (StringUtils.isBlank(uuid)) {
      return null;
    }
    return context.mkRealConst(uuid);
  }

  public BitVecExpr createZ3BVConst(String uuid, int len) {
    if (StringUtils.isBlank(uuid)) {
      return null;
    }
    return context.mkBVConst(uuid, len);
  }

  public BoolExpr mkBoolConst(String uuid) {
    if (StringUtils.isBlank(uuid)) {
      return null;
    }
    return context.mkBoolConst(uuid);
  }

  /**
   * A filled value becomes a boolean literal, and its content must be a Boolean for the cast to
   * succeed.
   */
  public BoolExpr createBoolExpr(Value value) {
    if (value.isFilled()) {
      return context.mkBool((boolean) value.getContentValue());
    }
    if (value.getUuid() == null) {
      return null;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair == null) {
      BoolExpr boolExpr = mkBoolConst(value.getUuid());
      pair = ImmutablePair.of(boolExpr, value);
      addPairToMap(pair);
    }
    return (BoolExpr) pair.getLeft();
  }

  public ImmutablePair<Expr<? extends Sort>, Expr<? extends Sort>> createExpressionForValues(
      Value firstValue, Value secondValue) {
    return ImmutablePair.of(
        createExpressionForValue(firstValue), createExpressionForValue(secondValue));
  }

  public ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>>
      createNumberExpressionForValues(Value firstValue, Value secondValue) {
    return ImmutablePair.of(
        createNumberExpression(firstValue), createNumberExpression(secondValue));
  }

  /**
   * Gives a bit-vector twin of the value's integer expression. For a filled 7 this makes a 32-bit
   * constant named "7-bv", constrained unsigned-greater-or-equal to the shared first vector and,
   * read as signed, equal to 7. Long values, or isLong, use 64 bits.
   */
  public BitVecExpr createBitVecExpression(Value value, boolean isLong) {
    IntExpr intExpression = createIntExpr(value);
    if (intExpression == null) {
      return null;
    }
    // Filled values are named by their content text, so two filled values with the same number and
    // width share one bit-vector constant.
    String uuid = value.isFilled() ? value.getContentValue().toString() : value.getUuid();
    BitVecExpr valueBv;
    boolean useSizeLong = isLong || TypeUtil.isLong(value.getValueType());
    if (useSizeLong) {
      valueBv = createZ3BVConst(uuid + "-bv", 64);
      addConstraint(context.mkBVUGE(valueBv, firstBitVecExpr64));
    } else {
      valueBv = createZ3BVConst(uuid + "-bv", 32);
      addConstraint(context.mkBVUGE(valueBv, firstBitVecExpr32));
    }
    IntExpr valueBvBv2Int = context.mkBV2Int(valueBv, true);
    addConstraint(context.mkEq(intExpression, valueBvBv2Int));
    return valueBv;
  }

  /**
   * Filled values become integer literals parsed from their text, with chars using their numeric
   * code. A numeral text longer than 256 characters returns null. An unfilled value gets a cached
   * int constant held strictly above the shared first int constant.
   */
  public IntExpr createIntExpr(Value value) {
    if (value.isFilled()) {
      String intAsString = value.getContentValue().toString();
      if (value.getContentValue() instanceof Character character) {
        // Use the numeric code of the character
        intAsString = Integer.toString(character.charValue());
      }
      if (intAsString.length() > MAX_STRING_FOR_MK_INT) {
        log.info("Received a string greater than the MAX for mkInt : {}", intAsString.length());
        return null;
      }
      return context.mkInt(intAsString);
    } else if (value.getUuid() == null) {
      return null;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair == null) {
      IntExpr intExpr = createZ3IntConst(value.getUuid());
      addConstraint(context.mkGt(intExpr, firstIntExpr));
      pair = ImmutablePair.of(intExpr, value);
      addPairToMap(pair);
    } else if (charExprManager.isCharSort(pair.getLeft())) {
      return createIntExprFromCharExpression(
          value.getUuid(), (Expr<CharSort>) pair.getLeft());
    }
    return (IntExpr) pair.getLeft();
  }

  private IntExpr createIntExprFromCharExpression(
      String uuid, Expr<CharSort> charSortExpr) {
    IntExpr intExpr = createZ3IntConst(uuid + "toInt");
    IntExpr charToIntExpr = context.charToInt(charSortExpr);
    addConstraint(context.mkEq(intExpr, charToIntExpr));
    return intExpr;
  }

  /**
   * Chooses an arithmetic view by what is cached first: reals and ints are returned as they are,
   * bit-vectors are read as signed integers, and chars as their code. Any other cached sort
   * throws. Without a cache entry, the declared type picks char, real or int. A NULL value gives
   * null.
   */
  public Expr<? extends ArithSort> createNumberExpression(Value value) {
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair != null) {
      if (pair.getKey() instanceof RealExpr realExpr) {
        return realExpr;
      } else if (pair.getKey() instanceof IntExpr intExpr) {
        return intExpr;
      } else if (pair.getKey() instanceof BitVecExpr bitVecExpr) {
        return context.mkBV2Int(bitVecExpr, true);
      } else if (charExprManager.isCharSort(pair.getKey())) {
        return createIntExprFromCharExpression(
            value.getUuid(), (Expr<CharSort>) pair.getLeft());
      }
      throw new IllegalArgumentException("Expression should be a number!");
    } else if (value.getIxnevioType() == IxnevioType.NULL) {
      return null;
    } else if (TypeUtil.isChar(value.getValueType())
        || value.getContentValue() instanceof Character) {
      Expr<CharSort> charExpr = createCharExpr(value);
      return value.isFilled()
          ? context.charToInt(charExpr)
          : createIntExprFromCharExpression(value.getUuid(), charExpr);
    } else if (TypeUtil.isFloatingPoint(value.getValueType())) {
      return createRealExpr(value);
    }
    return createIntExpr(value);
  }

  /**
   * The order of checks decides the sort: floating point before char, char before string. A value
   * whose content is a Character is treated as a char whatever its declared type. A NULL value
   * gets an expression only when its type is String.
   */
  public Expr<? extends Sort> createExpressionForValue(Value value, boolean checkUuid) {
    if (checkUuid) {
      ImmutablePair<Expr<? extends Sort>, Value> pair =
          mapUuidPairExprValue.get(value.getUuid());
      if (pair != null) {
        return pair.getKey();
      }
    }
    if (value.getUuid() == null && !value.isFilled()) {
      return null;
    }
    boolean isStringType = TypeUtil.isString(value.getValueType());
    if (value.getIxnevioType() == IxnevioType.NULL && !isStringType) {
      return null;
    } else if (TypeUtil.isFloatingPoint(value.getValueType())) {
      return createRealExpr(value);
    } else if (TypeUtil.isChar(value.getValueType())
        || value.getContentValue() instanceof Character) {
      return createCharExpr(value);
    } else if (isStringType) {
      return createStringExpr(value);
    } else if (TypeUtil.isBooleanType(value.getValueType())) {
      return createBoolExpr(value);
    } else if (value.getIxnevioType() == IxnevioType.ENUM) {
      return enumExprManager.createEnumExpr(value.getValueType(), value);
    } else if (TypeUtil.isNumber(value.getValueType())) {
      return createIntExpr(value);
    }
    return null;
  }

  public Expr<? extends Sort> createExpressionForValue(Value value) {
    return createExpressionForValue(value, true);
  }

  /**
   * A filled value becomes a real literal from its double text. Infinities are clamped to plus or
   * minus Double.MAX_VALUE, and NaN gives null. An unfilled value gets a cached real constant held
   * strictly above the shared first real constant.
   */
  public RealExpr createRealExpr(Value value) {
    if (value.isFilled()) {
      Number numberValue = (Number) value.getContentValue();
      double doubleValue = numberValue.doubleValue();
      if (Double.isInfinite(doubleValue)) {
        log.debug("result is infinity");
        doubleValue = doubleValue == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : -Double.MAX_VALUE;
      } else if (Double.isNaN(doubleValue)) {
        return null;
      }
      return context.mkReal(String.valueOf(doubleValue));
    } else if (value.getUuid() == null) {
      return null;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair == null) {
      RealExpr realExpr = createZ3RealConst(value.getUuid());
      addConstraint(context.mkGt(realExpr, firstRealExpr));
      pair = ImmutablePair.of(realExpr, value);
      addPairToMap(pair);
    }
    return (RealExpr) pair.getKey();
  }

  /**
   * Always makes a real constant named by the uuid, and caches it only if the uuid was not cached
   * yet. The returned key is the new constant even when an earlier entry stays in the map.
   */
  public RealExpr createRealExprForReturn(Value value) {
    if (value.getUuid() == null) {
      return null;
    }
    RealExpr realExpr = createZ3RealConst(value.getUuid());
    ImmutablePair<Expr<? extends Sort>, Value> pair = ImmutablePair.of(realExpr, value);
    addPairToMap(pair);
    return (RealExpr) pair.getKey();
  }

  /**
   * Same as createRealExprForReturn but picks int or real by the declared type, with no
   * lower-bound constraint.
   */
  public Expr<? extends Sort> createNumberExprForReturn(Value value) {
    if (value.getUuid() == null) {
      return null;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair;
    if (TypeUtil.isFloatingPoint(value.getValueType())) {
      RealExpr realExpr = createZ3RealConst(value.getUuid());
      pair = ImmutablePair.of(realExpr, value);
    } else {
      IntExpr intExpr = createZ3IntConst(value.getUuid());
      pair = ImmutablePair.of(intExpr, value);
    }
    addPairToMap(pair);
    return pair.getKey();
  }

  /**
   * Filled content may be an Integer code or a char, and each goes to the matching makeConst
   * overload.
   */
  public Expr<CharSort> createCharExpr(Value value) {
    if (value.isFilled()) {
      if (value.getContentValue() instanceof Integer integer) {
        return charExprManager.makeConst(integer);
      } else {
        return charExprManager.makeConst((char) value.getContentValue());
      }
    }
    if (value.getUuid() == null) {
      return null;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair == null) {
      Expr<CharSort> charExpr = charExprManager.makeVariable(value.getUuid());
      pair = ImmutablePair.of(charExpr, value);
      addPairToMap(pair);
    }
    return (Expr<CharSort>) pair.getKey();
  }

  /**
   * Only acts when the uuid is cached as a boolean: it asserts it or its negation, then notifies
   * any creator waiting on that uuid.
   */
  public void addConstraint(Value value, boolean booleanConstraint) {
    if (value.isFilled() && value.getUuid() == null) {
      return;
    }
    ImmutablePair<Expr<? extends Sort>, Value> pair = mapUuidPairExprValue.get(value.getUuid());
    if (pair != null && pair.getKey() instanceof BoolExpr boolExpr) {
      if (booleanConstraint) {
        addConstraint(boolExpr);
      } else {
        addConstraint(context.mkNot(boolExpr));
      }
      callExpressionWithCallBack(value, booleanConstraint);
    }
  }

  /**
   * Runs the creator against this manager and files it for later. A creator needing more checks is
   * queued for solveValues. A callback creator with a uuid is registered instead, but only when it
   * is not queued, because of the else-if.
   */
  public boolean createExpression(ExpressionCreator creator) {
    boolean created = creator.create(this);
    if (creator instanceof MoreCheckExpressionCreator moreCheckExpressionCreator
        && moreCheckExpressionCreator.isNecessaryMoreCheck()) {
      listMoreCheckExpressionCreator.add(moreCheckExpressionCreator);
    } else if (creator
        instanceof
        ExpressionCreatorWithCallbackWhenBooleanConstraintDefined expressionWithCallBack) {
      String uuid = expressionWithCallBack.getUuidNecessaryCallback();
      if (uuid != null) {
        mapExpressionCreatorWithCallBack.put(uuid, expressionWithCallBack);
      }
    }
    return created;
  }

  public boolean alreadyHasSomeConstraint(Value firstValue, Value secondValue) {
    return firstValue.getUuid() != null && setUuidWithSomeConstraint.contains(firstValue.getUuid())
        || (secondValue != null
            && secondValue.getUuid() != null
            && setUuidWithSomeConstraint.contains(secondValue.getUuid()));
  }

  /**
   * Checks with the expression as an assumption, so the solver's assertions are not changed.
   * UNKNOWN also counts as unsatisfiable here.
   */
  public boolean wouldMakeSolverUnsatisfiable(BoolExpr boolExpr) {
    return solver.check(boolExpr) != Status.SATISFIABLE;
  }

  /**
   * Adds the constraint, or its negation, after an optional pre-check. If a value already has
   * constraints and the expression would make the solver unsatisfiable, it throws
   * ConstraintNotSolvedException before any state changes. Only the first value's callback creator
   * is notified.
   */
  public void addConstraintTryingFirst(
      Value firstValue, Value secondValue, BoolExpr boolExpr, boolean booleanConstraint) {
    BoolExpr boolExprToAdd = booleanConstraint ? boolExpr : context.mkNot(boolExpr);
    if (!skipNextAddConstraintTryingFirst
        && alreadyHasSomeConstraint(firstValue, secondValue)
        && wouldMakeSolverUnsatisfiable(boolExprToAdd)) {
      throw new ConstraintNotSolvedException("Constraint would make the solver UNSATISFIABLE!");
    }
    if (firstValue.getUuid() != null) {
      setUuidWithSomeConstraint.add(firstValue.getUuid());
      callExpressionWithCallBack(firstValue, booleanConstraint);
    }
    if (secondValue != null && secondValue.getUuid() != null) {
      setUuidWithSomeConstraint.add(secondValue.getUuid());
    }
    addConstraint(boolExprToAdd);
  }

  public void addUuidWithSomeConstraint(String uuid) {
    if (uuid != null) {
      setUuidWithSomeConstraint.add(uuid);
    }
  }

  /**
   * Drops every cached value expression, so solveValues will neither evaluate nor update those
   * values afterwards; assertions already in the solver stay.
   */
  public void clearMapUuidPairExprValue() {
    mapUuidPairExprValue.clear();
  }

  private void callExpressionWithCallBack(Value value1, boolean booleanConstraint) {
    ExpressionCreatorWithCallbackWhenBooleanConstraintDefined expressionWithCallBack =
        mapExpressionCreatorWithCallBack.get(value1.getUuid());
    if (expressionWithCallBack != null) {
      expressionWithCallBack.callBack(booleanConstraint, this);
    }
  }

  public void addConstraint(BoolExpr boolExpr) {
    solver.add(boolExpr);
  }

  /**
   * Checks the current assertions and returns the model, or null when not satisfiable, without
   * writing anything back into values.
   */
  public Model solveValuesWithoutUuid() {
    log.debug("Solver format: \n {}", solver);
    if (Status.SATISFIABLE == solver.check()) {
      Model model = solver.getModel();
      log.debug("Model: \n {}", model);
      return model;
    }
    log.debug("solver.check() failed\n");
    return null;
  }

  /**
   * Solves and writes the results back. With no cached expressions or sequences it only builds a
   * result, with no model. Otherwise an unsatisfiable first check fails at once. The extra checks
   * then run, every cached expression and sequence is evaluated with model completion, and the
   * result reports success only when no expression creator failed.
   */
  public SolverResultWithModel solveValues() {
    if (couldNotCreateSomeExpressionCreator) {
      LOGGER.info(
          "{} : Solver could not create some expression creator.", LogIdentifier.Z3_EXPRESSION_ERROR);
    }
    String solverConstraints = getSolverAsString();
    if (!mapUuidPairExprValue.isEmpty() || !mapUuidSequenceValueExpressions.isEmpty()) {
      log.debug("Solver format first check : \n{}", solver);
      if (Status.SATISFIABLE != solver.check()) {
        logSolverError(solver);
        return SolverResultWithModel.of(createSolverResult(false, null, false), null);
      }
      Model model = solver.getModel();
      final String strModelLogFormat = "Model: \n{}";
      log.debug(strModelLogFormat, model);

      // Any reflection creator makes the backward pass be skipped and the forward pass always run.
      // Without one, creators are tried from last to first, each in its own pushed scope, so a
      // failed second check can be popped and replaced by third-check constraints.
      if (!listMoreCheckExpressionCreator.isEmpty()) {
        boolean unsolvable = false;
        boolean hasAnyReflection = listMoreCheckExpressionCreator.stream()
            .anyMatch(ReflectionCallExpressionCreator.class::isInstance);
        int processed2ndCheckCount = 0;
        if (!hasAnyReflection) {
          var listIterator = listMoreCheckExpressionCreator.listIterator(listMoreCheckExpressionCreator.size());
          while (listIterator.hasPrevious()) {
            var moreCheckExpressionCreator = listIterator.previous();
            solver.push();
            processed2ndCheckCount++;
            moreCheckExpressionCreator.addConstraintsForSecondCheck(this, model);
            log.debug("Solver format second check: \n{}", solver);
            if (Status.SATISFIABLE == solver.check()) {
              model = solver.getModel();
              log.debug(strModelLogFormat, model);
            } else {
              log.debug(MSG_SOLVER_CHECK_WAS_NOT_SATISFIABLE.replace(": {}", "."));
              log.debug("Removing last constraints added and trying third time");
              // Third-check constraints are added in a fresh scope opened after the pop, so the
              // counter keeps matching the number of scopes still open.
              solver.pop();
              solver.push();
              moreCheckExpressionCreator.addConstraintsForThirdCheck(this, model);
              log.debug("Solver format third check: \n{}", solver);
              if (Status.SATISFIABLE == solver.check()) {
                model = solver.getModel();
                log.debug(strModelLogFormat, model);
              } else {
                unsolvable = true;
              }
            }
          }
        } else {
          unsolvable = true;
        }
        // With a single non-reflection creator there is no other order to try, so it fails with
        // the last model. Otherwise every scope opened by the backward pass is popped and the
        // creators are retried from first to last.
        if (unsolvable) {
          if (listMoreCheckExpressionCreator.size() == 1 && !hasAnyReflection) {
            logSolverError(solver);
            return SolverResultWithModel.of(createSolverResult(false, null, true), model);
          } else {
            // processed2ndCheckCount equals the number of scopes still open from the backward
            // pass, so this returns the solver to its state after the first check.
            while (processed2ndCheckCount-- > 0) {
              solver.pop();
            }
            var listIterator = listMoreCheckExpressionCreator.listIterator(0);
            while (listIterator.hasNext()) {
              var moreCheckExpressionCreator = listIterator.next();
              solver.push();
              moreCheckExpressionCreator.addConstraintsForSecondCheck(this, model);
              log.debug("Solver format second check, forward order: \n{}", solver);
              if (Status.SATISFIABLE == solver.check()) {
                model = solver.getModel();
                log.debug(strModelLogFormat, model);
              } else {
                log.debug(
                    MSG_SOLVER_CHECK_WAS_NOT_SATISFIABLE.replace(": {}", " for 2nd check forward order."));
                log.debug("Removing last constraints added and trying third time for forward order");
                // Here the failed scope is popped and third-check constraints are added directly
                // to the enclosing level, without a new push.
                solver.pop();
                moreCheckExpressionCreator.addConstraintsForThirdCheck(this, model);
                log.debug("Solver format third check, forward order: \n{}", solver);
                if (Status.SATISFIABLE == solver.check()) {
                  model = solver.getModel();
                  log.debug(strModelLogFormat, model);
                } else {
                  logSolverError(solver);
                  return SolverResultWithModel.of(createSolverResult(false, null, true), model);
                }
              }
            }
          }
        }
      }
      List<String> valuesEvaluation = new ArrayList<>();
      // The lambdas need an effectively final model, and model was reassigned by the extra checks.
      Model finalModel = model;
      mapUuidPairExprValue
          .values()
          .forEach(
              pair -> {
                Value value = pair.getValue();
                Expr<? extends Sort> expression = pair.getKey();
                // Model completion gives a concrete value even to constants the constraints never
                // fixed. Double rounding is on here, so reals written back to values are rounded.
                Expr<? extends Sort> valueEvaluatedExpression =
                    finalModel.evaluate(expression, true);
                Object valueEvaluatedAsObject =
                    convertValueIncludingEnum(finalModel, valueEvaluatedExpression, true, value);
                valuesEvaluation.add(
                    "value '"
                        + value.getUuid()
                        + "' - expression '"
                        + expression.toString()
                        + "' - evaluated = "
                        + valueEvaluatedAsObject);
                value.setSuggestedContent(RegularContent.create(valueEvaluatedAsObject));
                value.valueUpdated();
              });
      mapUuidSequenceValueExpressions
          .values()
          .forEach(
              sequenceValueExpressions ->
                  evaluateCollection(finalModel, valuesEvaluation, sequenceValueExpressions));
      if (!valuesEvaluation.isEmpty()) {
        log.debug("Values evaluation: \n{}", StringUtils.join(valuesEvaluation, "\n"));
      }
      // Reports whether any extra checks were queued, whether or not they changed the model.
      boolean constraintsAddedForSecondCheck = !listMoreCheckExpressionCreator.isEmpty();
      return SolverResultWithModel.of(
          createSolverResult(
              !couldNotCreateSomeExpressionCreator,
              solverConstraints,
              constraintsAddedForSecondCheck),
          model);
    }
    return SolverResultWithModel.of(createSolverResult(!couldNotCreateSomeExpressionCreator, solverConstraints, false), null);
  }

  /**
   * When values were not solved and no specific failure was recorded, the generic prover failure
   * is reported. Source, line and details stay those of the first recorded failure, possibly null.
   */
  private SolverResult createSolverResult(
      boolean valuesSolved,
      String solverConstraints,
      boolean constraintsAddedForSecondCheck) {
    var failureReason = firstFailureReason;
    if (!valuesSolved && failureReason == null) {
      failureReason = ExpressionCreatorFailureReasons.PROVER_COULD_NOT_SOLVE_THE_PROBLEM;
    }
    return new SolverResult(
        valuesSolved,
        solverConstraints,
        constraintsAddedForSecondCheck,
        failureReason,
        sourceCodeFirstFailureReason,
        lineNumberFirstFailureReason,
        detailsFirstFailureReason);
  }

  private void logSolverError(Solver solver) {
    LOGGER.debug(MSG_SOLVER_CHECK_WAS_NOT_SATISFIABLE, solver);
  }

  /**
   * Rebuilds a collection's content from the model. It skips collections that already had a first
   * suggested content and still have one. It reads the evaluated length, and a length of 0 gives
   * empty content of the matching kind. Otherwise each element id is turned back into an item
   * value, and the content is replaced unless it would contain the collection itself.
   */
  public void evaluateCollection(
      Model finalModel,
      List<String> valuesEvaluation,
      SequenceValueExpressions sequenceValueExpressions) {
    if (sequenceValueExpressions == null) {
      return;
    }
    Value collectionValue = sequenceValueExpressions.getListValue();
    if (sequenceValueExpressions.getFirstSuggestedContent() != null
        && collectionValue.getSuggestedContent() != null) {
      return;
    }
    // Which sequence is read is chosen by the sequence object: its first expression or its latest
    // one.
    Expr<SeqSort<IntSort>> intSequence =
        sequenceValueExpressions.isUseFirstExpressionWhenSolving()
            ? sequenceValueExpressions.getFirstExpression()
            : sequenceValueExpressions.getLastExpression();
    Expr<IntSort> lengthEvaluatedExpression =
        finalModel.evaluate(context.mkLength(intSequence), true);
    Integer lengthEvaluated =
        (Integer) convertValue(finalModel, lengthEvaluatedExpression);
    valuesEvaluation.add(
        "Collection " + collectionValue.getUuid() + " - lengthEvaluated = " + lengthEvaluated);
    if (lengthEvaluated == 0) {
      Content suggestedContent = getEmptySequenceContentForIxnevioType(collectionValue.getIxnevioType());
      collectionValue.setSuggestedContent(suggestedContent);
      collectionValue.valueUpdated();
      return;
    }
    IntStream intStream = IntStream.range(0, lengthEvaluated);
    List<Value> values =
        intStream
            .mapToObj(
                index -> {
                  Value valueCreated = null;
                  Expr<IntSort> hashCodeExpression =
                      finalModel.evaluate(
                          context.mkNth(intSequence, context.mkInt(index)),
                          true);
                  Integer hashCodeEvaluated = (Integer) convertValue(finalModel, hashCodeExpression);
                  // An element of 0 never matches a stored item, because ids start at 1, so it
                  // always leads to a freshly built item below.
                  if (hashCodeEvaluated != 0) {
                    if (TypeUtil.isArray(collectionValue.getValueType())) {
                      // The nth-to-item map is re-resolved under this model for each nonzero
                      // element, so arrays match by the id each recorded nth position evaluated
                      // to.
                      var mapNthValuesCurrentResolved =
                          getMapNthValuesCurrentResolved(finalModel, sequenceValueExpressions);
                      valueCreated = mapNthValuesCurrentResolved.get(hashCodeEvaluated);
                      // A matched array item with no content gets its index as suggested content
                      // when the element type is a non-char number; otherwise its suggested
                      // content is set to null.
                      if (valueCreated != null
                          && valueCreated.getSuggestedContent() == null
                          && valueCreated.getContent() == null) {
                        String arrayValueType = TypeUtil.arrayType(collectionValue.getValueType());
                        valueCreated.setSuggestedContent(
                            TypeUtil.isNumber(arrayValueType) && !TypeUtil.isChar(arrayValueType)
                                ? RegularContent.create(index)
                                : null);
                      }
                    } else if (sequenceValueExpressions.isIdRelated(hashCodeEvaluated)) {
                      valueCreated = mapIdsValuesAll.get(hashCodeEvaluated);
                    }
                  }
                  // Builds an item for an index with no usable id. Maps get a fresh key and value
                  // pair, and collections get an item named uuid + "Item" + index, whose nonzero
                  // id is also recorded. Arrays get the Java default for the element type when the
                  // array was created in the target method, the index for non-char numbers, or no
                  // content.
                  if (valueCreated == null) {
                    if (TypeUtil.isMap(collectionValue.getValueType())) {
                      valueCreated = createNewItemValueForMap(index, collectionValue);
                    } else if (TypeUtil.isCollection(collectionValue.getValueType())) {
                      String genericValueType = collectionValue.getGenericValueType();
                      ImmutablePair<String, String> typePair =
                              ClassUtil.extractClassAndGeneric(genericValueType);
                      IxnevioType ixnevioType = IxnevioType.getIxnevioType(typePair.getLeft());
                      valueCreated =
                          Value.builder()
                              .ixnevioType(ixnevioType)
                              .valueType(typePair.getLeft())
                              .genericValueType(typePair.getRight())
                              .uuid(
                                  collectionValue.getUuid() != null
                                      ? collectionValue.getUuid() + "Item" + index
                                      : null)
                              .build();
                      // Storing the new item as a (NULL, item) pair under the evaluated id lets a
                      // later element with the same id resolve to this same item.
                      if (hashCodeEvaluated != 0) {
                        Value nullValue = Value.builder().ixnevioType(IxnevioType.NULL).build();
                        mapIdsValuesAll.put(
                            hashCodeEvaluated,
                            Value.builder()
                                .ixnevioType(IxnevioType.PAIR)
                                .content(new PairContent(nullValue, valueCreated))
                                .build());
                        sequenceValueExpressions.addIdRelated(hashCodeEvaluated);
                      }
                    } else if (TypeUtil.isArray(collectionValue.getValueType())) {
                      String arrayValueType = TypeUtil.arrayType(collectionValue.getValueType());
                      IxnevioType ixnevioType = IxnevioType.getIxnevioType(arrayValueType);
                      Content content;
                      if (sequenceValueExpressions.isArrayCreatedInTargetMethod()) {
                        Object defaultValue =
                            TypeUtil.defaultValueOfJavaInitialization(arrayValueType);
                        if (defaultValue != null) {
                          content = RegularContent.create(defaultValue);
                        } else {
                          content = null;
                          ixnevioType = IxnevioType.NULL;
                        }
                      } else if (TypeUtil.isNumber(arrayValueType)
                          && !TypeUtil.isChar(arrayValueType)) {
                        content = RegularContent.create(index);
                      } else {
                        content = null;
                      }
                      valueCreated =
                          Value.builder()
                              .ixnevioType(ixnevioType)
                              .valueType(arrayValueType)
                              .content(content)
                              .uuid(
                                  collectionValue.getUuid() != null
                                      ? collectionValue.getUuid() + "Item" + index
                                      : null)
                              .build();
                    } else {
                      valueCreated = Value.builder().ixnevioType(IxnevioType.NULL).build();
                    }
                  } else if (!TypeUtil.isMap(collectionValue.getValueType()) && !TypeUtil.isArray(collectionValue.getValueType())) {
                    // Stored collection items are pairs, so only the item side is kept. A null item
                    // becomes a NULL element.
                    valueCreated = ((PairContent) valueCreated.getContent()).getValue();
                    if (valueCreated == null) {
                      valueCreated = Value.builder().ixnevioType(IxnevioType.NULL).build();
                    }
                  }
                  // NULL elements are dropped from queues and kept for every other kind of
                  // collection.
                  if (TypeUtil.isQueue(collectionValue.getValueType()) && valueCreated.getIxnevioType() == IxnevioType.NULL) {
                    return null;
                  }
                  return valueCreated;
                })
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(ArrayList::new));
    Content suggestedContent =
        getSequenceContentForIxnevioType(
            collectionValue.getIxnevioType(), collectionValue.getValueType(), values);
    // If the new content would already hold this collection value, the data is recursive. The
    // failure is recorded and the collection keeps its previous content.
    if (collectionValue.isValueAlreadyInContent(suggestedContent)) {
      markCouldNotCreateSomeExpressionCreator(
          ExpressionCreatorFailureReasons.DETECTED_VALUE_USE_RECURSIVE_DATA,
          collectionValue.getUuid());
      return;
    }
    collectionValue.setSuggestedContent(suggestedContent);
    collectionValue.valueUpdated();
  }

  /**
   * Evaluates each recorded nth expression to its id and keys the item by that id. If two
   * positions evaluate to the same id, the one inserted later wins.
   */
  @NotNull
  private Map<Integer, Value> getMapNthValuesCurrentResolved(
      Model finalModel, SequenceValueExpressions sequenceValueExpressions) {
    Map<Integer, Value> mapNthValuesCurrentResolved = new LinkedHashMap<>();
    var mapNthValuesCurrent =
        sequenceValueExpressions.getMapNthValuesCurrent();
    mapNthValuesCurrent.forEach(
        (key, value) -> {
          Expr<IntSort> expressionEvaluated = finalModel.evaluate(key, true);
          Integer nthId = (Integer) convertValue(finalModel, expressionEvaluated);
          mapNthValuesCurrentResolved.put(nthId, value);
        });
    return mapNthValuesCurrentResolved;
  }

  /**
   * Builds an unfilled key and value pair from the map's generic type. When the generic text
   * cannot be split into key and value, the map is retyped as Object to Object and the pair uses
   * uuids ending in "Key" and "Value" with no index.
   */
  private Value createNewItemValueForMap(int index, Value collectionValue) {
    String genericValueType = collectionValue.getGenericValueType();
    String collectionValueUuid = collectionValue.getUuid();
    ImmutablePair<String, String> typePair = ClassUtil.extractMapKeyValuePairFromGenericValue(genericValueType);
    Value valueCreated;
    if (typePair == null) {
      collectionValue.setGenericValueType("java.lang.Object, java.lang.Object");
      Value keyValue =
              Value.builder()
                      .ixnevioType(IxnevioType.UNKNOWN)
                      .valueType("java.lang.Object")
                      .uuid(collectionValueUuid + "Key")
                      .build();
      Value valueValue =
              Value.builder()
                      .ixnevioType(IxnevioType.UNKNOWN)
                      .valueType("java.lang.Object")
                      .uuid(collectionValueUuid + "Value")
                      .build();
      valueCreated =
              Value.builder()
                      .ixnevioType(IxnevioType.PAIR)
                      .content(new PairContent(keyValue, valueValue))
                      .build();
    } else {
      ImmutablePair<String, String> typeKeyPair = ClassUtil.extractClassAndGeneric(typePair.getLeft());
      ImmutablePair<String, String> typeValuePair =
              ClassUtil.extractClassAndGeneric(typePair.getRight());
      IxnevioType ixnevioTypeKey = IxnevioType.getIxnevioType(typeKeyPair.getLeft());
      IxnevioType ixnevioTypeValue = IxnevioType.getIxnevioType(typeValuePair.getLeft());
      Value itemKey =
              Value.builder()
                      .ixnevioType(ixnevioTypeKey)
                      .valueType(typeKeyPair.getLeft())
                      .genericValueType(typeKeyPair.getRight())
                      .uuid(collectionValueUuid != null ? collectionValueUuid + "Key" + index : null)
                      .build();
      Value itemValue0 =
              Value.builder()
                      .ixnevioType(ixnevioTypeValue)
                      .valueType(typeValuePair.getLeft())
                      .genericValueType(typeValuePair.getRight())
                      .uuid(collectionValueUuid != null ? collectionValueUuid + "Value" + index : null)
                      .build();
      valueCreated =
              Value.builder()
                      .ixnevioType(IxnevioType.PAIR)
                      .content(new PairContent(itemKey, itemValue0))
                      .build();
    }
    return valueCreated;
  }

  /**
   * Arrays become index-to-item maps, for example [a, b] becomes {0=a, 1=b}. Input streams keep
   * the declared type with an empty second list. Everything else becomes a collection of the
   * type's default implementation.
   */
  private Content getSequenceContentForIxnevioType(
      IxnevioType ixnevioType, String valueType, List<Value> values) {
    Content content;
    switch (ixnevioType) {
      case INPUT_STREAM:
        content = new InputStreamContent(valueType, values, List.of());
        break;
      case ARRAY:
        content = new ArrayContent(IntStream.range(0, values.size()).boxed().collect(Collectors.toMap(i -> i, values::get)));
        break;
      default:
        content = new CollectionContent(TypeUtil.getDefaultImplementation(valueType), List.of(), values);
    }
    return content;
  }

  private Content getEmptySequenceContentForIxnevioType(IxnevioType ixnevioType) {
    Content content;
    switch (ixnevioType) {
      case INPUT_STREAM:
        content = new InputStreamContent(List.of());
        break;
      case ARRAY:
        content = new ArrayContent(Map.of());
        break;
      default:
        content = new CollectionContent(List.of());
    }
    return content;
  }

  /**
   * The count of open managers goes down only after the context is closed.
   */
  @Override
  public void close() {
    if (context == null) {
      return;
    }
    context.close();
    synchronized (LOCK) {
      numberZ3ContextManagerOpened--;
    }
  }

  /**
   * Starts a fresh solver on the same context and clears every cache, id table, creator list and
   * the failure flag. The first-failure details and the shared first constants are kept.
   */
  public void restart() {
    solver = context.mkSolver();
    mapUuidPairExprValue.clear();
    mapUuidSequenceValueExpressions.clear();
    mapIdsValuesAll.clear();
    lastId = 0;
    couldNotCreateSomeExpressionCreator = false;
    setUuidWithSomeConstraint.clear();
    listMoreCheckExpressionCreator.clear();
    mapExpressionCreatorWithCallBack.clear();
  }

  public Object convertValueWithValueArg(Model model, Expr<? extends Sort> expr, Value value) {
    return convertValueIncludingEnum(model, expr, false, value);
  }

  public Object convertValue(Model model, Expr<? extends Sort> expr) {
    return convertValueIncludingEnum(model, expr, false, null);
  }

  /**
   * Converts a model expression to a Java object. For an enum value, an integer result is taken as
   * an ordinal and mapped back to the enum constant.
   */
  private Object convertValueIncludingEnum(
      Model model, Expr<? extends Sort> expr, boolean doubleRound, Value value) {
    String valueType = value != null ? value.getValueType() : null;
    Object valueEvaluatedAsObject = convertValueWithDoubleRound(model, expr, doubleRound, valueType);
    if (value != null && value.getIxnevioType() == IxnevioType.ENUM && valueEvaluatedAsObject instanceof Integer valueEvaluatedAsInteger) {
      valueEvaluatedAsObject =
          enumExprManager.convertOrdinalToValue(value.getValueType(), valueEvaluatedAsInteger);
    }
    return valueEvaluatedAsObject;
  }

  private Object convertValueWithDoubleRound(
      Model model, Expr<? extends Sort> expr, boolean doubleRound, String valueType) {
    // The declaration kind is read through the native API so that boolean and floating-point
    // special constants are found before any sort-specific conversion.
    long env = context.nCtx();
    long nativeObjValue = context.unwrapAST(expr);
    Object constValue =
        Z3_CONSTANTS.get(Native.getDeclKind(env, Native.getAppDecl(env, nativeObjValue)));
    if (constValue != null) {
      return constValue;
    } else if (expr instanceof RatNum) {
      RatNum rational = (RatNum) model.evaluate(expr, true);
      Object retObj;
      if (TypeUtil.isFloat(valueType)) {
        retObj = getFloatValue(rational);
      } else {
        retObj = getDoubleValue(rational, doubleRound);
      }
      if (TypeUtil.isBigDecimal(valueType)) {
        retObj = new BigDecimal(retObj.toString());
      }
      return retObj;
    } else if (expr.isIntNum()) {
      Object retObj = null;
      if (Native.getNumeralInt(env, nativeObjValue, new Native.IntPtr())) {
        retObj = ((IntNum) expr).getInt();
      } else if (Native.getNumeralInt64(env, nativeObjValue, new Native.LongPtr())) {
        retObj = ((IntNum) expr).getInt64();
      } else if (TypeUtil.isBigInteger(valueType)) {
        retObj = ((IntNum) expr).getBigInteger();
      }
      if (retObj != null && TypeUtil.isBigInteger(valueType) && !(retObj instanceof BigInteger)) {
        retObj = new BigInteger(retObj.toString());
      }
      return retObj;
    } else if (expr.isString()) {
      return formatToConventionalString(expr.getString());
    } else if (charExprManager.isCharSort(expr)) {
      return charExprManager.convertValue(expr);
    } else if (TypeUtil.isBigInteger(valueType)) {
      return new BigInteger(expr.toString());
    } else if (TypeUtil.isBigDecimal(valueType)) {
      return new BigDecimal(expr.toString());
    }
    return expr.toString();
  }

  String formatToConventionalString(String origin) {
    if (StringUtils.isEmpty(origin)) {
      return origin;
    }
    origin =
        origin
            .replace("\\u{a}", "\n")
            .replace("\\u{d}", "\r")
            .replace("\\u{9}", "\t")
            .replace("\\u{5c}", "\\");

    // Only lowercase hex digits match, so an escape written with uppercase digits stays as text.
    Pattern pattern = Pattern.compile("\\\\u\\{[a-f0-9]+}");
    Matcher matcher = pattern.matcher(origin);
    while (matcher.find()) {
      String match = matcher.group();
      String hexValue = match.substring(3, match.indexOf("}"));
      int intValue = Integer.parseInt(hexValue, 16);
      char unicodeChar = (char) intValue;
      String unicodeString = String.valueOf(unicodeChar);

      origin = origin.replace("\\u{" + hexValue + "}", unicodeString);
    }

    return origin;
  }

  /**
   * Divides numerator by denominator in float arithmetic, so 1/3 gives 0.33333334f.
   */
  private float getFloatValue(RatNum rational) {
    return rational.getNumerator().getBigInteger().floatValue()
        / rational.getDenominator().getBigInteger().floatValue();
  }

  /**
   * Same division in double precision, rounded to MathUtil's default places only when doubleRound
   * is set, as in solveValues.
   */
  private double getDoubleValue(RatNum rational, boolean doubleRound) {
    double doubleValue =
        rational.getNumerator().getBigInteger().doubleValue()
            / rational.getDenominator().getBigInteger().doubleValue();
    return doubleRound ? MathUtil.roundToPlaces(doubleValue, MathUtil.DEFAULT_PLACES) : doubleValue;
  }

  public void addRealEqualWithRange(double valueReturned, RealExpr returnExpression) {
    addConstraint(createRealEqualWithRangeConstraint(valueReturned, returnExpression));
  }

  /**
   * Whole numbers get exact equality, so 3.0 gives returnExpression = 3.0. Others get an open
   * window of 0.00001 on each side, so 2.5 gives 2.49999 < x < 2.50001. Infinity fails the modulo
   * test, since infinity % 1 is NaN, and is clamped to plus or minus Double.MAX_VALUE before the
   * window is built.
   */
  public BoolExpr createRealEqualWithRangeConstraint(double valueReturned, RealExpr returnExpression) {
    if (valueReturned % 1 == 0) {
      return context.mkEq(returnExpression, context.mkReal(String.valueOf(valueReturned)));
    }
    if (Double.isInfinite(valueReturned)) {
      log.debug("valueReturned is infinity");
      valueReturned = valueReturned == Double.POSITIVE_INFINITY ? Double.MAX_VALUE : -Double.MAX_VALUE;
    }
    RatNum expressionValueReturned = context.mkReal(String.valueOf(valueReturned));
    ArithExpr<RealSort> subExpr = context.mkSub(expressionValueReturned, context.mkReal("0.00001"));
    ArithExpr<RealSort> addExpr = context.mkAdd(expressionValueReturned, context.mkReal("0.00001"));
    return context.mkAnd(
        context.mkGt(returnExpression, subExpr), context.mkLt(returnExpression, addExpr));
  }

  /**
   * Returns the id of an equal stored item, or stores the value under a new id, and records the id
   * in the sequence either way. The set variant matches items by their item side alone.
   */
  public Integer addCollectionItemValueToMapIdsValues(
      Value value, SequenceValueExpressions sequenceValueExpressions) {
    return addCollectionItemValueToMapIdsValuesPrivate(value, sequenceValueExpressions, false);
  }

  public Integer addCollectionItemValueToMapIdsValuesForSet(
      Value value, SequenceValueExpressions sequenceValueExpressions) {
    return addCollectionItemValueToMapIdsValuesPrivate(value, sequenceValueExpressions, true);
  }

  private Integer addCollectionItemValueToMapIdsValuesPrivate(
      Value value, SequenceValueExpressions sequenceValueExpressions, boolean addForSet) {
    Map.Entry<Integer, Value> foundEntry = null;
    boolean breakFlag = false;
    // The scan stops at the first match. A stored entry equal to the value matches outright.
    // Otherwise both contents must be pairs. For sets the item side must match by content value or
    // by uuid. For other collections the key must be equal and the item content equal, or both key
    // and item uuids must match.
    for (var entry : mapIdsValuesAll.entrySet()) {
      if (value.equals(entry.getValue())) {
        foundEntry = entry;
        breakFlag = true;
      }
      PairContent pairContent = (PairContent) value.getContent();
      PairContent entryPairContent = (PairContent) entry.getValue().getContent();
      if (pairContent == null || entryPairContent == null) {
        continue;
      }
      if (addForSet && !breakFlag) {
        if (pairContent.getValue().getContentValue() != null
            && pairContent
                .getValue()
                .getContentValue()
                .equals(entryPairContent.getValue().getContentValue())) {
          foundEntry = entry;
          breakFlag = true;
        }
        if (!breakFlag
            && pairContent.getValue().getUuid() != null
            && pairContent.getValue().getUuid().equals(entryPairContent.getValue().getUuid())) {
          foundEntry = entry;
          breakFlag = true;
        }
      } else if (!breakFlag && entryPairContent.getKey() != null) {
        if (pairContent.getKey().equals(entryPairContent.getKey())
            && pairContent.getValue() != null
            && pairContent.getValue().getContentValue() != null
            && pairContent
                .getValue()
                .getContentValue()
                .equals(entryPairContent.getValue().getContentValue())) {
          foundEntry = entry;
          breakFlag = true;
        }
        if (pairContent.getKey().getUuid() != null
            && pairContent.getKey().getUuid().equals(entryPairContent.getKey().getUuid())
            && pairContent.getValue().getUuid() != null
            && pairContent.getValue().getUuid().equals(entryPairContent.getValue().getUuid())) {
          foundEntry = entry;
          breakFlag = true;
        }
      }
      if (breakFlag) {
        break;
      }
    }
    Integer id;
    if (foundEntry != null) {
      id = foundEntry.getKey();
    } else {
      Integer currentId = lastId;
      lastId = lastId + 1;
      id = currentId + 1;
      mapIdsValuesAll.put(id, value);
    }
    sequenceValueExpressions.addNewValue(id, value);
    return id;
  }

  /**
   * Records a call to a method that has no expression support, with its signature as the detail;
   * for classes in java. packages a telemetry metric is also sent.
   */
  public void markCouldNotCreateSomeExpressionCreator(
      String classType,
      String methodName,
      List<MethodParameter> parameters,
      Value valueExpectedToBeReturned,
      String targetMethod) {
    String methodSignature =
        Z3ContextManagerUtil.createMethodSignature(
            classType, methodName, parameters, valueExpectedToBeReturned);
    markCouldNotCreateSomeExpressionCreator(
        ExpressionCreatorFailureReasons.METHOD_WITHOUT_EXPRESSION_SUPPORT, methodSignature);
    if (classType.startsWith("java.")) {
      Z3ContextManagerUtil.sendTelemetryMetric(targetMethod, methodSignature);
    }
  }

  public void cleanCouldNotCreateSomeExpressionCreator() {
    firstFailureReason = null;
    sourceCodeFirstFailureReason = null;
    lineNumberFirstFailureReason = null;
    detailsFirstFailureReason = null;
    couldNotCreateSomeExpressionCreator = false;
  }

  /**
   * Asserts a fresh boolean and its negation together, so every later check of this solver is
   * unsatisfiable.
   */
  public void makeUnsolvable(Value resultValue) {
    BoolExpr boolExpr = mkBoolConst(resultValue.getUuid() + "Bool");
    addConstraint(boolExpr);
    addConstraint(context.mkNot(boolExpr));
  }

  public void markCouldNotCreateSomeExpressionCreator(
      ExpressionCreatorFailureReasons reason, Object... args) {
    markCouldNotCreateSomeExpressionCreatorWithSourceCode(null, null, reason, args);
  }

  /**
   * Logs the reason with its arguments and formats the user message before recording it.
   */
  public void markCouldNotCreateSomeExpressionCreatorWithSourceCode(
      Integer lineNumber,
      String sourceCode,
      ExpressionCreatorFailureReasons reason,
      Object... args) {
    Z3ContextManagerUtil.logTodoReason(reason, args);
    String messageForUser =
        Z3ContextManagerUtil.formatMessageForUser(reason.getMessageForUser(), args);
    markCouldNotCreateSomeExpressionCreator(lineNumber, sourceCode, reason, messageForUser);
  }

  private void markCouldNotCreateSomeExpressionCreator(
      Integer lineNumber,
      String sourceCode,
      ExpressionCreatorFailureReasons reason,
      String detail) {
    // The first failure is kept, except that a potential full-system-call harm reason replaces any
    // other first reason once. The could-not-create flag is set on every call.
    if (firstFailureReason == null
        || (ExpressionCreatorFailureReasons.METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL
                == reason
            && firstFailureReason
                != ExpressionCreatorFailureReasons.METHOD_CALL_POTENTIAL_HARM_FULL_SYSTEM_CALL)) {
      this.firstFailureReason = reason;
      this.sourceCodeFirstFailureReason = sourceCode;
      this.lineNumberFirstFailureReason = lineNumber;
      this.detailsFirstFailureReason = detail;
    }
    this.couldNotCreateSomeExpressionCreator = true;
  }
}
