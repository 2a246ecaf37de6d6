/*
 * Parses the Java source file of one named class and turns it into line-keyed lookup tables: its
 * source lines, its method declarations, the calls it makes to its own methods, and the atomic
 * conditions of its branches, returns, catch clauses and switch cases. The constructor runs the
 * whole pipeline at once. getAllBranches walks each method body once and collects nodes by kind,
 * the process* methods convert them, and extractConditions splits boolean conditions into atoms.
 * Results are merged into shared maps through CollectionsUtil.mergeMaps. Once load finishes, the
 * parser objects are dropped, so every public lookup reads only those maps.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.common.expression.ForEachExpr;
import ai.ixnevio.core.common.expression.SwitchCaseExpr;
import ai.ixnevio.core.common.expression.TryCatchExpr;
import ai.ixnevio.core.common.util.CollectionsUtil;

import com.github.javaparser.Range;
import com.github.javaparser.TokenRange;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.SwitchExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithMembers;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.resolution.MethodUsage;
import com.github.javaparser.resolution.types.ResolvedArrayType;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.resolution.types.ResolvedTypeVariable;
import com.github.javaparser.resolution.types.ResolvedVoidType;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.MDC;

/**
 * Holds one indexed class. All public lookups except clear are synchronized on the instance, and
 * they only read maps that are filled during construction.
 */
@Slf4j
@EqualsAndHashCode
public class ParsedSourceCode {

    /**
     * Prefix of the text given to placeholder branch expressions, so callers can recognise an
     * uninterpreted line by comparing against this constant.
     */
    public static final String STR_START_OF_UNINTERPRETED_EXPRESSION_LINE = "branch expression (line ";
    /**
     * Symbol solver used to resolve method calls and parameter types while indexing; it is set to
     * null at the end of load.
     */
    private JavaParserFacade javaParserFacade;
    @Getter
    private final String className;

    /**
     * Parsed tree of the file, only valid between the constructor and the end of load.
     */
    private CompilationUnit compilationUnit;
    /**
     * Token range of the whole file; extractLines rebuilds the source lines from its text.
     */
    private TokenRange tokenRange;
    private List<String> lines;
    @Getter
    private Map<SourceCodeMethodExpressionWithRange, String> methodDeclarationsBySignature;
    /**
     * Calls to this class's own methods, keyed by the line where the call expression begins.
     */
    private Map<Integer, List<SourceCodeMethodExpressionWithRange>> methodCallByLine;
    /**
     * Branch atoms keyed by the line of the statement or expression that owns them;
     * getBranchExpressionByLine picks one by index from these lists.
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> branchExpressionsByLine;
    /**
     * The same atoms keyed by the line where each atom ends, used as a fallback for conditions
     * that span several lines.
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> branchExpressionsByLineEnd;
    /**
     * Atoms of return expressions, keyed by the line where the returned expression begins.
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> returnExpressionsByLine;
    /**
     * Scope text of scoped forEach and stream calls, keyed by the scope's first line.
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> forEachExpressionsByLine;

    /**
     * Parses classFilePath and indexes it straight away, so each instance is fully built when the
     * constructor returns. The file must have a token range, because extractLines reads tokenRange
     * directly.
     */
    public ParsedSourceCode(String className, String classFilePath) {
        this.className = className;
        var factory = new CompilationUnitFactory();
        javaParserFacade = JavaParserFacade.get(new ClasspathTypeSolver());
        compilationUnit = factory.create(classFilePath);
        var tokenRangeOptional = compilationUnit.getTokenRange();
        tokenRangeOptional.ifPresent(javaTokens -> this.tokenRange = javaTokens);
        this.load();
    }

    /**
     * The maps are created before extractLines and processAllStatementsInClass run, because the
     * processors merge into them. The parser fields are cleared last, so any indexing has to
     * happen inside this method.
     */
    private void load() {
        branchExpressionsByLine = new HashMap<>();
        branchExpressionsByLineEnd = new HashMap<>();
        returnExpressionsByLine = new HashMap<>();
        forEachExpressionsByLine = new HashMap<>();
        methodDeclarationsBySignature = new HashMap<>();
        methodCallByLine = new HashMap<>();
        this.lines = extractLines();
        this.processAllStatementsInClass();

        // Clean Java-Parser elements
        compilationUnit = null;
        tokenRange = null;
        javaParserFacade = null;
    }

    /**
     * Line numbers are 1-based: 1 reads index 0 and lines.size() reads the last line. Zero,
     * negative or too-large numbers return null instead of throwing.
     */
    public synchronized String getLine(int lineNumber) {
        String line;
        if (lineNumber > 0 && lineNumber <= lines.size()) {
            line = lines.get(lineNumber - 1);
        } else {
            log.debug("It was asked a line that does not exists {}", lineNumber);
            line = null;
        }
        return line;
    }

