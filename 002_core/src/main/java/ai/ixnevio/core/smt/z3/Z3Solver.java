/*
 * Wraps one Z3 context and solver and translates the program's symbolic values, keyed by UUID,
 * into SMT expressions and assertions. After solving, it writes the model's values back into those
 * values as suggested content. Scalar expressions are cached in expressionsByUuid. Collections are
 * modelled as integer sequences in collectionsByUuid, and for non-array collections the entries
 * are indices into valuesByIndex, which findOrAddPairIndex numbers from 1. Expression creators are
 * applied through applyCreator and build constraints with the getters and addConstraint. solve
 * then runs a first check, may run second and third checks per MoreCheckExpressionCreator, and
 * finally evaluates every cached expression and collection.
 */
package ai.ixnevio.core.smt.z3;

import ai.ixnevio.core.LogIdentifier;
import ai.ixnevio.core.common.exception.IxnevioException;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContentValue;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.SolverResult;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;
import ai.ixnevio.core.smt.z3.expression.NumericUtil;
import ai.ixnevio.core.smt.z3.expression.character.CharExprFactory;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.ExpressionCreatorWithCallbackWhenBooleanConstraintDefined;
import ai.ixnevio.core.smt.z3.expression.creator.MoreCheckExpressionCreator;
import ai.ixnevio.core.smt.z3.expression.creator.ReflectionCallCreator;
import ai.ixnevio.core.smt.z3.expression.enumeration.EnumEncoder;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorReporter;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper storing the z3 context and solver.
 */