    private List<String> extractLines() {
        List<String> extractedLines = new ArrayList<>();
        StringTokenizer codeLines = new StringTokenizer(tokenRange.toString(), "\n", true);
        boolean addNewLine = true;
        while (codeLines.hasMoreTokens()) {
            String currentLine = codeLines.nextToken();
            if (currentLine.equals("\n")) {
                if (addNewLine){
                    extractedLines.add("");//empty line
                } else {
                    addNewLine = true;
                }
            } else {
                extractedLines.add(currentLine.trim());
                addNewLine = false;
            }
        }
        return extractedLines;
    }

    /**
     * Branch expression by line. Falls back to the return expression and then to the expression ending on that line;
     * if none is found, a placeholder expression for the whole line is returned.
     *
     * @param lineNumber the line number
     * @param index      the index
     * @return the branch expression by line
     */
    public synchronized SourceCodeBranchExpressionWithRange getBranchExpressionByLine(int lineNumber, int index) {
        // The lookup falls through in a fixed order: the index-th atom on the line, then the first
        // return atom, then the first atom ending on the line. Only when all three miss is a
        // placeholder built.
        if (this.branchExpressionsByLine.containsKey(lineNumber) && this.branchExpressionsByLine.get(lineNumber).size() > index) {
            return this.branchExpressionsByLine.get(lineNumber).get(index);
        } else {
            var returnExpressionByLine = this.getReturnExpressionByLine(lineNumber);
            if (returnExpressionByLine != null) {
                return returnExpressionByLine;
            } else {
                var branchExpressionWithLineEnd = this.getBranchExpressionByLineEnd(lineNumber);
                if (branchExpressionWithLineEnd != null) {
                    return branchExpressionWithLineEnd;
                } else {
                    // The MDC flag only raises the log level from warn to error; the placeholder
                    // returned is the same in both cases.
                    if (MDC.get("generate_test_code_to_all") != null && MDC.get("generate_test_code_to_all").equals("true")) {
                        log.error("Found a branch expression that we could not interpret in the clazz {} - line {} - index {}.", className, lineNumber, index);
                    } else {
                        log.warn("Found a branch expression that we could not interpret in the clazz {} - line {} - index {}.", className, lineNumber, index);
                    }
                    // The placeholder covers columns 1 to 200 of the line and carries no parser
                    // node.
                    return new SourceCodeBranchExpressionWithRange(
                            getUninterpretedBranchExpressionMessage(lineNumber),
                            RangeFactory.create(Range.range(lineNumber, 1, lineNumber, 200)),
                            null);
                }
            }
        }
    }

    public static String getUninterpretedBranchExpressionMessage(int lineNumber) {
        return STR_START_OF_UNINTERPRETED_EXPRESSION_LINE + lineNumber + ")";
    }

    /**
     * Return expression by line.
     *
     * @param lineNumber Line number to read
     * @return first entry on the list marked as return expression
     */
    public synchronized SourceCodeBranchExpressionWithRange getReturnExpressionByLine(int lineNumber) {
        // Only the first atom is returned, so for "return a && b" the caller gets whichever atom
        // comes first in the merged list.
        if (this.returnExpressionsByLine.containsKey(lineNumber)) {
            return this.returnExpressionsByLine.get(lineNumber).get(0);
        }
        return null;
    }

    /**
     * Branch expression ending on the given line.
     *
     * @param lineNumber the line number
     * @return the first branch expression ending on that line, or null if there is none
     */
    public synchronized SourceCodeBranchExpressionWithRange getBranchExpressionByLineEnd(int lineNumber) {
        if (this.branchExpressionsByLineEnd.containsKey(lineNumber)) {
            return this.branchExpressionsByLineEnd.get(lineNumber).get(0);
        }
        return null;
    }

    /**
     * Gets method call expression by signature.
     *
     * @param lineNumber     the line number to search for
     * @param methodName     the method name to search
     * @param parameterTypes the parameter types to search
     * @return the first entry found for that line where the method name and their parameters are matching with what was passed for
     * search
     */
    public synchronized MethodExpressionRange getMethodCallExpressionBySignature(int lineNumber, String methodName, List<String> parameterTypes) {
        MethodExpressionRange methodCallExpressionRange = null;
        // A line with no indexed calls returns null, as does a line where no call matches through
        // isSameMethod.
        if (methodCallByLine.containsKey(lineNumber)) {
            var methodsCalledByLine = methodCallByLine.get(lineNumber);
            var methodCall = methodsCalledByLine.stream()
                    .filter(call -> call.getMethod().isSameMethod(methodName, parameterTypes))
                    .findFirst()
                    .orElse(null);
            if (methodCall != null) {
                methodCallExpressionRange = methodCall.getRange();
            }
        }
        return methodCallExpressionRange;
    }