public class Z3Solver implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(Z3Solver.class);

    /**
     * Maps the declaration kind of a constant expression to its Java value, so evaluateToObject
     * can return booleans and the floating-point specials (signed zeros, infinities, NaN) before
     * any sort-specific branch; the keys are ints because Native.getDeclKind returns an int.
     */
    private static final Map<Integer, Object> constantByDeclKind = Map.of(
            Z3_decl_kind.Z3_OP_TRUE.toInt(), true,
            Z3_decl_kind.Z3_OP_FALSE.toInt(), false,
            Z3_decl_kind.Z3_OP_FPA_PLUS_ZERO.toInt(), 0.0,
            Z3_decl_kind.Z3_OP_FPA_MINUS_ZERO.toInt(), -0.0,
            Z3_decl_kind.Z3_OP_FPA_PLUS_INF.toInt(), Double.POSITIVE_INFINITY,
            Z3_decl_kind.Z3_OP_FPA_MINUS_INF.toInt(), Double.NEGATIVE_INFINITY,
            Z3_decl_kind.Z3_OP_FPA_NAN.toInt(), Double.NaN);

    /**
     * Names a separate logger, expressionLog, used for unsatisfiable solver dumps and
     * expression-creator failures so that output can be routed apart from the class logger.
     */
    public static final String LOG_NAME = "z3-expression-log";

    /**
     * SLF4J placeholder message; logUnsatisfiable fills it with the solver's string form.
     */
    public static final String SOLVER_NOT_SAT_MESSAGE = "Solver check was not SATISFIABLE: {}";

    /**
     * Guards the static contextCount, which is shared by every instance, so increments in the
     * constructor, decrements in close and the zero test in resetMemory do not interleave.
     */
    private static final Object CONTEXT_COUNT_LOCK = new Object();
    private static int contextCount = 0;

    /**
     * Cache from value UUID to the expression and the value it stands for; solve evaluates every
     * entry and stores the result in the paired value. registerExpression adds only unfilled
     * values and keeps the first entry, while assignExpression overwrites.
     */
    private final Map<String, ImmutablePair<Expr<? extends Sort>, Value>> expressionsByUuid = new HashMap<>();
    /**
     * Collection symbols keyed by the collection's UUID; solve hands each one to
     * evaluateCollection after the scalar write-back.
     */
    private final Map<String, ArraySymbol> collectionsByUuid = new HashMap<>();
    /**
     * Registry of pair values keyed by index. Indices handed out by findOrAddPairIndex start at 1
     * because nextIndex is pre-incremented, so 0 in a sequence never names a registered pair.
     * Insertion order is kept so lookups scan the oldest pairs first.
     */
    private final Map<Integer, Value> valuesByIndex = new LinkedHashMap<>();

    private final ClassLoader classLoader;
    /**
     * Last index handed out by findOrAddPairIndex; reset sets it back to 0 so numbering restarts
     * at 1.
     */
    private Integer nextIndex = 0;
    /**
     * UUIDs that have appeared in addConstraint or markConstrained; only a constraint touching one
     * of them is pre-checked for unsatisfiability before it is added.
     */
    private final Set<String> constrainedUuids = new HashSet<>();
    /**
     * Creators that asked for extra checks, kept in the order applyCreator saw them; solve replays
     * them in reverse and, if needed, forward order.
     */
    private final List<MoreCheckExpressionCreator> moreCheckCreators = new ArrayList<>();
    /**
     * Creators waiting for a boolean constraint, keyed by that boolean's UUID; a later creator
     * with the same UUID replaces the earlier one.
     */
    private final Map<String, ExpressionCreatorWithCallbackWhenBooleanConstraintDefined> callbackCreators = new HashMap<>();
    /**
     * Null when native context creation failed; isContextMissing reports this, and applyCreator
     * and solve return early in that case.
     */
    private final Context context;
    private final Solver solver;
    private final RealExpr firstRealConst;
    private final IntExpr firstIntConst;
    /**
     * Length term of a fresh string constant; getStringExpr asserts that every new string's length
     * differs from it, which puts each string's length into the solver.
     */
    private final IntExpr firstStringLength;
    private final BitVecExpr bv32Const;
    private final BitVecExpr bv64Const;
    private final CharExprFactory characterHelper;
    /**
     * Receives this instance as well as the class loader, so enum encoding and decoding use the
     * same context and caches.
     */
    private final EnumEncoder enumHelper;
    /**
     * Set by reportUnsupported and reportFailure; solving still proceeds, but solve reports the
     * first SolverResult flag as false.
     */
    private boolean expressionErrorOccurred;
    /**
     * When true, addConstraint adds constraints without the satisfiability pre-check.
     */
    private boolean unsatCheckDisabled;

    /**
     * Logger under LOG_NAME, kept apart from the class logger.
     */
    private static final Logger expressionLog = LoggerFactory.getLogger(LOG_NAME);

    /**
     * Constructs a new z3 wrapper.
     */
    @SuppressWarnings("data-flow-anomaly-analysis")
    public Z3Solver(ClassLoader classLoader) {
        // Fails before any native call, because building a Context needs the native libraries that
        // Z3Loader loads.
        if (!Z3Loader.isLibrariesLoaded()) {
            throw new IxnevioException("Required libraries not loaded");
        }

        this.classLoader = classLoader;
        Context context;
        try {
            // A link failure is logged rather than thrown, leaving an instance whose context,
            // solver and derived constants are all null; isContextMissing reports that state.
            context = new Context(createSolverParams());
        } catch(UnsatisfiedLinkError ex) {
            log.error("Error creating z3 context.", ex);
            context = null;
        }

        // The counter is incremented here whether or not a context was made, while close
        // decrements it only when one exists.
        synchronized (CONTEXT_COUNT_LOCK) {
            contextCount++;
        }

        this.context = context;
        // The solver and the fresh constants below all come from the same context, so they share
        // its symbol table.
        this.solver = (context == null) ? null : context.mkSolver();
		// These constants are unconstrained elsewhere in this class. Each new int, real, or string
		// variable is compared against them, so on their own they impose no numeric bound. The
		// bit-vector comparison imposes none either; see createBitVector.
		this.firstRealConst = (context == null) ? null : context.mkRealConst("IXNEVIO_FIRST_REAL_CONST_XXX_YYY_789545621");
		this.firstIntConst = (context == null) ? null : context.mkIntConst("IXNEVIO_FIRST_INT_CONST_XXX_YYY_789545621");
        this.firstStringLength = (context == null) ? null: context.mkLength(context.mkConst("IXNEVIO_FIRST_STRING_CONST_XXX_YYY_789545621", context.getStringSort()));
        this.bv32Const = (context == null) ? null : context.mkBVConst("IXNEVIO_FIRST_BV32_CONST_XXX_YYY_789545621", 32);
        this.bv64Const = (context == null) ? null : context.mkBVConst("IXNEVIO_FIRST_BV64_CONST_XXX_YYY_789545621", 64);
        this.characterHelper = new CharExprFactory(context);
        // The encoder is built before construction finishes and keeps a reference to this
        // instance.
        this.enumHelper = new EnumEncoder(classLoader, this);
    }

    /**
     * Frees Z3's global native memory only while no counted context is alive and the libraries are
     * loaded; holding the lock keeps a constructor or close from changing the count during the
     * test.
     */
    public static void resetMemory() {
        synchronized (CONTEXT_COUNT_LOCK) {
            if (contextCount == 0 && Z3Loader.isLibrariesLoaded()) {
                Native.resetMemory();
            }
        }
    }

    public boolean isContextMissing() {
        return this.context == null;
    }

    /**
     * Text of the current assertions; solve captures it before any second or third check and
     * passes it in the SolverResult.
     */
    public String getSolverString() {
        return solver.toString();
    }

    /**
     * Parses SMT-LIB text and adds its assertions to the solver; symbols declared there are not
     * entered in expressionsByUuid, so solve writes back no values for them.
     */
    public void parseAssertions(String asserts) {
        solver.fromString(asserts);
    }

    /**
     * Gets for Value given the matching expression (String type).
     */
    public Expr<SeqSort<CharSort>> getStringExpr(Value value) {
        // Filled values become string literals rather than symbols and are never cached.
        if (value.isFilled()) {
            // A filled NULL value is rendered as the literal text null, as Java string conversion
            // of a null reference would give.
            if (value.getIxnevioType() == IxnevioType.NULL) {
                return context.mkString("null");
            }

            return context.mkString((String) value.getContentValue());
        }

        // An unfilled value without a UUID has no name to build a symbol from.
        if (value.getUuid() == null) {
            return null;
        }

        // A cached expression is returned as is, and no second length assertion is added.
        ImmutablePair<Expr<? extends Sort>, Value> pair = expressionsByUuid.get(value.getUuid());
        if (pair != null) {
            return (Expr<SeqSort<CharSort>>) pair.getKey();
        }

        // The constant is named by the UUID, so every call for the same UUID refers to the same Z3
        // symbol.
        @SuppressWarnings("unchecked")
        Expr<SeqSort<CharSort>> seq = (Expr<SeqSort<CharSort>>) context.mkConst(value.getUuid(), context.getStringSort());

        // put length in context
        addAssertion(context.mkNot(context.mkEq(context.mkLength(seq), firstStringLength)));

        // Registered after the length assertion; later calls take the cached branch above.
        registerExpression(ImmutablePair.of(seq, value));

        return seq;
    }

    /**
     * Gets for Value given the matching expression (String type).
     */
    public Expr<SeqSort<CharSort>> getStringExprWithoutLength(Value value) {
        // Unlike getStringExpr, this adds no length assertion and does not turn filled values into
        // literals: a filled value with a UUID becomes a symbol that registerExpression does not
        // cache.
        if (value.getUuid() == null) {
            return null;
        }

        ImmutablePair<Expr<? extends Sort>, Value> pair = expressionsByUuid.get(value.getUuid());
        if (pair != null) {
            return (Expr<SeqSort<CharSort>>) pair.getKey();
        }

        @SuppressWarnings("unchecked")
        Expr<SeqSort<CharSort>> seq = (Expr<SeqSort<CharSort>>) context.mkConst(value.getUuid(), context.getStringSort());
        registerExpression(ImmutablePair.of(seq, value));
        return seq;
    }

    /**
     * Gets the string expression from value.
     */
    @SuppressWarnings("unchecked")
    public Expr<SeqSort<CharSort>> getValueAsStringExpr(Value value) {
        // A TypeUtil is built per call because isEnum needs the class loader.
        TypeUtil tu = new TypeUtil(classLoader);

        // NULL values go to getStringExpr, which gives the literal null when the value is filled.
        if (value.getIxnevioType() == IxnevioType.NULL) {
            return getStringExpr(value);
        }

        // Only basic types and enums can be rendered as text; anything else gives null.
        if (!(TypeUtil.isBasicType(value.getValueType()) || tu.isEnum(value.getValueType()))) {
            return null;
        }

        // The cached or newly created expression decides the conversion below, not the declared
        // type, except for enums.
        Expr<? extends Sort> expr = getCachedExpr(value);
        Sort charSort = context.mkCharSort();

        // Character expressions are given the context's char sort so the comparison with charSort
        // below can match.
        Sort sort = characterHelper.isCharSort(expr) ? charSort : expr.getSort();
        // Enums are encoded by the enum helper rather than from the expression found above.
        if (value.getIxnevioType() == IxnevioType.ENUM) {
            return enumHelper.encodeEnumValue(value);
        }

        if (expr instanceof IntExpr) {
            IntExpr intExpr = (IntExpr) expr;
            Expr<SeqSort<CharSort>> intSeq = context.mkITE(context.mkGe(intExpr, context.mkInt(0)),
                    context.intToString(intExpr),
                    context.mkConcat(context.mkString("-"), context.intToString(context.mkUnaryMinus(intExpr))));
            // For negative ints SMT-LIB's str.from_int gives the empty string, so a negative int
            // is written as "-" followed by its magnitude: -5 gives "-5", while 0 gives "0".
            addAssertion(context.mkGt(context.mkLength(intSeq), context.mkInt(0)));
            return intSeq;
        }

        // String expressions need no conversion.
        if (sort.equals(context.getStringSort())) {
            return (Expr<SeqSort<CharSort>>) expr;
        }

        // A character becomes a one-character string.
        if (sort.equals(charSort)) {
            return characterHelper.toSeqUnit((Expr<CharSort>) expr);
        }

        if (expr instanceof BoolExpr) {
            // BoolExpr does not have sort getString -> need to check type and if true -> convert ifThenElse
            BoolExpr boolExpr = (BoolExpr) expr;
            Expr<SeqSort<CharSort>> trueValue = context.mkString("true");
            Expr<SeqSort<CharSort>> falseValue = context.mkString("false");
            return context.mkITE(boolExpr, trueValue, falseValue);
        }

        // Real expressions, such as those for floating-point values, reach this line and give
        // null.
        return null;
    }

    public ArraySymbol getCachedCollection(Value value) {
        return collectionsByUuid.get(value.getUuid());
    }

    /**
     * Makes an unconstrained integer sequence with no length or element assertions; later calls
     * for the same UUID return the same symbol.
     */
    public ArraySymbol createArrayCollectionExpr(Value value) {
        if (value.getUuid() == null) {
            return null;
        }
        ArraySymbol arraySymbol = collectionsByUuid.get(value.getUuid());
        if (arraySymbol != null) {
            return arraySymbol;
        }
        // The same sequence is passed as both the initial and the current sequence of the symbol.
        Expr<SeqSort<IntSort>> seq =  context.mkConst(value.getUuid(), context.mkSeqSort(context.getIntSort()));
        arraySymbol = new ArraySymbol(value, seq, seq);
        collectionsByUuid.put(value.getUuid(), arraySymbol);
        return arraySymbol;
    }

    /**
     * Creates a collection expression from a value.
     */
    public ArraySymbol createCollectionFromValue(Value collection) {
        // Elements are read from the suggested content, which must be ArrayContent for arrays and
        // CollectionContent otherwise.
        TypeUtil tu = new TypeUtil(classLoader);
        if (collection.getUuid() == null) {
            return null;
        }
        ArraySymbol cachedCollection = collectionsByUuid.get(collection.getUuid());
        if (cachedCollection != null) {
            return cachedCollection;
        }

        List<Value> iter;
        // Array elements are taken in the iteration order of the ArrayContent map.
        if (TypeUtil.isArray(collection.getValueType())) {
            ArrayContent arrayContent = (ArrayContent) collection.getSuggestedContent();
            iter = new ArrayList<>(arrayContent.getValues().values());
        } else {
            CollectionContent collContent = (CollectionContent) collection.getSuggestedContent();
            iter = collContent.getValues();
        }

        Expr<SeqSort<IntSort>> seq =  context.mkConst(collection.getUuid(), context.mkSeqSort(context.getIntSort()));
        ArraySymbol arraySymbol = new ArraySymbol(collection, seq, seq);
        // Depth records the element count seen when the symbol was built.
        arraySymbol.setDepth(iter.size());

        // An empty collection gets no length assertion, so the solver may choose any length for
        // it.
        if (!iter.isEmpty()) {
            IntExpr seqLen = context.mkLength(seq);
            IntNum numItems = context.mkInt(iter.size());
            addAssertion(context.mkEq(seqLen, numItems));

            for (int i = 0; i < iter.size(); i++) {
                IntNum position = context.mkInt(i); // position in the sequence
                Value value = iter.get(i);          // real value
                // For arrays, each element's nth expression is recorded against the real element,
                // with no value asserted; evaluateCollection later evaluates these keys and
                // matches positions through them.
                if (TypeUtil.isArray(collection.getValueType())) {
                    Expr<? extends Sort> atExpr = context.mkNth(seq, position);
                    arraySymbol.getExpressionValues().put(atExpr, value);
                } else {
                    Value pairValue;
                    // Map elements are already key-value pairs. Other collections wrap each
                    // element as a pair keyed by its position, so the list [a, b] becomes the
                    // pairs (0, a) and (1, b).
                    if (value != null && tu.isMap(collection.getValueType())) {
                        pairValue = value;
                    } else {
                        Value indexValue = ValueCreator.createValueInt(i);
                        pairValue = Value.builder()
                                .ixnevioType(IxnevioType.PAIR)
                                .content(new PairContent(indexValue, value))
                                .build();
                    }

                    // The pair gets an index of at least 1, reused when an equal pair is already
                    // registered, and the sequence slot is asserted to equal it. For example, the
                    // first two pairs ever registered make the sequence [1, 2].
                    Integer valueIndex = registerPairIndex(pairValue, arraySymbol);
                    IntNum valueIndexConst = context.mkInt(valueIndex);
                    Expr<? extends Sort> atExpr = context.mkNth(seq, position);
                    addAssertion(context.mkEq(atExpr, valueIndexConst));
                }
            }
        }

        // Cached only after every assertion is in place; later calls return this symbol.
        collectionsByUuid.put(collection.getUuid(), arraySymbol);
        return arraySymbol;
    }

    /**
     * Builds an uncached sequence pinned to the given integers; the same UUID again gives the same
     * Z3 symbol plus another set of assertions.
     */
    public Expr<SeqSort<IntSort>> createIntSequence(Set<Integer> items, String uuid) {
        if (uuid == null) {
            return null;
        }
        Expr<SeqSort<IntSort>> seq = context.mkConst(uuid, context.mkSeqSort(context.getIntSort()));

        // With no items the length stays free, as in createCollectionFromValue.
        if (items.isEmpty()) {
            return seq;
        }

        IntExpr seqLen = context.mkLength(seq);
        IntNum numItems = context.mkInt(items.size());
        addAssertion(context.mkEq(seqLen, numItems));

        // Items take positions in the set's iteration order; for items iterated as 3 then 7,
        // length 2, nth 0 equals 3 and nth 1 equals 7 are asserted.
        int position = 0;
        for (Integer item: items) {
            IntNum positionExpr = context.mkInt(position); // position in the sequence
            IntNum valueExpr = context.mkInt(item);
            Expr<? extends Sort> atExpr = context.mkNth(seq, positionExpr);
            addAssertion(context.mkEq(atExpr, valueExpr));
            position++;
        }

        return seq;
    }

    /**
     * Stores the symbol under its own value's UUID, replacing any symbol already there.
     */
    public void putCollection(ArraySymbol collection) {
        collectionsByUuid.put(collection.getValue3().getUuid(), collection);
    }

    /**
     * Filled values are never cached, so solve does not overwrite their content.
     */
    private void registerExpression(ImmutablePair<Expr<? extends Sort>, Value> pair) {
        Value value = pair.getRight();
        // The first registration for a UUID wins; a later pair with the same UUID is dropped.
        if (!value.isFilled() && !expressionsByUuid.containsKey(value.getUuid())) {
            expressionsByUuid.put(value.getUuid(), pair);
        }
    }

    /**
     * Binds the value to a constant named by its UUID and asserted equal to the expression, so
     * later getters return a named constant whose value the model reports.
     */
    public void assignExpression(Expr<? extends Sort> expr, Value value) {
        if (value.getUuid() == null) {
            return;
        }

        // Character expressions are given the context's char sort, as in getValueAsStringExpr.
        Sort sort = characterHelper.isCharSort(expr) ? context.mkCharSort() : expr.getSort();
        Expr<? extends Sort> newExpr = context.mkConst(value.getUuid(), sort);
        addAssertion(context.mkEq(expr, newExpr));
        // Overwrites any earlier cache entry for this UUID, unlike registerExpression.
        expressionsByUuid.put(value.getUuid(), ImmutablePair.of(newExpr, value));
    }

    /**
     * Filled values become boolean literals and must hold a Boolean; unfilled ones get a boolean
     * constant named by their UUID.
     */
    public BoolExpr getBoolExpr(Value value) {
        if (value.isFilled()) {
            return context.mkBool((Boolean) value.getContentValue());
        }

        if (value.getUuid() == null) {
            return null;
        }

        // A cached entry is cast to BoolExpr, so the UUID must have been cached with a boolean
        // expression.
        ImmutablePair<Expr<? extends Sort>, Value> pair = expressionsByUuid.get(value.getUuid());
        if (pair == null) {
            pair = ImmutablePair.of(context.mkBoolConst(value.getUuid()), value);
            registerExpression(pair);
        }

        return (BoolExpr) pair.getLeft();
    }

    public ImmutablePair<Expr<? extends Sort>, Expr<? extends Sort>> getExpressionPair(Value value1, Value value2) {
        return ImmutablePair.of(getCachedExpr(value1), getCachedExpr(value2));
    }

    public ImmutablePair<Expr<? extends ArithSort>, Expr<? extends ArithSort>> getArithExpressionPair(Value value1, Value value2) {
        return ImmutablePair.of(getArithExpr(value1), getArithExpr(value2));
    }

    /**
     * Ties an integer expression to a new bit-vector named by the literal text or the UUID plus
     * -bv; a filled 5 gives the symbol 5-bv.
     */
    public BitVecExpr createBitVector(Value value, boolean forceFlag) {
        IntExpr expr = getIntExpr(value);
        if (expr == null) {
            return null;
        }

        // Filled values are named by their content, so two filled values with equal content share
        // one bit-vector symbol.
        String symbol = value.isFilled() ? value.getContentValue().toString() : value.getUuid();
        BitVecExpr bv;

        // The unsigned comparison `bv >=u c` holds when bv equals c, so it excludes no value,
        // and the all-zero vector stays possible.
        boolean isLong = forceFlag || TypeUtil.isLong(value.getValueType());
        // forceFlag widens any value to 64 bits; otherwise only longs get 64 bits and everything
        // else gets 32.
        if (isLong) {
            bv = context.mkBVConst(symbol + "-bv", 64);
            // put bv64 range
            BoolExpr bvRange = context.mkBVUGE(bv, bv64Const);
            addAssertion(bvRange);
        } else {
            bv = context.mkBVConst(symbol + "-bv", 32);
            // put bv32 range
            BoolExpr bvRange = context.mkBVUGE(bv, bv32Const);
            addAssertion(bvRange);
        }

        // The signed conversion limits the integer to the signed range of the width: with 32 bits,
        // the all-ones vector stands for -1 and the range is -2147483648 to 2147483647.
        IntExpr intBv = context.mkBV2Int(bv, true);
        // The equality is what carries bit-level constraints on the vector back to the integer,
        // and the reverse.
        addAssertion(context.mkEq(expr, intBv));

        return bv;
    }

    /**
     * Filled values become integer literals parsed from their text; a Character is first turned
     * into its code, so 'A' gives 65.
     */
    public IntExpr getIntExpr(Value value) {
        if (value.isFilled()) {
            String contentVal = value.getContentValue().toString();
            if (value.getContentValue() instanceof Character) {
                contentVal = Integer.valueOf(((Character) value.getContentValue()).charValue()).toString();
            }
            return context.mkInt(contentVal);
        }

        if (value.getUuid() == null) {
            return null;
        }

        ImmutablePair<Expr<? extends Sort>, Value> pair = expressionsByUuid.get(value.getUuid());
        if (pair == null) {
            IntExpr newExpr = context.mkIntConst(value.getUuid());
            addAssertion(context.mkGt(newExpr, this.firstIntConst));
            pair = ImmutablePair.of(newExpr, value);
            registerExpression(pair);
        } else if (characterHelper.isCharSort(pair.getLeft())) {
            return charToIntExpr(value.getUuid(), (Expr<CharSort>) pair.getLeft());
        }

        return (IntExpr) pair.getLeft();
    }

    /**
     * Creates int expr from character sort.
     */
    private IntExpr charToIntExpr(String uuid, Expr<CharSort> expr) {
        // The integer is a named constant so the model can report it; the same UUID always gives
        // the same name, so repeated calls add only duplicate equalities.
        IntExpr intConst = context.mkIntConst(uuid + "toInt");
        IntExpr charToIntExpr = context.charToInt(expr);
        addAssertion(context.mkEq(intConst, charToIntExpr));
        return intConst;
    }

    /**
     * A cached expression decides the arithmetic form: reals and ints directly, bit-vectors
     * through signed conversion, and characters through their code.
     */
    public Expr<? extends ArithSort> getArithExpr(Value value) {
        ImmutablePair<Expr<? extends Sort>, Value> pair = expressionsByUuid.get(value.getUuid());
        if (pair != null) {
            if (pair.getKey() instanceof RealExpr) {
                return (RealExpr) pair.getKey();
            }
            if (pair.getKey() instanceof IntExpr) {
                return (IntExpr) pair.getKey();
            }
            // Each call wraps the bit-vector in a new conversion term; nothing new is cached.
            if (pair.getKey() instanceof BitVecExpr) {
                return context.mkBV2Int((BitVecExpr) pair.getKey(), true);
            }
            if (characterHelper.isCharSort(pair.getKey())) {
                return charToIntExpr(value.getUuid(), (Expr<CharSort>) pair.getLeft());
            }

            // A cached boolean, string or other non-numeric expression cannot be used in
            // arithmetic.
            throw new IllegalArgumentException("Expression should be a number!");
        }
        // Uncached characters are detected by declared type or by Character content. A filled one
        // gives the code of its literal, an unfilled one a named int constant.
        if (TypeUtil.isChar(value.getValueType()) || value.getContentValue() instanceof Character) {
            Expr<CharSort> charExpr = getCharExpr(value);
            if (value.isFilled()) {
                return context.charToInt(charExpr);
            }
            return charToIntExpr(value.getUuid(), charExpr);
        }

        // Floating-point types become reals, and all remaining types go through getIntExpr.
        if (TypeUtil.isFloatingPoint(value.getValueType())) {
            return createRealExpr(value);
        }

        return getIntExpr(value);
    }

    /**
     * With isCached false only the lookup here is skipped; each getter called below still checks
     * the cache itself.
     */
    public Expr<? extends Sort> getExpr(Value value, boolean isCached) {//NOSONAR
        ImmutablePair<Expr<? extends Sort>, Value> pair;
        if (isCached) {
            pair = expressionsByUuid.get(value.getUuid());
            if (pair != null) {
                return pair.getKey();
            }
        }
        // A value with neither a UUID nor content gives null.
        if (value.getUuid() != null || value.isFilled()) {
            // Order matters: floating-point first, then characters, found also by Character
            // content under another declared type, before strings, booleans, enums and other
            // numbers.
            if (TypeUtil.isFloatingPoint(value.getValueType())) {
                return createRealExpr(value);
            }
            if (TypeUtil.isChar(value.getValueType()) || value.getContentValue() instanceof Character) {
                return getCharExpr(value);
            }
            if (TypeUtil.isString(value.getValueType())) {
                return getStringExpr(value);
            }
            if (TypeUtil.isBooleanType(value.getValueType())) {
                return getBoolExpr(value);
            }
            if (value.getIxnevioType() == IxnevioType.ENUM) {
                return enumHelper.encodeEnum(value.getValueType(), value);
            }
            if (TypeUtil.isNumber(value.getValueType())) {
                return getIntExpr(value);
            }
        }
        // Types outside these groups give null.
        return null;
    }

    public Expr<? extends Sort> getCachedExpr(Value value) {
        return getExpr(value, true);
    }

    /**
     * Filled values become real literals, and unfilled values become cached real constants named
     * by their UUID.
     */
    public RealExpr createRealExpr(Value value) {
        ImmutablePair<Expr<? extends Sort>, Value> pair;
        if (value.isFilled()) {
            double valueReturned = ((Number) value.getContentValue()).doubleValue();

            // Reals have no infinity, so positive and negative infinity are clamped to plus or
            // minus Double.MAX_VALUE.
            if (Double.isInfinite(valueReturned)) {
                log.debug("result is infinity");
                valueReturned = (Double.compare(valueReturned, Double.POSITIVE_INFINITY) == 0)
                        ? Double.MAX_VALUE : -1* Double.MAX_VALUE;
            }else if(Double.isNaN(valueReturned)){
                // NaN has no real counterpart and gives null.
                return null;
            }

            return context.mkReal(String.valueOf(valueReturned));
        }

        if (value.getUuid() == null) {
            return null;
        }

        pair = expressionsByUuid.get(value.getUuid());
        if (pair == null) {
            RealExpr newExpr = context.mkRealConst(value.getUuid());
            addAssertion(context.mkGt(newExpr, this.firstRealConst));
            pair = ImmutablePair.of(newExpr, value);
            registerExpression(pair);
        }

        return (RealExpr) pair.getKey();
    }

	/**
	 * Always builds a real constant named by the UUID and registers it only if the UUID is not
	 * cached yet; unlike createRealExpr it adds no comparison assertion.
	 */
	public RealExpr getRealExpr(Value value) {
		if (value.getUuid() == null) {
			return null;
		}

		// A constant with the same name denotes the same Z3 symbol, so the returned expression
		// equals any real cached earlier for this UUID.
		ImmutablePair<Expr<? extends Sort>, Value> pair = ImmutablePair.of(context.mkRealConst(value.getUuid()), value);
		registerExpression(pair);
			return (RealExpr) pair.getKey();
	}

    /**
     * Registers a bare real for floating-point types and a bare int otherwise, without the
     * comparison assertions that createRealExpr and getIntExpr add.
     */
    public Expr<? extends Sort> createArithExpr(Value value) {
        if (value.getUuid() == null) {
            return null;
        }

        ImmutablePair<Expr<? extends Sort>, Value> pair;
        if (TypeUtil.isFloatingPoint(value.getValueType())) {
            pair = ImmutablePair.of(context.mkRealConst(value.getUuid()), value);
        } else {
            pair = ImmutablePair.of(context.mkIntConst(value.getUuid()), value);
        }

        registerExpression(pair);
        return pair.getKey();
    }

    /**
     * Filled values become character literals, an Integer content being taken as a code point.
     * Unfilled ones become a cached char constant named by the UUID.
     */
    public Expr<CharSort> getCharExpr(Value value) {
        if (value.isFilled()) {
            if (value.getContentValue() instanceof Integer) {
                return this.characterHelper.mkChar((int) value.getContentValue());
            }
            return this.characterHelper.mkChar(((Character) value.getContentValue()).charValue());
        }

        if (value.getUuid() == null) {
            return null;
        }

        ImmutablePair<Expr<? extends Sort>, Value> pair = expressionsByUuid.get(value.getUuid());
        if (pair == null) {
            pair = ImmutablePair.of(this.characterHelper.mkCharConst(value.getUuid()), value);
            registerExpression(pair);
        }

        return (Expr<CharSort>) pair.getKey();
    }

    /**
     * Acts only when a boolean expression is already cached for the UUID; otherwise nothing is
     * asserted and no callback runs.
     */
    public void assertBoolValue(Value value, boolean isTrue) {
        // Filled values without a UUID have nothing to constrain.
        if (value.isFilled() && value.getUuid() == null) {
            return;
        }

        ImmutablePair<Expr<? extends Sort>, Value> pair = expressionsByUuid.get(value.getUuid());
        if (pair != null && pair.getKey() instanceof BoolExpr) {
            BoolExpr boolExpr = (BoolExpr) pair.getKey();
            if (isTrue) {
                addAssertion(boolExpr);
            } else {
                addAssertion(context.mkNot(boolExpr));
            }

            // The callback runs after the assertion, so a creator waiting on this boolean sees it
            // already constrained.
            runBooleanCallback(value, isTrue);
        }
    }

    /**
     * Returns false without calling the creator when no context exists; otherwise the result is
     * whatever the creator's create returns.
     */
    public boolean applyCreator(ExpressionCreator expressionCreator) {
        if (isContextMissing()) {
            return false;
        }

        // The creator adds its expressions and assertions through this instance.
        boolean isAdded = expressionCreator.create(classLoader, this);

        // A more-check creator that needs no extra checks falls through to the callback branch,
        // while one that does need them is never registered for a callback.
        if (expressionCreator instanceof MoreCheckExpressionCreator
                && ((MoreCheckExpressionCreator) expressionCreator).isNecessaryMoreCheck()) {
            // Add the ExpressionCreator to the list to run more check(second and third check)
            moreCheckCreators.add((MoreCheckExpressionCreator) expressionCreator);
        } else if (expressionCreator instanceof ExpressionCreatorWithCallbackWhenBooleanConstraintDefined) {
            // if it implements ExpressionCreatorWithCallbackWhenBooleanConstraintDefined
            // then we add it to callbackCreators where key is the uuid of the
            // boolean constraint that is required to call the callBack method of creator
            ExpressionCreatorWithCallbackWhenBooleanConstraintDefined expressionCreatorWithCallback =
                    (ExpressionCreatorWithCallbackWhenBooleanConstraintDefined) expressionCreator;
            String uuidBeCheckedBeforeCallback =
                    expressionCreatorWithCallback.getUuidNecessaryCallback();
            // Creators that name no boolean UUID are not kept.
            if (uuidBeCheckedBeforeCallback != null) {
                callbackCreators.put(uuidBeCheckedBeforeCallback, expressionCreatorWithCallback);
            }
        }

        return isAdded;
    }

    /**
     * Checks if any of the given uuids have been added to the constrainedUuids list. If any of
     * the uuids are in the list a that means that the underlying expresion has be constrained.
     * @param value1
     * @param value2
     */
    public boolean isConstrained(Value value1, Value value2) {
        // Values with null UUIDs are never looked up.
        return (value1.getUuid() != null && constrainedUuids.contains(value1.getUuid())) ||
                (value2 != null && value2.getUuid() != null && constrainedUuids.contains(value2.getUuid()));
    }

    /**
     * Checks with the expression as an extra assumption without adding it. Any status but
     * SATISFIABLE counts as unsatisfiable, including UNKNOWN after the timeout.
     */
    public boolean isUnsatisfiable(BoolExpr expression) {
        Status status = solver.check(expression);
        return status != Status.SATISFIABLE;
    }

    public void setUnsatCheckDisabled(boolean unsatCheckDisabled) {
        this.unsatCheckDisabled = unsatCheckDisabled;
    }

    /**
     * A false state adds the negation of the expression instead.
     */
    public void addConstraint(Value leftValue, Value rightValue, BoolExpr expression, boolean state) {
        BoolExpr finalExpression = state ? expression : context.mkNot(expression);

        // Check for satisfiability on "already" constrained values. Only constraints
        // that make the solver unsatisfiable after being added will throw an exception.
        if (!unsatCheckDisabled && isConstrained(leftValue, rightValue) && isUnsatisfiable(finalExpression)) {
            throw new ConstraintNotSolvedException("Constraint would make the solver UNSATISFIABLE!");
        }

        // Only the left value triggers a boolean callback, and it runs before the constraint
        // itself is asserted. A constraint rejected by the pre-check above leaves both UUIDs
        // unmarked and asserts nothing.
        if (leftValue.getUuid() != null) {
            constrainedUuids.add(leftValue.getUuid());
            runBooleanCallback(leftValue, state);
        }

        if (rightValue != null && rightValue.getUuid() != null) {
            constrainedUuids.add(rightValue.getUuid());
        }

        // The assertion is permanent at the current scope.
        addAssertion(finalExpression);
    }

    public void markConstrained(String uuid) {
        if (uuid != null) {
            constrainedUuids.add(uuid);
        }
    }

    /**
     * Only the expression cache is cleared: assertions stay in the solver, and solve writes back
     * nothing for values cached before.
     */
    public void clearExpressions() {
        expressionsByUuid.clear();
    }

    /**
     * The creator stays registered, so each constraint on the same boolean calls it again.
     */
    private void runBooleanCallback(Value value, boolean state) {
        ExpressionCreatorWithCallbackWhenBooleanConstraintDefined expressionCreator = callbackCreators.get(
                value.getUuid());
        if (expressionCreator != null) {
            expressionCreator.callBack(classLoader, state);
        }
    }

    /**
     * Adds straight to the solver at the current push level.
     */
    public void addAssertion(BoolExpr condition) {
        solver.add(condition);
    }

    /**
     * Runs a plain check apart from solve's more-check logic; any status but SATISFIABLE, timeouts
     * included, gives null.
     */
    public Model getModel() {
        log.debug("Solver format: \n {}", solver);
        if (Status.SATISFIABLE == solver.check()) {
            Model currentModel = solver.getModel();
            log.debug("Model: \n {}", currentModel);
            return currentModel;
        } else {
            log.debug("solver.check() failed\n");
            return null;
        }
    }

    public ModelResult solve() {
        // Without a context there is nothing to solve: no result and no model.
        if (isContextMissing()) {
            return ModelResult.create(null, null);
        }

        // Solving still proceeds; only the reported success flag is affected.
        if (expressionErrorOccurred) {
            expressionLog.info("{} : Solver could not create some expression creator.",
                    LogIdentifier.Z3_EXPRESSION_ERROR);
        }

        // Captured before any second or third check is pushed, so the reported string holds only
        // the base assertions.
        String solverString = getSolverString();

        // With nothing cached there is nothing to write back, so no check runs. The success flag
        // is just the negated error flag, and no model is returned.
        if (expressionsByUuid.isEmpty() && collectionsByUuid.isEmpty()) {
            SolverResult solverResult = new SolverResult(!expressionErrorOccurred, solverString, false);
            return ModelResult.create(solverResult, null);
        }

        log.debug("Solver format first check : \n{}", solver);

        // The first check; UNKNOWN, for example after the 500 ms timeout, is treated like UNSAT.
        if (Status.SATISFIABLE != solver.check()) {
            logUnsatisfiable(solver);
            return ModelResult.create(new SolverResult(false, null, false), null);
        }

        // The model that each later satisfying check replaces.
        Model model = solver.getModel();
        String modelLogFormat = "Model: \n{}";
        log.debug(modelLogFormat, model);

        // Creators are replayed so each can tighten or relax the constraints around the current
        // model.
        if (!moreCheckCreators.isEmpty()) {
            // runs the creators' second and third checks on top of the first model
            int pushes = 0;
            boolean isSatisfiable = true;
            // If any creator is instance of ReflectionCallCreator the reverse pass is skipped

            boolean containsReflectCreator = moreCheckCreators.stream().anyMatch(ReflectionCallCreator.class::isInstance);
            // Reverse order is tried first unless some creator is a ReflectionCallCreator.
            if (containsReflectCreator == false) {
                // Iterate in reverse so that the first value in the list is the last added with creator
                // push() uses stack model so this is needed because we go in reverse order
                ListIterator<MoreCheckExpressionCreator> iter = moreCheckCreators.listIterator(moreCheckCreators.size());
                while (iter.hasPrevious()) {
                    MoreCheckExpressionCreator expressionCreator = iter.previous();
                    // push() uses a stack
                    // this allows the creators do a second check, and if their second check is satisfiable then moves
                    // onto the next creator. However, if their second check is unsatisfiable then the constraints are popped back
                    // and a third check is ran with the original model
                    solver.push();
                    // Counts scopes left open: a satisfying second check stays pushed, so later
                    // creators see its constraints.
                    pushes++;
                    expressionCreator.addConstraintsForSecondCheck(classLoader, this, model);

                    log.debug("Solver format second check: \n{}", solver);

                    // A satisfying second check replaces the model, which the next creator then
                    // receives.
                    if (Status.SATISFIABLE == solver.check()) {
                        model = solver.getModel();
                        log.debug(modelLogFormat, model);
                    } else {
                        log.debug("Solver check was not SATISFIABLE.");
                        log.debug("Removing last constraints added and trying third time");
                        // After the pop, third-check constraints go into whatever scope is now
                        // current, without a push of their own.
                        solver.pop();
                        pushes--;
                        // The third check starts from the last satisfying model, not from the
                        // failed second check.
                        expressionCreator.addConstraintsForThirdCheck(classLoader, this, model);

                        log.debug("Solver format third check: \n{}", solver);

                        // if the third check fails too, mark the reverse pass as failed and go on
                        if (Status.SATISFIABLE == solver.check()) {
                            model = solver.getModel();
                            log.debug(modelLogFormat, model);
                        } else {
                            // Later creators are still tried after a failure; the flag only
                            // decides whether the forward pass runs.
                            isSatisfiable = false;
                        }
                    }
                }
            } else {
                // With a reflective creator present, only the forward pass runs.
                isSatisfiable = false;
            }

            // If the reverse pass failed or was skipped, undo its pushes and retry in forward order
            if (!isSatisfiable) {
                // A lone creator that failed in reverse order gives up at once with the last
                // satisfying model, instead of retrying forward.
                if (moreCheckCreators.size() == 1 && !containsReflectCreator) {
                    logUnsatisfiable(solver);
                    return ModelResult.create(new SolverResult(false, null, true), model);
                }

                // Pops every scope the reverse pass left open; constraints added outside those
                // scopes stay.
                while (pushes-- > 0) {
                    solver.pop();
                }

                // Forward pass starting from the first creator in the list
                ListIterator<MoreCheckExpressionCreator> iter = moreCheckCreators.listIterator(0);
                while (iter.hasNext()) {
                    MoreCheckExpressionCreator expressionCreator = iter.next();
                    // Forward pushes are not counted, and those scopes that succeed stay on the
                    // solver after solve returns.
                    solver.push();
                    expressionCreator.addConstraintsForSecondCheck(classLoader, this, model);
                    log.debug("Solver format second check, forward order: \n{}", solver);
                    if (Status.SATISFIABLE == solver.check()) {
                        model = solver.getModel();
                        log.debug(modelLogFormat, model);
                    } else {
                        log.debug("Solver check was not SATISFIABLE for 2nd check forward order.");
                        log.debug("Removing last constraints added and trying third time for forward order");
                        solver.pop();
                        expressionCreator.addConstraintsForThirdCheck(classLoader, this, model);
                        log.debug("Solver format third check, forward order: \n{}", solver);
                        // after pop the solver must return isSatisfiable
                        // otherwise we want report the second check is unsatisfiable
                        if (Status.SATISFIABLE != solver.check()) {
                            logUnsatisfiable(solver);
                            return ModelResult.create(new SolverResult(false, null, true), model);
                        }
                        // Unlike the reverse pass, a failed third check here ends solving at once.
                        model = solver.getModel();
                        log.debug(modelLogFormat, model);
                    }
                }
            }
        }

        // Collects one log line per evaluated value.
        final List<String> evaluations = new ArrayList<>();
        final Model finalModel = model;
        expressionsByUuid.values().forEach(value -> {
            Value literalExpr = value.getValue();
            Expr<? extends Sort> currentExpr = value.getKey();
            // Model completion gives symbols the model left free a default value instead of the
            // symbol itself.
            Expr<? extends Sort> expr = finalModel.evaluate(currentExpr, true);
            // Conversion uses the value's declared type, so enums come back as constant names and
            // floats as float.
            Object evaluated = evaluateTyped(finalModel, expr, true, literalExpr);
            evaluations.add("value '" + literalExpr.getUuid() + "' - expression '" + currentExpr.toString() + "' - evaluated = " + evaluated);
            // The result is stored as suggested content, replacing earlier suggestions.
            literalExpr.setSuggestedContent(RegularContent.create(evaluated));
            literalExpr.valueUpdated();
        });

        // Collections are evaluated after all scalar values.
        collectionsByUuid.values().forEach(collection -> evaluateCollection(finalModel, evaluations, collection));

        if (!evaluations.isEmpty()) {
            log.debug("Values evaluation: \n{}", StringUtils.join(evaluations, "\n"));
        }

        // The third SolverResult flag records whether more-check creators took part.
        boolean hasMoreChecks = !moreCheckCreators.isEmpty();
        return ModelResult.create(new SolverResult(!expressionErrorOccurred, solverString, hasMoreChecks), model);
    }

    private void logUnsatisfiable(Solver solver) {
        expressionLog.debug(SOLVER_NOT_SAT_MESSAGE, solver);
    }

    /**
     * Evaluates a collection expression set to the values.
     */
    @SuppressWarnings("data-flow-anomaly-analysis")
    public void evaluateCollection(Model model, List<String> evaluations, ArraySymbol arraySymbol) {
        // A null symbol is ignored.
        if (arraySymbol == null) {
            return;
        }
        Value collection = arraySymbol.getValue3();
        // A symbol with a suggested copy whose collection already has suggested content is left
        // alone.
        if (arraySymbol.getSuggestedCopy() != null && collection.getSuggestedContent() != null) {
            return;
        }

        TypeUtil typeUtil = new TypeUtil(classLoader);
        // A closed symbol is read through its initial sequence instead of the current one.
        Expr<SeqSort<?>> seq = arraySymbol.isClosed() ? arraySymbol.getInitialSeq() : arraySymbol.getSeq();
        Expr<IntSort> seqLength = context.mkLength(seq);
        Expr<? extends Sort> lengthEvaluated = model.evaluate(seqLength, true);
        // The length is cast to Integer, so it must fit in an int.
        Integer length = (Integer) evaluateExpr(model, lengthEvaluated);
        evaluations.add("Collection " + collection.getUuid() + " - lengthEvaluated = " + length);

        // A zero length gives empty content of the matching kind.
        if (length == 0) {
            collection.setSuggestedContent(emptyContent(collection.getIxnevioType()));
            collection.valueUpdated();
        } else {
            // Each position is read from the model as an index; non-zero indices are looked up,
            // and 0 or an unknown index leads to a freshly built element.
            List<Value> iter = IntStream.range(0, length).mapToObj(index -> {
                IntNum indexExpr = context.mkInt(index);
                Expr<IntSort> atExpr = context.mkNth(seq, indexExpr);
                Expr<? extends Sort> evaluatedExpr = model.evaluate(atExpr, true);
                Integer idx = (Integer) evaluateExpr(model, evaluatedExpr);

                Value obj = null;
                // Registered indices start at 1, so 0 means no known element.
                if (idx != 0) {
                    if (TypeUtil.isArray(collection.getValueType())) {
                        // For arrays the sequence holds element values, not pair indices: each
                        // recorded nth expression is evaluated and mapped to its element. For
                        // example, with slots evaluated as 5 and 9, a position holding 9 gets the
                        // second element.
                        Map<Integer, Value> temp = new LinkedHashMap<>();
                        arraySymbol.getExpressionValues().forEach((key, value) -> {
                            Expr<? extends Sort> expr = model.evaluate(key, true);
                            Object newKey = evaluateExpr(model, expr);
                            temp.put((Integer) newKey, value);
                        });

                        obj = temp.get(idx);
                        // A numeric, non-character element with no content takes its position as
                        // content, so position 2 of an int array gets 2.
                        if (obj != null && obj.getSuggestedContent() == null && obj.getContent() == null) {
                            String elementType = TypeUtil.arrayType(collection.getValueType());
                            RegularContent content = (TypeUtil.isNumber(elementType)
                                    && !TypeUtil.isChar(elementType))
                                    ? RegularContent.create(index) : null;
                            obj.setSuggestedContent(content);
                        }
                    } else {
                        // Only indices this symbol tracks are accepted, so pairs registered for
                        // other collections are not picked up.
                        obj = arraySymbol.isTracked(idx) ? valuesByIndex.get(idx): null;
                    }
                }

                // No registered element was found, so one is built from the collection's declared
                // types.
                if (obj == null) {
                    // Maps get a new entry whose key and value are symbolic.
                    if (typeUtil.isMap(collection.getValueType())) {
                        obj = createMapEntryValue(index, collection);
                    } else if (typeUtil.isCollection(collection.getValueType())) {
                        // Collections get a new element whose type comes from the generic type and
                        // whose UUID is the collection UUID plus Item and the position.
                        ImmutablePair<String, String> typeAndGeneric = ClassUtil.extractClassAndGeneric(
                                collection.getGenericValueType());
                        IxnevioType ixnevioType = IxnevioType.getIxnevioType(classLoader, typeAndGeneric.getLeft());
                        obj = Value.builder()
                                .ixnevioType(ixnevioType)
                                .valueType(typeAndGeneric.getLeft())
                                .genericValueType(typeAndGeneric.getRight())
                                .uuid(collection.getUuid() != null ? (collection.getUuid() +
                                        "Item" + index) : null)
                                .build();
                        // The new element is registered under the model's index with a NULL key
                        // and tracked, so a later position holding the same index reuses this
                        // element.
                        if (idx != 0) {
                            Value nullValue = Value.builder().ixnevioType(IxnevioType.NULL).build();
                            valuesByIndex.put(idx, Value.builder()
                                    .ixnevioType(IxnevioType.PAIR)
                                    .content(new PairContent(nullValue, obj))
                                .build());
                            arraySymbol.track(idx);
                        }

                    } else if (TypeUtil.isArray(collection.getValueType())) {
                        // Arrays get a new element of the component type, numeric non-character
                        // types taking the position as content.
                        String elementType = TypeUtil.arrayType(collection.getValueType());
                        IxnevioType ixnevioType = IxnevioType.getIxnevioType(classLoader, elementType);
                        RegularContent content = (TypeUtil.isNumber(elementType)
                                && !TypeUtil.isChar(elementType))
                                ? RegularContent.create(index) : null;

                        obj = Value.builder()
                                .ixnevioType(ixnevioType)
                                .valueType(elementType)
                                .content(content)
                                .uuid(collection.getUuid() != null ?
                                        (collection.getUuid() + "Item" + index) : null)
                                .build();
                    } else {
                        // Any other collection type gets a NULL element.
                        obj = Value.builder().ixnevioType(IxnevioType.NULL).build();
                    }
                } else if (typeUtil.isInputStream(collection.getValueType())) {
                    // For input streams the registered pair holds a method name as key and a
                    // value, which become one input-stream entry.
                    Value methodName = ((PairContent) obj.getContent()).getKey();
                    Value value = ((PairContent) obj.getContent()).getValue();
                    InputStreamContentValue content = InputStreamContentValue.builder()
                            .methodName(methodName.getContentValue().toString())
                            .value(value)
                            .build();
                    obj = Value.builder()
                            .ixnevioType(IxnevioType.INPUT_STREAM_VALUE)
                            .content(content)
                            .build();
                } else if (!typeUtil.isMap(collection.getValueType())
                        && !TypeUtil.isArray(collection.getValueType())) {
                    // Other non-map, non-array collections store the pair's value; a missing value
                    // becomes a NULL value. Map entries stay pairs.
                    obj = ((PairContent) obj.getContent()).getValue();
                    if (obj == null) {
                        obj = Value.builder().ixnevioType(IxnevioType.NULL).build();
                    }
                }

                // NULL elements of queue types are mapped to null and removed by the filter.
                if (typeUtil.isQueue(collection.getValueType())
                        && obj.getIxnevioType() == IxnevioType.NULL) {
                    return null;
                }

                return obj;
            }).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
            // The rebuilt elements replace the suggested content in the collection's own content
            // form.
            collection.setSuggestedContent(toCollectionContent(collection.getIxnevioType(),
                    collection.getValueType(), iter));
            collection.valueUpdated();
        }
    }

    /**
     * Builds a symbolic entry for position index of a map with no registered element.
     */
    private Value createMapEntryValue(int index, Value collection) {
        Value obj;
        String genericType = collection.getGenericValueType();
        String uid = collection.getUuid();
        ImmutablePair<String, String> types = ClassUtil.extractMapKeyValuePairFromGenericValue(
                genericType);
        // When no key and value types can be read from the generic type, the map is retyped as
        // Object to Object and the entry gets UNKNOWN parts whose UUIDs carry no position.
        if (types == null) {
            collection.setGenericValueType("java.lang.Object, java.lang.Object");
            Value key = Value.builder()
                    .ixnevioType(IxnevioType.UNKNOWN)
                    .valueType("java.lang.Object")
                    .uuid(uid + "Key")
                    .build();
            Value value = Value.builder()
                    .ixnevioType(IxnevioType.UNKNOWN)
                    .valueType("java.lang.Object")
                    .uuid(uid + "Value")
                    .build();
            obj = Value.builder()
                    .ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(key, value))
                    .build();
        } else {
            ImmutablePair<String, String> keyPair = ClassUtil.extractClassAndGeneric(
                    types.getLeft());
            ImmutablePair<String, String> valuePair = ClassUtil.extractClassAndGeneric(
                    types.getRight());
            IxnevioType keyIxnevioType = IxnevioType.getIxnevioType(classLoader, keyPair.getLeft());
            IxnevioType valueIxnevioType = IxnevioType.getIxnevioType(classLoader,
                    valuePair.getLeft());
            // Key and value UUIDs carry the position: for map UUID m and index 2 they are mKey2
            // and mValue2; with no map UUID they stay null.
            Value key = Value.builder().ixnevioType(keyIxnevioType)
                    .valueType(keyPair.getLeft())
                    .genericValueType(keyPair.getRight())
                    .uuid(uid != null ? (uid + "Key" + index) : null)
                    .build();
            Value value = Value.builder().ixnevioType(valueIxnevioType)
                    .valueType(valuePair.getLeft())
                    .genericValueType(valuePair.getRight())
                    .uuid(uid != null ? (uid + "Value" + index) : null)
                    .build();

            obj = Value.builder().ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(key, value))
                    .build();
        }
        return obj;
    }

    /**
     * INPUT_STREAM and ARRAY have their own content types, and every other kind becomes a
     * CollectionContent.
     */
    private Content toCollectionContent(IxnevioType ixnevioType, String valueType,
            List<Value> iter) {
        Content content;
        switch (ixnevioType) {
            case INPUT_STREAM:
                content = new InputStreamContent(valueType, iter, null);
                break;
            case ARRAY:
                // Arrays are stored as position to element, so [a, b] becomes {0: a, 1: b}.
                content = new ArrayContent(
                        IntStream.range(0, iter.size()).boxed()
                                .collect(Collectors.toMap(x -> x, iter::get))
                );
                break;
            default:
                // The concrete class is the default implementation for the declared type.
                content = new CollectionContent(
                        TypeUtil.getDefaultImplementation(valueType),
                        List.of(),
                        iter
                );
                break;
        }
        return content;
    }

    /**
     * The empty counterpart of toCollectionContent.
     */
    private Content emptyContent(IxnevioType ixnevioType) {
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
                break;
        }
        return content;
    }

    @Override
    public void close() {
        // Only an instance that created a context decrements the count that resetMemory checks.
        if (this.context != null) {
            this.context.close();
            synchronized (CONTEXT_COUNT_LOCK) {
                contextCount--;
            }
        }
    }

    /**
     * Resets the solver, all the created expressions are lost
     */
    public void reset() {
        // Clears the assertions and all per-run state, but keeps the context, the comparison
        // constants and the unsatCheckDisabled setting.
        solver.reset();
        expressionsByUuid.clear();
        collectionsByUuid.clear();
        valuesByIndex.clear();
        // Pair numbering restarts, so the next registered pair gets 1 again.
        nextIndex = 0;
        expressionErrorOccurred = false;
        constrainedUuids.clear();
        this.moreCheckCreators.clear();
        this.callbackCreators.clear();
    }

    private Map<String, String> createSolverParams() {
        Map<String, String> configs = new HashMap<>();
        // The timeout is in milliseconds; a check that runs out returns UNKNOWN, which this class
        // treats like unsatisfiable.
        configs.put("timeout", "500");
        return configs;
    }

    /**
     * Converts with the value's type but without solve's decimal rounding.
     */
    public Object evaluateWithValue(Model model, Expr<? extends Sort> expr, Value type) {
        return evaluateTyped(model, expr, false, type);
    }

    /**
     * Without a type, rationals come back as double and enum indices stay integers.
     */
    public Object evaluateExpr(Model model, Expr<? extends Sort> expr) {
        return evaluateTyped(model, expr, false, (Value) null);
    }

    /**
     * Only ENUM values have their integer result turned into a constant name.
     */
    private Object evaluateTyped(Model model, Expr<? extends Sort> expr, boolean isSolving, Value literalExpr) {
        Object result = evaluateToObject(model, expr, isSolving, literalExpr != null ? literalExpr.getValueType() : null);

        if (literalExpr != null && literalExpr.getIxnevioType() == IxnevioType.ENUM && result instanceof Integer) {
            // convert to enum constant name
            result = this.enumHelper.decodeEnum(literalExpr.getValueType(), (Integer) result);
        }

        return result;
    }

    /**
     * Turns an evaluated expression into a Java value by reading the native AST, using the
     * declared type to choose between float and double.
     */
    private Object evaluateToObject(Model model, Expr<? extends Sort> expr, boolean isSolving, String type) {
        long ctx = context.nCtx();
        long ast = context.unwrapAST(expr);
        // Constants listed in constantByDeclKind are resolved first, whatever their sort.
        Object result = constantByDeclKind.get(Native.getDeclKind(ctx, Native.getAppDecl(ctx, ast)));
        if (result != null) {
            return result;
        }

        // Rationals are evaluated again with model completion before conversion.
        if (expr instanceof RatNum) {
            RatNum rativeNum = (RatNum) model.evaluate(expr, true);
            Number number;
            // Float-typed values are divided in float precision; all others in double.
            if (TypeUtil.isFloat(type)) {
                number = toFloat(rativeNum);
            } else {
                number = toDouble(rativeNum, isSolving);
            }
            return number;
        }

        // Integers are returned as Integer when they fit in 32 bits, else as Long when they fit in
        // 64 bits, else as text through the final return.
        if (expr.isIntNum()) {
            if (Native.getNumeralInt(ctx, ast, new Native.IntPtr())) {
                return ((IntNum) expr).getInt();
            }

            // For example, 2^40 fails the 32-bit read and comes back as a Long.
            if (Native.getNumeralInt64(ctx, ast, new Native.LongPtr())) {
                return ((IntNum) expr).getInt64();
            }
        } else if (expr.isString()) {
            return unescapeString(expr.getString());
        } else if (characterHelper.isCharSort(expr)) {
            return characterHelper.toChar(expr);
        }

        // Anything else, such as terms the model did not reduce, is returned as its text.
        return expr.toString();
    }

    /**
     * Only the escape forms of newline, carriage return and tab are turned back into characters;
     * any other escape stays as written.
     */
    private String unescapeString(String toUnescape) {
        if (StringUtils.isEmpty(toUnescape)) {
            return toUnescape;
        }

        return toUnescape.replace("\\u{a}", "\n")
                .replace("\\u{d}", "\r")
                .replace("\\u{9}", "\t");
    }

    /**
     * Divides numerator by denominator in float precision, so 1/3 gives about 0.33333334.
     */
    private float toFloat(RatNum rativeNum) {
        float numerator = rativeNum.getNumerator().getBigInteger().floatValue();
        float denominator = rativeNum.getDenominator().getBigInteger().floatValue();
        return numerator / denominator;
    }

    /**
     * Divides numerator by denominator in double precision.
     */
    private double toDouble(RatNum rativeNum, boolean isSolving) {
        double numerator = rativeNum.getNumerator().getBigInteger().doubleValue();
        double denominator = rativeNum.getDenominator().getBigInteger().doubleValue();
        double realNumber = numerator / denominator;

        // During solve the quotient is passed through NumericUtil.roundToScale at scale 12; the
        // public evaluate methods get the raw quotient.
        return isSolving ? NumericUtil.roundToScale(realNumber, 12) : realNumber;
    }

    public void assertRealApprox(double computedValue, RealExpr expr) {
        this.addAssertion(buildRealApprox(computedValue, expr));
    }

    /**
     * Builds a constraint pinning the real to a computed double.
     */
    public BoolExpr buildRealApprox(double computedValue, RealExpr expr) {
        // A whole number, such as 3.0, is pinned exactly; infinity and NaN give NaN here, so they
        // skip this branch.
        if (computedValue % 1 == 0) {
            Expr<RealSort> realSort = context.mkReal(String.valueOf(computedValue));
            return context.mkEq(expr, realSort);
        }

        // Infinity is clamped to plus or minus Double.MAX_VALUE, since reals have no infinity.
        if (Double.isInfinite(computedValue)) {
            log.debug("valueReturned is infinity");
            computedValue = (Double.compare(computedValue, Double.POSITIVE_INFINITY) == 0) ?
                    Double.MAX_VALUE : -1 * Double.MAX_VALUE;
        }

        // Fractional values are only bounded: 2.5 gives the open interval 2.49999 to 2.50001.
        RatNum firstValue = context.mkReal(String.valueOf(computedValue));
        ArithExpr floor = context.mkSub(firstValue, context.mkReal("0.00001"));
        ArithExpr ceil = context.mkAdd(firstValue, context.mkReal("0.00001"));
        return context.mkAnd(context.mkGt(expr, floor),
                context.mkLt(expr, ceil));
    }

    /**
     * Register the pair value so it will track the position of the key-value pair used for maps.
     *
     * @param value - the value to use for the pair
     * @param collection - the symbol to track the index for
     * @return an int mapped to the pair value given
     */
    public Integer registerPairIndex(Value value, ArraySymbol collection) {
        return findOrAddPairIndex(value, collection, false);
    }

    /**
     * Looks through the list and finds the index of the key-value pair mapped. The collection
     * should have been populated with data prior to calling this. Otherwise, it would still
     * return a new index.
     *
     * @param value - the value to use for the pair
     * @param collection - the symbol to track the index for
     * @return an int mapped to the pair value given
     */
    public Integer findPairIndexLoose(Value value, ArraySymbol collection) {
        return findOrAddPairIndex(value, collection, true);
    }

    /**
     * Searches the pairs values mapping by indexed values to see if the there is a pair already
     * mapped. If there is the mapped index will be retrieved. Otherwise, the nextIndex index will
     * increment and use the next value. This value will be pushed into the map with the given
     * collection to help keep track of the indexing position.
     *
     * @param value - the value to use for the pair
     * @param collection - the symbol to track the index for
     * @param loose - used to only compare the value side of the pair
     * @return an int mapped to the pair value given
     */
    @SuppressWarnings("data-flow-anomaly-analysis")
    private Integer findOrAddPairIndex(Value value, ArraySymbol collection, boolean loose) {
        // Scans pairs oldest first and stops at the first match. Strict mode needs equal keys plus
        // equal value content, or equal key and value UUIDs. Loose mode needs equal value content
        // or an equal value UUID, so a loose lookup of (k2, x) matches an existing (k1, x).
        boolean foundPair = false;
        Map.Entry<Integer, Value> matchedEntry = null;
        // The value must carry PairContent or no content.
        PairContent toCmpContent = (PairContent) value.getContent();
        for (Map.Entry<Integer, Value> entry : valuesByIndex.entrySet()) {
            // Check to see if this is actually the same value object
            if (value.equals(entry.getValue())) {
                matchedEntry = entry;
                foundPair = true;
            }

            PairContent entryContent = (PairContent) entry.getValue().getContent();
            // Without pair content on both sides only that equality test can match.
            if (toCmpContent == null || entryContent == null) {
                // only pair contents can be compared further
                continue;
            }

            if (loose && !foundPair) {
                // For loose searching compare the contentValue of the pair's value,
                // then its uuid, if it exists.
                if (toCmpContent.getValue().getContentValue() != null
                        && toCmpContent.getValue().getContentValue().equals(entryContent.getValue().getContentValue())) {
                    matchedEntry = entry;
                    foundPair = true;
                }

                if (!foundPair
                        && toCmpContent.getValue().getUuid() != null
                        && toCmpContent.getValue().getUuid().equals(entryContent.getValue().getUuid())) {
                    matchedEntry = entry;
                    foundPair = true;
                }
            } else if (!foundPair && entryContent.getKey() != null) {
                // Compare with the actual values. Which means we would have to compare with the second
                // key or value of a the map entry. There also may be the case that the uuid is missing
                // from the key or value entries. So, we should check for any value
                // contained in contentValue object.
                if (toCmpContent.getKey().equals(entryContent.getKey())
                        && toCmpContent.getValue() != null
                        && toCmpContent.getValue().getContentValue() != null
                        && toCmpContent.getValue().getContentValue().equals(entryContent.getValue().getContentValue())) {
                    matchedEntry = entry;
                    foundPair = true;
                }

                if (toCmpContent.getKey().getUuid() != null
                        && toCmpContent.getKey().getUuid().equals(entryContent.getKey().getUuid())
                        && toCmpContent.getValue().getUuid() != null
                        && toCmpContent.getValue().getUuid().equals(entryContent.getValue().getUuid())) {
                    matchedEntry = entry;
                    foundPair = true;
                }
            }

            if (foundPair) {
                break;
            }
        }

        Integer idx;
        // A new pair gets the pre-incremented counter, so with nextIndex at 3 it gets 4.
        if (matchedEntry != null) {
            // get the index used to match the value
            idx = matchedEntry.getKey();
        } else {
            // increment and use the next index
            idx = ++this.nextIndex;
            // associated index with the pair value
            valuesByIndex.put(idx, value);
        }

        // put the idx in iter
        collection.putEntry(idx, value);

        // Found or new, the index has been recorded in the collection via putEntry.
        return idx;
    }

    /**
     * Unsupported methods to handle reports to see what methods need to be supported.
     */
    public void reportUnsupported(String className, String methodName, List<Parameter2> args,
            Value returnedValue, String comment) {
        // Any unsupported call sets the error flag, whatever its class.
        markExpressionError();

        // Only classes under java. are passed to the reporter.
        if (className.startsWith("java.")) {
            ExpressionCreatorReporter.reportMissingExpression(
                    className, methodName, args, returnedValue, comment);
        }
    }

    private void markExpressionError() {
        this.expressionErrorOccurred = true;
    }

    /**
     * Asserts a fresh boolean named by the UUID plus Bool together with its negation, so every
     * later check fails until reset.
     */
    public void addContradiction(Value resultValue) {
        BoolExpr boolScop = context.mkBoolConst(resultValue.getUuid() + "Bool");
        this.addAssertion(boolScop);
        this.addAssertion(context.mkNot(boolScop));
    }

    /**
     * Records the failure with the reporter and sets the error flag that solve reports.
     */
    public void reportFailure(ExpressionCreatorFailureReasons failureReason, Object... failureParams) {
        ExpressionCreatorReporter.addTodoComment(
                failureReason, failureParams);
        markExpressionError();
    }

    /**
     * Null when native context creation failed.
     */
    public Context getContext() {
        return this.context;
    }

    public CharExprFactory getCharacterHelper() {
        return this.characterHelper;
    }

    public EnumEncoder getEnumHelper() {
        return this.enumHelper;
    }
}