    /**
     * Gets method declaration expression by signature. If only one declaration has the given name and parameter count,
     * that one is used.
     *
     * @param methodName     the method name to search
     * @param parameterTypes the parameter types to search
     * @return the range of the matching method declaration, or null if none is found
     */
    public synchronized MethodExpressionRange getMethodDeclarationExpressionBySignature(String methodName, List<String> parameterTypes) {
        MethodExpressionRange methodCallExpressionRange = null;
        // The declarations are copied into a list from a HashMap key set, so when several match
        // exactly, which one is first follows hash iteration order.
        List<SourceCodeMethodExpressionWithRange> declarations = new ArrayList<>(methodDeclarationsBySignature.keySet());
        var methodDeclarationList = declarations.stream()
                .filter(call -> methodName.equals(call.getMethod().getName()) && parameterTypes.size() == call.getMethod().getParameters().size())
                .toList();
        // A unique match on name and parameter count is accepted without comparing the types,
        // which still finds a declaration when a type resolved differently for the call and for
        // the declaration. With zero or several candidates, an exact isSameMethod match is
        // required instead.
        if (methodDeclarationList.size() == 1) {
            methodCallExpressionRange = methodDeclarationList.get(0).getRange();
        } else {
            var methodCall = declarations
                    .stream().filter(call -> call.getMethod().isSameMethod(methodName, parameterTypes))
                    .findFirst()
                    .orElse(null);
            if (methodCall != null) {
                methodCallExpressionRange = methodCall.getRange();
            }
        }
        return methodCallExpressionRange;
    }

    /**
     * Tries to resolve a method just by the signature information and returns its declaration as written in the source code
     */
    public synchronized String getSourceCodeSignatureFromMethodDeclaration(String methodName, List<String> parameterTypes) {
        String signature = null;
        // The same two-step choice as getMethodDeclarationExpressionBySignature, but it returns
        // the declaration text stored as the map value rather than the range.
        var methodDeclarationList = getSourceCodeMethodExpressionWithRangeStringMap(methodName, parameterTypes);
        if (methodDeclarationList.size() == 1) {
            signature = methodDeclarationList.values().iterator().next();
        } else {
            var methodCall = methodDeclarationsBySignature
                    .keySet().stream().filter(call -> call.getMethod().isSameMethod(methodName, parameterTypes))
                    .findFirst()
                    .orElse(null);
            if (methodCall != null) {
                signature = methodDeclarationsBySignature.get(methodCall);
            }
        }
        return signature;

    }

    /**
     * Selects declarations by name and parameter count only, with the declaration text kept. For
     * example, "put" with two parameter types matches every two-argument put, whatever its types.
     */
    Map<SourceCodeMethodExpressionWithRange, String> getSourceCodeMethodExpressionWithRangeStringMap(String methodName, List<String> parameterTypes) {
        Map<SourceCodeMethodExpressionWithRange, String> methodDeclarationList = new HashMap<>();
        for (var entry : methodDeclarationsBySignature.entrySet()) {
            var declaration = entry.getKey();
            if (methodName.equals(declaration.getMethod().getName()) && parameterTypes.size() == declaration.getMethod().getParameters().size()) {
                methodDeclarationList.put(declaration, entry.getValue());
            }
        }
        return methodDeclarationList;
    }

    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> extractConditions(int lineNumber, Expression expression) {
        if (expression instanceof BinaryExpr binaryExpr) {
            if (binaryExpr.getOperator().equals(BinaryExpr.Operator.AND) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.OR) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.XOR) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.BINARY_AND) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.BINARY_OR)
            ) {
                var left = extractBinaryExpr(lineNumber, binaryExpr.getLeft());
                var right = extractBinaryExpr(lineNumber, binaryExpr.getRight());
                return CollectionsUtil.mergeMaps(left, right);
            } else {
                Map<Integer, List<SourceCodeBranchExpressionWithRange>> result = new HashMap<>();
                result.putIfAbsent(lineNumber, new ArrayList<>());
                var exprWithRange = new SourceCodeBranchExpressionWithRange(
                        binaryExpr.toString(),
                        RangeFactory.create(binaryExpr.getRange().orElse(null)),
                        binaryExpr);
                result.get(lineNumber).add(exprWithRange);
                // The end-line entry is only added when the expression has a position; the atom
                // itself is indexed either way.
                binaryExpr.getRange().ifPresent(range -> addExpressionForLineEnd(range.end.line, List.of(exprWithRange)));
                return result;
            }
        } else if (expression instanceof EnclosedExpr enclosedExpr) {
            return extractConditions(lineNumber, enclosedExpr.getInner());

        } else {
            var exprWithRange = new SourceCodeBranchExpressionWithRange(
                    expression.toString(),
                    RangeFactory.create(expression.getRange().orElse(null)),
                    expression);
            expression.getRange().ifPresent(range -> addExpressionForLineEnd(range.end.line, List.of(exprWithRange)));
            // The returned map is immutable; callers only use it as input to mergeMaps.
            return Map.of(lineNumber, List.of(exprWithRange));
        }
    }

    /**
     * Handles one operand of a connective. Binary and parenthesised operands go back through
     * extractConditions, so nested connectives keep being split.
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> extractBinaryExpr(int lineNumber, Expression expression) {
        Map<Integer, List<SourceCodeBranchExpressionWithRange>> result = new HashMap<>();
        if (expression instanceof BinaryExpr) {
            result = extractConditions(lineNumber, expression);
        } else if (expression instanceof EnclosedExpr enclosedExpr) {
            result = extractConditions(lineNumber, enclosedExpr.getInner());
        } else {
            var expressionWithRange = new SourceCodeBranchExpressionWithRange(
                    expression.toString(),
                    RangeFactory.create(expression.getRange().orElse(null)),
                    expression);
            result.put(lineNumber, List.of(expressionWithRange));
            result.put(expression.getBegin().get().line, List.of(expressionWithRange));
            addExpressionForLineEnd(expression.getEnd().get().line, List.of(expressionWithRange));
        }
        return result;
    }

    /**
     * Only a class, enum or record whose name equals the short name of className is looked up in
     * the compilation unit. ClassUtils.getShortClassName strips the package, so "x.y.Foo" looks
     * for "Foo".
     */
    private void processAllStatementsInClass() {
        log.info("Processing statements in class {}", className);
        methodDeclarationsBySignature = new HashMap<>();
        String shortClassName = ClassUtils.getShortClassName(className);
        Optional<ClassOrInterfaceDeclaration> classDeclaration = compilationUnit.getClassByName(shortClassName);
        Optional<EnumDeclaration> enumDeclaration = compilationUnit.getEnumByName(shortClassName);
        Optional<RecordDeclaration> recordDeclaration = compilationUnit.getRecordByName(shortClassName);

        classDeclaration.ifPresent(this::processNodeWithMembers);
        enumDeclaration.ifPresent(this::processNodeWithMembers);
        recordDeclaration.ifPresent(this::processNodeWithMembers);
        log.info("Finish processing statements in class {}", className);
    }

    /**
     * Declarations with no methods add nothing.
     */
    private <T extends Node> void processNodeWithMembers(NodeWithMembers<T> node) {
        var methods = node.getMethods();
        if (methods != null && !methods.isEmpty()) {
            processMethods(methods);
        }
    }

    /**
     * Every method is registered as a declaration, including those without a body. Branch indexing
     * only runs for methods that have a body.
     */
    private void processMethods(List<MethodDeclaration> methods) {
        for (MethodDeclaration method : methods) {
            log.debug("Processing method {}", method.getSignature().toString());
            SourceCodeMethodInfo methodInfo = getMethodInfo(method);
            methodDeclarationsBySignature.put(
                    new SourceCodeMethodExpressionWithRange(
                            methodInfo,
                            RangeFactory.create(method.getName().getRange().get())),
                    getMethodDeclarationAsStringIncludingTypeParameters(method));
            var optionalMethodBody = method.getBody();
            optionalMethodBody.ifPresent(
                    blockStmt -> {
                        log.debug("Reading all branches methods to method {}", method.getSignature().toString());
                        this.processAllBranchesExpressions(blockStmt);
                    }
            );
        }
    }

    /**
     * The declaration is rendered without modifiers or throws clause, and the type parameters are
     * put in front. For "public <T> List<T> copy(List<T> src) throws IOException" this gives "<T>
     * List<T> copy(List<T> src)".
     */
    public static String getMethodDeclarationAsStringIncludingTypeParameters(MethodDeclaration method) {
        var declarationAsString = method.getDeclarationAsString(false, false);
        NodeList<TypeParameter> typeParameters = method.getTypeParameters();
        if (typeParameters != null && !typeParameters.isEmpty()) {
            String typeParametersStr = typeParameters.stream()
                    .map(Node::toString)
                    .collect(Collectors.joining(", "));
            declarationAsString = "<" + typeParametersStr + "> " + declarationAsString;
        }
        return declarationAsString;
    }

    /**
     * The body is walked once and the collected nodes are then handled by kind. The order of these
     * calls sets the order in which entries are merged into the shared maps, and
     * getBranchExpressionByLine picks by index inside a line's list, so reordering them can change
     * which atom an index returns. Binary and unary expressions are collected wherever they occur,
     * including inside conditions that the earlier processors have already split.
     */
    private void processAllBranchesExpressions(Node node) {
        BranchesStmts stmts = new BranchesStmts();
        getAllBranches(node, stmts);
        processMethodCallExprStatements(stmts);
        processConditionStatements(stmts);
        processIfStatements(stmts);
        processForStatements(stmts);
        processForEachStatements(stmts);
        processWhileStatements(stmts);
        processDoWhileStatements(stmts);
        processReturnStatements(stmts);
        processTryStatements(stmts);
        processSwitchStatements(stmts);
        processBinaryExpressions(stmts);
        processUnaryExpressions(stmts);
    }

    /**
     * Requires the node to have a position; Optional.get throws otherwise.
     */
    private int toLineNumber(Statement statement) {
        return statement.getBegin().get().line;
    }

    private int toLineNumber(Expression expression) {
        return expression.getBegin().get().line;
    }

    /**
     * The field is replaced by the merge result rather than changed in place.
     */
    private void addExpressionForLineEnd(int lineNumber, List<SourceCodeBranchExpressionWithRange> expressionsWithRange) {
        branchExpressionsByLineEnd =
                CollectionsUtil.mergeMaps(branchExpressionsByLineEnd,
                        Map.of(lineNumber, expressionsWithRange));
    }

    private void processBinaryExpressions(BranchesStmts stmts) {
        stmts.getLstBinaryExpr().forEach(i -> branchExpressionsByLine =
                CollectionsUtil.mergeMaps(branchExpressionsByLine,
                        extractConditions(toLineNumber(i), i)));
    }

    private void processUnaryExpressions(BranchesStmts stmts) {
        stmts.getLstUnaryExpr().forEach(i -> branchExpressionsByLine =
                CollectionsUtil.mergeMaps(branchExpressionsByLine,
                        extractConditions(toLineNumber(i), i)));
    }

    /**
     * Only the condition of a ternary is indexed, under the line where the ternary begins; its two
     * result expressions are not.
     */
    private void processConditionStatements(BranchesStmts stmts) {
        stmts.getLstConditionalExpr().forEach(statement -> {
            var conditionalExpr = statement.asConditionalExpr();
            Expression condition = conditionalExpr.getCondition();
            branchExpressionsByLine =
                    CollectionsUtil.mergeMaps(branchExpressionsByLine,
                            extractConditions(toLineNumber(conditionalExpr), condition));
        });
    }

    /**
     * Calls with a scope other than "this" are never resolved. When such a call is named forEach
     * or stream, only its scope text is recorded in forEachExpressionsByLine. Calls without a
     * scope, or scoped on "this", are resolved through the symbol solver.
     */
    private void processMethodCallExprStatements(BranchesStmts stmts) {
        stmts.getLstMethodCallExpr().forEach(methodCallExpr -> {

            log.debug("Reading internal method expression {}", methodCallExpr.getNameAsString());
            if (methodCallExpr.getScope().isPresent()) { //Intern method has not scope
                if (!"this".equals(methodCallExpr.getScope().get().toString())) {
                    final var methodCallExprName = methodCallExpr.getName().toString();
                    final var expression = new StringBuilder();
                    // For "items.stream()" the recorded text is "items", with the scope's range
                    // and no parser node.
                    if (methodCallExprName.equals("forEach") || methodCallExprName.equals("stream")) {
                        expression.append(methodCallExpr.getScope().get());

                        var map = Map.of(methodCallExpr.getScope().get().getRange().get().begin.line,
                                List.of(new SourceCodeBranchExpressionWithRange(
                                        expression.toString(),
                                        RangeFactory.create(methodCallExpr.getScope().get().getRange().get()),
                                        null
                                )));
                        forEachExpressionsByLine = CollectionsUtil.mergeMaps(forEachExpressionsByLine, map);
                    }
                    return;
                }
            }
            MethodUsage usage;
            try {
                usage = javaParserFacade.solveMethodAsUsage(methodCallExpr);
                log.debug("Method expression found {}", methodCallExpr.getNameAsString());
            } catch (RuntimeException e) {
                //method call could not be resolved, skip it
                return;
            }
            // Only calls whose declaring type's qualified name equals className are indexed. They
            // are keyed by the line where the call begins, and the range covers the whole call
            // including its scope. Parameter types get the same type-variable erasure as
            // declarations.
            if (className.equals(usage.getDeclaration().declaringType().asReferenceType().getQualifiedName())) {
                String returnType = getStringFromResolvedType(usage.returnType());
                List<String> parametersTypes = usage.getParamTypes().stream()
                        .map(this::getStringFromResolvedType)
                        .toList();
                SourceCodeMethodInfo methodInfo = new SourceCodeMethodInfo(
                        methodCallExpr.getNameAsString(),
                        parametersTypes,
                        returnType);

                Map<Integer, List<SourceCodeMethodExpressionWithRange>> currentMethodCalls = new HashMap<>();
                var sourceCodeMethodExpressionWithRange = new SourceCodeMethodExpressionWithRange(
                        methodInfo,
                        RangeFactory.create(methodCallExpr.getRange().get()));

                currentMethodCalls.put(methodCallExpr.getRange().get().begin.line, List.of(sourceCodeMethodExpressionWithRange));
                methodCallByLine = CollectionsUtil.mergeMaps(methodCallByLine, currentMethodCalls);
            }
        });
    }

    /**
     * The whole condition is split, and its atoms are keyed under the line of the "if" keyword,
     * not the lines the condition covers.
     */
    private void processIfStatements(BranchesStmts stmts) {
        stmts.getLstIfStmt().forEach(statement -> {
            IfStmt ifStmt = statement.asIfStmt();
            Expression condition = ifStmt.getCondition();
            branchExpressionsByLine =
                    CollectionsUtil.mergeMaps(branchExpressionsByLine,
                            extractConditions(toLineNumber(ifStmt), condition));
        });
    }

    /**
     * A for statement without a compare part, as in "for (;;)", adds nothing.
     */
    private void processForStatements(BranchesStmts stmts) {
        stmts.getLstForStmt().forEach(statement -> {
            ForStmt forStmt = statement.asForStmt();
            forStmt.getCompare().ifPresent(
                    expression -> branchExpressionsByLine =
                            CollectionsUtil.mergeMaps(branchExpressionsByLine,
                                    extractConditions(toLineNumber(forStmt), expression)));
        });
    }

    /**
     * Each for-each adds two entries with the same text and range at its first line, so indexes 0
     * and 1 there both resolve to the loop, for example "for-each(list)".
     */
    private void processForEachStatements(BranchesStmts stmts) {
        stmts.getLstForEachStmt().forEach(statement -> {
            ForEachStmt stmt = statement.asForEachStmt();
            var map = Map.of(stmt.getBegin().get().line,
                    List.of(new SourceCodeBranchExpressionWithRange(
                                    "for-each(" + stmt.getIterable().toString() + ")",
                                    RangeFactory.create(stmt.getIterable().getRange().get()),
                                    new ForEachExpr(statement.getVariable(), statement.getIterable())
                            ),
                            new SourceCodeBranchExpressionWithRange(
                                    "for-each(" + stmt.getIterable().toString() + ")",
                                    RangeFactory.create(stmt.getIterable().getRange().get()),
                                    new ForEachExpr(statement.getVariable(), statement.getIterable())
                            )
                    ));
            branchExpressionsByLine =
                    CollectionsUtil.mergeMaps(branchExpressionsByLine, map);
        });
    }

    private void processWhileStatements(BranchesStmts stmts) {
        stmts.getLstWhileStmt().forEach(statement -> {
            WhileStmt whileStmt = statement.asWhileStmt();
            Expression condition = whileStmt.getCondition();
            branchExpressionsByLine =
                    CollectionsUtil.mergeMaps(branchExpressionsByLine,
                            extractConditions(toLineNumber(whileStmt), condition));
        });
    }

    /**
     * Atoms are keyed by the line of the condition, because in a do-while the condition sits after
     * the body at the closing "while".
     */
    private void processDoWhileStatements(BranchesStmts stmts) {
        stmts.getLstDoWhileStmt().forEach(statement -> {
            DoStmt doStmt = statement.asDoStmt();
            Expression condition = doStmt.getCondition();
            branchExpressionsByLine =
                    CollectionsUtil.mergeMaps(branchExpressionsByLine,
                            extractConditions(toLineNumber(condition), condition));
        });
    }

    /**
     * Returns without a value add nothing. Switch expressions in a return are skipped because
     * getAllBranches already converts every switch expression into a switch statement for
     * processSwitchStatements.
     */
    private void processReturnStatements(BranchesStmts stmts) {
        stmts.getLstReturnStmt().forEach(statement -> {
            Optional<Expression> optionalExpression = statement.asReturnStmt().getExpression();
            optionalExpression.ifPresent(expression -> {
                if (!(expression instanceof SwitchExpr)) {
                    returnExpressionsByLine = CollectionsUtil.mergeMaps(returnExpressionsByLine,
                            extractConditions(toLineNumber(expression), expression));
                }
            });
        });
    }

    /**
     * Each catch clause becomes one entry at the line where the clause begins, with text such as
     * "catch-exception (IOException)". Its range runs from the "catch" keyword to the end of the
     * caught parameter.
     */
    private void processTryStatements(BranchesStmts stmts) {
        stmts.getLstTryStmt().forEach(statement -> {
            var catchClauseWithRangeNodeList = statement.getCatchClauses();
            for (CatchClause catchClause : catchClauseWithRangeNodeList) {
                var map = Map.of(catchClause.getBegin().get().line,
                        List.of(new SourceCodeBranchExpressionWithRange(
                                        "catch-exception (" + catchClause.getParameter().getType() + ")",
                                        RangeFactory.create(Range.range(catchClause.getRange().get().begin,
                                                catchClause.getParameter().getRange().get().end)),
                                        new TryCatchExpr(catchClause)
                                )
                        ));

                branchExpressionsByLine = CollectionsUtil.mergeMaps(branchExpressionsByLine, map);

            }
        });
    }

    /**
     * Every case is keyed under the line where the switch begins, not under its label's line.
     * sameSourceCodeBranchExpressionWithRange carries the open group: when it is non-null, the
     * next label is added to that existing entry instead of creating a new one.
     */
    private void processSwitchStatements(BranchesStmts stmts) {
        stmts.getLstSwitchStmt().forEach(statement -> {
            SourceCodeBranchExpressionWithRange sameSourceCodeBranchExpressionWithRange = null;
            for (SwitchEntry entry : statement.getEntries()) {
                // An entry with no labels is the default branch. It gets its own entry with a null
                // label, ranged on the entry's first token. It neither reads nor resets the open
                // group.
                if (entry.getLabels().isEmpty()) {
                    var map =
                            Map.of(statement.getBegin().get().line,
                                    List.of(new SourceCodeBranchExpressionWithRange(
                                            "switch(" + statement.getSelector() + ") = default",
                                            RangeFactory.create(entry.getTokenRange().get().getBegin().getRange().get()),
                                            new SwitchCaseExpr(
                                                    new SwitchExpr(
                                                            statement.getSelector().clone(),
                                                            new NodeList<>(statement.getEntries().stream().map(SwitchEntry::clone).toList())),
                                                    null)
                                    )));
                    branchExpressionsByLine = CollectionsUtil.mergeMaps(branchExpressionsByLine, map);
                } else {
                    for (Expression label : entry.getLabels()) {
                        String expression = "switch(" + statement.getSelector() + ") = " + label;

                        // Trace "case A: case B: x();": A has no statements, so its new entry
                        // stays open and B is added to it. B has one label and statements, so the
                        // group closes. For "case A, B ->" the multi-label rule keeps A's entry
                        // open for B.
                        SourceCodeBranchExpressionWithRange sourceCodeBranchExpressionWithRange = sameSourceCodeBranchExpressionWithRange;
                        if (sourceCodeBranchExpressionWithRange == null) {
                            sourceCodeBranchExpressionWithRange = new SourceCodeBranchExpressionWithRange(
                                    expression,
                                    RangeFactory.create(label.getRange().get()),
                                    new SwitchCaseExpr(
                                            new SwitchExpr(
                                                    statement.getSelector().clone(),
                                                    new NodeList<>(statement.getEntries().stream().map(SwitchEntry::clone).toList())),
                                            label));
                        } else {
                            sourceCodeBranchExpressionWithRange.addSwitchExpression(expression, RangeFactory.create(label.getRange().get()));
                        }

                        // If entry contain more than one label is the same branch, and that starts new one.
                        sameSourceCodeBranchExpressionWithRange = entry.getLabels().size() <= 1 && !entry.getStatements().isEmpty() ?
                                null :
                                sourceCodeBranchExpressionWithRange;


                        // The same grouped entry is merged again for every label that joins it.
                        var map = Map.of(statement.getBegin().get().line, List.of(sourceCodeBranchExpressionWithRange));
                        branchExpressionsByLine = CollectionsUtil.mergeMaps(branchExpressionsByLine, map);
                    }
                    // A multi-label entry always closes its group after its last label, so the
                    // next entry starts a new one.
                    if (entry.getLabels().size() > 1) {
                        sameSourceCodeBranchExpressionWithRange = null;
                    }
                }
            }
        });
    }


    /**
     * Collects nodes in a depth-first pass over the whole subtree, so nested and lambda bodies are
     * included. Each node is tested against every kind independently.
     */
    private void getAllBranches(Node node, BranchesStmts stmts) {
        if (node instanceof ConditionalExpr conditionalExpr) {
            stmts.getLstConditionalExpr().add(conditionalExpr);
        }if (node instanceof BinaryExpr binaryExpr) {
            stmts.getLstBinaryExpr().add(binaryExpr);
        }
        if (node instanceof UnaryExpr unaryExpr) {
            stmts.getLstUnaryExpr().add(unaryExpr);
        }
        if (node instanceof IfStmt ifStmt) {
            stmts.getLstIfStmt().add(ifStmt);
        }
        if (node instanceof ForStmt forStmt) {
            stmts.getLstForStmt().add(forStmt);
        }
        if (node instanceof ForEachStmt forEachStmt) {
            stmts.getLstForEachStmt().add(forEachStmt);
        }
        if (node instanceof WhileStmt whileStmt) {
            stmts.getLstWhileStmt().add(whileStmt);
        }
        if (node instanceof DoStmt doStmt) {
            stmts.getLstDoWhileStmt().add(doStmt);
        }
        if (node instanceof ReturnStmt returnStmt) {
            stmts.getLstReturnStmt().add(returnStmt);
        }
        if (node instanceof TryStmt tryStmt) {
            stmts.getLstTryStmt().add(tryStmt);
        }
        if (node instanceof SwitchStmt switchStmt) {
            stmts.getLstSwitchStmt().add(switchStmt);
        }
        // A switch expression is turned into a SwitchStmt built from clones, so
        // processSwitchStatements handles both forms. Passing the expression's token range gives
        // the new statement a position that getBegin can read. The recursion below still visits
        // the original expression's children.
        if (node instanceof SwitchExpr switchExpr) {
            SwitchStmt stmt = new SwitchStmt(switchExpr.getTokenRange().orElse(null),
                    switchExpr.getSelector().clone(),
                    new NodeList<>(switchExpr.getEntries().stream().map(SwitchEntry::clone).toList()));
            stmts.getLstSwitchStmt().add(stmt);
        }
        if (node instanceof MethodCallExpr methodCallExpr) {
            stmts.getLstMethodCallExpr().add(methodCallExpr);
        }
        node.getChildNodes().forEach(childNode -> getAllBranches(childNode, stmts));
    }

    /**
     * Parameter and return types go through the same resolution and erasure as resolved calls, so
     * declarations and calls can be compared with isSameMethod.
     */
    private SourceCodeMethodInfo getMethodInfo(MethodDeclaration method) {
        String methodName = method.getNameAsString();
        List<String> parameterTypes = method.getParameters().stream()
                .map(parameter -> resolveType(parameter.getType(), parameter.isVarArgs()))
                .toList();
        String returnType = resolveType(method.getType(), false);
        return new SourceCodeMethodInfo(methodName, parameterTypes, returnType);
    }

    /**
     * When resolution fails, the type as written is used instead, for example "Foo" rather than a
     * qualified name. A varargs parameter "String... args" has element type String here, so "[]"
     * is appended to give "java.lang.String[]".
     */
    private String resolveType(Type type, boolean isVarArgs) {
        String typeToReturn;
        try {
            ResolvedType resolvedType = type.resolve();
            typeToReturn = getStringFromResolvedType(resolvedType);
        } catch (RuntimeException e) {
            //Unsolvable type Error
            typeToReturn = type.asString();
            log.warn("Error getting the type {} - {}", typeToReturn, e.getMessage());
        }
        return isVarArgs ? typeToReturn + "[]" : typeToReturn;
    }

    /**
     * Void is handled separately; every other type goes through erasureResolvedType and is
     * rendered as its qualified description.
     */
    private String getStringFromResolvedType(ResolvedType type) {
        if (type instanceof ResolvedVoidType) {
            return "void";
        } else {
            return erasureResolvedType(type).describe();
        }
    }

    /**
     * Returns type erasure resolved type.
     * If it is not applicable to the input type, it will return the input type directly.
     */
    private static ResolvedType erasureResolvedType(ResolvedType resolve) {
        // Only a bare type variable or an array of one is erased. A parameter "T v" in "<T> void
        // put(T v)" becomes "java.lang.Object", while "List<T>" is left as it is.
        if (resolve instanceof ResolvedTypeVariable || (resolve instanceof ResolvedArrayType resolvedArrayType && resolvedArrayType.getComponentType() instanceof ResolvedTypeVariable)) {
            resolve = resolve.erasure();
        }
        return resolve;
    }

    /**
     * Empties every index. Afterwards getLine returns null for any number, and
     * getBranchExpressionByLine only returns placeholders; nothing rebuilds the maps.
     */
    public void clear() {
        lines.clear();
        methodDeclarationsBySignature.clear();
        methodCallByLine.clear();
        branchExpressionsByLine.clear();
        branchExpressionsByLineEnd.clear();
        returnExpressionsByLine.clear();
        forEachExpressionsByLine.clear();
    }

}
