/*
 * Parses one Java source file with a symbol resolver backed by the given class loader, then
 * answers per-line lookups: a line's text, branch conditions, return expressions, stream
 * receivers, and where methods of the named class are declared or called. The constructor only
 * parses. The per-line maps are built on the first lookup by initMaps, which finds the class or
 * enum, walks each method body once into an AstNodeCollector and merges each kind of node into the
 * shared maps with CollectionsUtil.mergeMaps. Public lookups are synchronized because this lazy
 * building writes shared fields.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.common.expression.ForEachExpr;
import ai.ixnevio.core.common.expression.CatchExpr;
import ai.ixnevio.core.common.expression.SwitchCaseExpr;
import ai.ixnevio.core.common.util.CollectionsUtil;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Range;
import com.github.javaparser.TokenRange;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.SwitchExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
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
import com.github.javaparser.resolution.MethodUsage;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.types.ResolvedArrayType;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.resolution.types.ResolvedTypeVariable;
import com.github.javaparser.resolution.types.ResolvedVoidType;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ClassLoaderTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import lombok.Getter;
import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class JavaSourceParser {

    private static final Logger log = LoggerFactory.getLogger(JavaSourceParser.class);

    /**
     * Prefix of the placeholder label that branchLabel builds when getBranchExpression has nothing
     * stored for a line.
     */
    public static final String branchLinePrefix = "branch expression (line ";

    /**
     * Built from the same type solver as the parser's resolver; collectMethodCallBranches uses it
     * to resolve calls to their declarations.
     */
    private final JavaParserFacade symbolFacade;
    /**
     * Fully qualified name: its short form picks the class or enum to scan, and the full form is
     * compared with the declaring type of each resolved call.
     */
    private final String className;
    @Getter
    private final ClassLoader classLoader;

    @Getter
    private CompilationUnit compilationUnit;

    // Used for getSourceLine - line numbers start at 1
    private TokenRange tokenRange;
    private List<String> sourceLines;

    // Used for references
    private List<SourceCodeMethodExpressionWithRange> methodExpressions;
    /**
     * Calls to methods declared in className, keyed by the line where the call starts, while
     * methodExpressions holds the declarations.
     */
    private Map<Integer, List<SourceCodeMethodExpressionWithRange>> methodExpressionsByLine;

    // Used for branches
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> branchesByLine;
    /**
     * Return expressions, kept apart from branchesByLine and read by getReturnBranch, which is
     * also the first fallback of getBranchExpression.
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> returnsByLine;
    /**
     * Receivers of forEach and stream calls, keyed by the receiver's start line.
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> streamsByLine;

    /**
     * A missing file is rethrown as IllegalArgumentException, but parse problems do not throw;
     * when no unit is produced, compilationUnit and tokenRange stay null.
     */
    public JavaSourceParser(ClassLoader classLoader, String className, String fileName) {
        this.classLoader = classLoader;
        this.className = className;

        TypeSolver typeSolver = createTypeSolver();
        JavaSymbolSolver symbolSolver = new JavaSymbolSolver(typeSolver);

        // JavaParserFacade.get keeps one facade per type solver in a static registry, which
        // SourceExtractorHolder.clearFacadeCache empties.
        this.symbolFacade = JavaParserFacade.get(typeSolver);

        JavaParser parser = new JavaParser();
        parser.getParserConfiguration().setSymbolResolver(symbolSolver);
        // Comments are not attributed to nodes, so the toString text used for branch labels
        // carries no source comments.
        parser.getParserConfiguration().setAttributeComments(false);

        ParseResult<CompilationUnit> result;
        try {
            result = parser.parse(new File(fileName));
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Invalid path " + fileName);
        }

        result.getResult().ifPresent(cI -> {
            this.compilationUnit = cI;

            // Attach a `JavaSymbolSolver` so we can get information about the types of expressions
            this.compilationUnit.setData(Node.SYMBOL_RESOLVER_KEY, symbolSolver);

            this.compilationUnit.getTokenRange().ifPresent(pT -> this.tokenRange = pT);
        });
    }

    /**
     * Types resolve only through classLoader; when a type cannot be loaded, resolution throws, and
     * resolveTypeName and collectMethodCallBranches catch that.
     */
    private TypeSolver createTypeSolver() {
        CombinedTypeSolver typeSolver = new CombinedTypeSolver();

        typeSolver.add(new ClassLoaderTypeSolver(classLoader));

        return typeSolver;
    }

    /**
     * All five collections are replaced before scanning, so a null check on any one of them in the
     * public lookups is enough to trigger the build.
     */
    private void initMaps() {
        this.branchesByLine = new HashMap<>();
        this.returnsByLine = new HashMap<>();
        this.streamsByLine = new HashMap<>();
        this.methodExpressions = new ArrayList<>();
        this.methodExpressionsByLine = new HashMap<>();

        this.processClassStatements();
    }

    public synchronized String getSourceLine(int line) {
        if (this.sourceLines == null) {
            this.sourceLines = readSourceLines();
        }
        if (line > 0 && line <= this.sourceLines.size()) {
            return this.sourceLines.get(line - 1);
        }
        log.debug("It was asked a line that does not exists {}", line);
        return null;
    }

    /**
     * The tokenizer also returns each "\n" as a token: a "\n" right after text only closes that
     * line, and a "\n" after another "\n" is an empty line. For "a\n\nb" the tokens a, \n, \n, b
     * give ["a", "", "b"]. Trimming drops indentation and the "\r" of CRLF endings.
     */
    private List<String> readSourceLines() {
        List<String> result = new ArrayList<>();

        StringTokenizer lineTokens = new StringTokenizer(tokenRange.toString(), "\n", true);

        boolean noNewLine = false;
        while (lineTokens.hasMoreTokens()) {
            String line = lineTokens.nextToken();
            if (line.equals("\n")) {
                if (!noNewLine) {
                    result.add("");
                } else {
                    noNewLine = false;
                }
            } else {
                result.add(line.trim());
                noNewLine = true;
            }
        }
        return result;
    }

    /**
     * Indexes follow the order in which scanMethodBody's collectors stored the line's entries.
     * When branchId is out of range it falls back to the line's first return expression, and then
     * to a placeholder with a branchLabel text, columns 1 to 200 and no expression.
     */
    public synchronized SourceCodeBranchExpressionWithRange getBranchExpression(int line, int branchId) {
        if (this.branchesByLine == null) {
            initMaps();
        }
        if (this.branchesByLine.containsKey(line) && this.branchesByLine.get(line).size() > branchId) {
            return this.branchesByLine.get(line).get(branchId);
        }
        // Fall back to the first return expression on the line
        SourceCodeBranchExpressionWithRange expression = getReturnBranch(line);
        if (expression != null) {
            return expression;
        }

        // The flag only raises the log level from warn to error; the result is the same.
        if(MDC.get("generate_test_code_to_all")!=null && MDC.get("generate_test_code_to_all").equals("true")) {
            log.error("Found a branch expression that we could not interpret in the clazz {} - line {} - index {}.",
                    className, line, branchId);
        } else {
            log.warn("Found a branch expression that we could not interpret in the clazz {} - line {} - index {}.",
                    className, line, branchId);
        }
        // The range is only an estimate covering the start of the line
        return new SourceCodeBranchExpressionWithRange(branchLabel(line), Range.range(line,1,line,200), null);
    }

    public static String branchLabel(int line) {
        return branchLinePrefix + line + ")";
    }

    /**
     * Returns the stored list as is, or a new empty list, never null.
     */
    public synchronized List<SourceCodeBranchExpressionWithRange> getStreamBranches(int line) {
        if (this.streamsByLine == null) {
            initMaps();
        }
        if (this.streamsByLine.containsKey(line)) {
            return this.streamsByLine.get(line);
        }
        return new ArrayList<>();
    }

    /**
     * Only the first return entry is given, even when a return like a || b was split into
     * operands; null when the line has none.
     */
    public synchronized SourceCodeBranchExpressionWithRange getReturnBranch(int line) {
        if (this.returnsByLine == null) {
            initMaps();
        }
        // Get the first return in the line
        if (this.returnsByLine.containsKey(line)) {
            return this.returnsByLine.get(line).get(0);
        }
        return null;
    }

    /**
     * Searches only calls recorded at their start line and returns the range of the first whose
     * signature matches, or null.
     */
    public synchronized MethodExpressionRange findMethodRangeAtLine(int line, String findMethodName, List<String> findParamTypes) {
        if (this.methodExpressionsByLine == null) {
            initMaps();
        }
        if (this.methodExpressionsByLine.containsKey(line)) {
            SourceCodeMethodExpressionWithRange method = this.methodExpressionsByLine.get(line).stream()
                    .filter(e -> e.getMethod().matchesSignature(findMethodName, findParamTypes))
                    .findFirst().orElse(null);
            return method != null ? method.getRange() : null;
        }
        return null;
    }

    /**
     * Searches the declarations recorded by processMethods. If exactly one has the name and
     * parameter count, its range is returned without comparing types; otherwise the first full
     * signature match wins. With foo(int) and foo(String), a one-parameter lookup of foo finds two
     * and goes on to the type comparison.
     */
    public synchronized MethodExpressionRange findMethodRange(String findMethodName, List<String> findParamTypes) {
        if (this.methodExpressions == null) {
            initMaps();
        }
        List<SourceCodeMethodExpressionWithRange> allMethods = new ArrayList<>(this.methodExpressions);

        // A single method with this name and parameter count is taken without comparing the types
        List<SourceCodeMethodExpressionWithRange> target = allMethods.stream()
                .filter(e -> findMethodName.equals(e.getMethod().getName()) && findParamTypes.size() == e.getMethod().getParameters().size())
                .toList();

        if (target.size() == 1) {
            MethodExpressionRange range = target.get(0).getRange();
            return range;
        }
        SourceCodeMethodExpressionWithRange expression = allMethods.stream()
                .filter(e -> e.getMethod().matchesSignature(findMethodName, findParamTypes))
                .findFirst().orElse(null);

        return expression != null ? expression.getRange() : null;
    }

    /**
     * &&, ||, ^, & and | are split into operands by collectOperandBranches, which recurses into
     * binary operands; any other binary operator, such as a comparison, stays one entry. A
     * parenthesised expression passed in directly is one entry whose label loses one outer pair,
     * so "(x > 1)" becomes "x > 1". For "a > 0 && b" the line gets entries "a > 0" and "b".
     */
    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> collectBranches(int line, Expression exp) {

        if (exp instanceof BinaryExpr) {
            BinaryExpr binaryExpr = exp.asBinaryExpr();

            // Logical and bitwise operators are split into their operands
            if (binaryExpr.getOperator().equals(BinaryExpr.Operator.AND) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.OR) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.XOR) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.BINARY_AND) ||
                    binaryExpr.getOperator().equals(BinaryExpr.Operator.BINARY_OR)) {
                Map<Integer, List<SourceCodeBranchExpressionWithRange>> leftBranch = collectOperandBranches(line, binaryExpr.getLeft());
                Map<Integer, List<SourceCodeBranchExpressionWithRange>> rightBranch = collectOperandBranches(line, binaryExpr.getRight());
                return CollectionsUtil.mergeMaps(leftBranch, rightBranch);
            } else {
                Map<Integer, List<SourceCodeBranchExpressionWithRange>> branches = new HashMap<>();
                branches.putIfAbsent(line, new ArrayList<>());
                branches.get(line).add(
                        new SourceCodeBranchExpressionWithRange(binaryExpr.toString(), binaryExpr.getRange().orElse(null), binaryExpr)
                );
                return branches;
            }
        } else if (exp instanceof EnclosedExpr) {
            // For encapsulated statements, remove encapsulation that appears in toString
            String childString = exp.toString().replaceAll("^(\\()|(\\))$", "");
            return Map.of(line, List.of(
                    new SourceCodeBranchExpressionWithRange(childString, exp.getRange().orElse(null), exp)
            ));
        } else {
            return Map.of(line, List.of(
                    new SourceCodeBranchExpressionWithRange(exp.toString(), exp.getRange().orElse(null), exp)));
        }
    }

    private Map<Integer, List<SourceCodeBranchExpressionWithRange>> collectOperandBranches(int line, Expression exp) {
        Map<Integer, List<SourceCodeBranchExpressionWithRange>> branches = new HashMap<>();
        if(exp instanceof BinaryExpr) {
            branches = collectBranches(line, exp);
        } else {
            SourceCodeBranchExpressionWithRange branch = new SourceCodeBranchExpressionWithRange(exp.toString(), exp.getRange().orElse(null), exp);
            branches.put(line, List.of(branch));
            branches.put(exp.getBegin().get().line, List.of(branch));
        }
        return branches;
    }

    /**
     * Looks up a top-level class, interface or enum by the short name and scans only its methods;
     * constructors are not scanned, and when nothing matches the maps stay empty.
     */
    private void processClassStatements() {

        log.info("Processing statements in class {}", className);

        this.methodExpressions = new ArrayList<>();

        Optional<ClassOrInterfaceDeclaration> opClass = this.compilationUnit.getClassByName(ClassUtils.getShortClassName(className));

        if (opClass.isPresent()) {
            ClassOrInterfaceDeclaration declaration = opClass.get();
            this.processMethods(declaration.getMethods());
        } else {
            Optional<EnumDeclaration> opEnum = this.compilationUnit.getEnumByName(ClassUtils.getShortClassName(className));
            if (opEnum.isPresent()) {
                EnumDeclaration declaration = opEnum.get();
                this.processMethods(declaration.getMethods());
            }
        }

        log.info("Finish processing statements in class {}", className);
    }

    /**
     * Every method is recorded as a declaration whose range is its name token, but only methods
     * with a body are scanned, so abstract and interface methods add declarations alone.
     */
    private void processMethods(List<MethodDeclaration> methods) {
        for (MethodDeclaration methodExpr : methods) {

            log.debug("Processing method {}", methodExpr.getSignature().toString());

            MethodSignature signature = describeMethod(methodExpr);
            this.methodExpressions.add(new SourceCodeMethodExpressionWithRange(signature, methodExpr.getName().getRange().get()));

            methodExpr.getBody().ifPresent(body -> {
                log.debug("Reading all branches methods to method {}", methodExpr.getSignature().toString());
                scanMethodBody(body);
            });
        }
    }

    /**
     * The body is walked once, then the collectors run in this fixed order; each merges into the
     * shared maps, so changing the order can change which entry a branchId picks on a line.
     * collectBinaryBranches adds every binary expression again, including if, while and for
     * conditions already stored.
     */
    private void scanMethodBody(Node body) {
        AstNodeCollector collector = new AstNodeCollector();
        collectNodes(body, collector);
        collectMethodCallBranches(collector);
        collectConditionalBranches(collector);
        collectIfBranches(collector);
        collectForBranches(collector);
        collectForEachBranches(collector);
        collectWhileBranches(collector);
        collectDoBranches(collector);
        collectReturnBranches(collector);
        collectCatchBranches(collector);
        collectSwitchBranches(collector);
        collectBinaryBranches(collector);
        collectUnaryBranches(collector);
    }

    /**
     * Requires a source position; get() throws when the node has none.
     */
    private int getStatementLine(Statement s) {
        return s.getBegin().get().line;
    }

    private int getExpressionLine(Expression e) {
        return e.getBegin().get().line;
    }

    private void collectBinaryBranches(AstNodeCollector collector) {
        collector.getBinaryExprs().forEach(stmt -> {
            branchesByLine = CollectionsUtil.mergeMaps(branchesByLine,
                    collectBranches(getExpressionLine(stmt), stmt));
        });
    }

    /**
     * Unary expressions such as !flag or i++ fall to the single-entry case of collectBranches.
     */
    private void collectUnaryBranches(AstNodeCollector collector) {
        collector.getUnaryExprs().forEach(stmt -> {
            branchesByLine = CollectionsUtil.mergeMaps(branchesByLine,
                    collectBranches(getExpressionLine(stmt), stmt));
        });
    }

    /**
     * Only the condition of ?: is stored, at the line where the whole expression starts.
     */
    private void collectConditionalBranches(AstNodeCollector collector) {
        collector.getConditionalExprs().forEach(stmt -> {
            ConditionalExpr conditionalExpr = stmt.asConditionalExpr();
            Expression ifCondition = conditionalExpr.getCondition();
            branchesByLine = CollectionsUtil.mergeMaps(branchesByLine,
                    collectBranches(getExpressionLine(conditionalExpr), ifCondition));
        });
    }

    /**
     * A call with a receiver other than this is never resolved: if named forEach or stream, its
     * receiver's text and range go to streamsByLine with no expression, so items.stream() gives
     * "items"; otherwise it is skipped. Calls without a receiver or on this are resolved and kept
     * only when declared by className itself, so inherited methods are dropped.
     */
    private void collectMethodCallBranches(AstNodeCollector collector) {
        collector.getMethodCallExprs().forEach(stmt -> {
            log.debug("Reading internal method expression {}", stmt.getNameAsString());

            if (stmt.getScope().isPresent() && !"this".equals(stmt.getScope().get().toString())) {

                String methodName = stmt.getName().toString();

                StringBuilder label = new StringBuilder();
                Map<Integer, List<SourceCodeBranchExpressionWithRange>> branches;

                // Stream Expressions
                if (methodName.equals("forEach") || methodName.equals("stream")) {
                    label.append(stmt.getScope().get());
                    branches = Map.of(stmt.getScope().get().getRange().get().begin.line, List.of(
                            new SourceCodeBranchExpressionWithRange(label.toString(), stmt.getScope().get().getRange().get(), null)));
                    streamsByLine = CollectionsUtil.mergeMaps(streamsByLine, branches);
                }
                return;
            }

            MethodUsage methodUsage;
            try {
                methodUsage = symbolFacade.solveMethodAsUsage(stmt);
                log.debug("Method expression found {}", stmt.getNameAsString());

            } catch (RuntimeException e) {
                return;
            }

            //Check if it is a method in the same class
            if (!this.className.equals(methodUsage.getDeclaration().declaringType().asReferenceType().getQualifiedName())) {
                return;
            }

            // typeName is the conversion describeMethod also uses, so call and declaration
            // signatures are described alike.
            String returnType = typeName(methodUsage.returnType());

            List<String> qualifiedTypes = methodUsage.getParamTypes().stream().map(e -> typeName(e)).toList();

            MethodSignature signature = new MethodSignature(stmt.getNameAsString(), qualifiedTypes, returnType);

            Map<Integer, List<SourceCodeMethodExpressionWithRange>> branches = new HashMap<>();
            SourceCodeMethodExpressionWithRange methodExpression = new SourceCodeMethodExpressionWithRange(signature, stmt.getRange().get());
            branches.put(stmt.getRange().get().begin.line, List.of(methodExpression));

            methodExpressionsByLine = CollectionsUtil.mergeMaps(methodExpressionsByLine, branches);
        });
    }

    /**
     * An else-if is a nested if statement that the walk collects separately.
     */
    private void collectIfBranches(AstNodeCollector collector) {
        collector.getIfStatements().forEach(stmt -> {
            IfStmt ifStmt = stmt.asIfStmt();
            Expression ifCondition = ifStmt.getCondition();
            branchesByLine = CollectionsUtil.mergeMaps(branchesByLine,
                    collectBranches(getStatementLine(ifStmt), ifCondition));
        });
    }

    private void collectForBranches(AstNodeCollector collector) {
        collector.getForStatements().forEach(stmt -> {
            ForStmt forStmt = stmt.asForStmt();
            forStmt.getCompare().ifPresent(value -> {
                branchesByLine = CollectionsUtil.mergeMaps(branchesByLine,
                        collectBranches(getStatementLine(forStmt), value));
            });
        });
    }

    /**
     * Both entries share label, range and kind and sit at the line where the for statement starts;
     * only their index separates them.
     */
    private void collectForEachBranches(AstNodeCollector collector) {
        collector.getForEachStatements().forEach(stmt -> {
            ForEachStmt forEachStmt = stmt.asForEachStmt();
            Map<Integer, List<SourceCodeBranchExpressionWithRange>> branches = Map.of(
                    (forEachStmt.getBegin().get().line),
                    List.of(
                            // Case where the iterable has no elements
                            new SourceCodeBranchExpressionWithRange(
                                    "for-each(" + forEachStmt.getIterable().toString() + ")",
                                    forEachStmt.getIterable().getRange().get(),
                                    new ForEachExpr(stmt.getVariable(), stmt.getIterable())
                            ),
                            // Case where the iterable has at least one element
                            new SourceCodeBranchExpressionWithRange(
                                    "for-each(" + forEachStmt.getIterable().toString() + ")",
                                    forEachStmt.getIterable().getRange().get(),
                                    new ForEachExpr(stmt.getVariable(), stmt.getIterable())
                            )
                    ));
            branchesByLine = CollectionsUtil.mergeMaps(branchesByLine, branches);
        });
    }

    private void collectWhileBranches(AstNodeCollector collector) {
        collector.getWhileStatements().forEach(stmt -> {
            WhileStmt whileStmt = stmt.asWhileStmt();
            Expression ifCondition = whileStmt.getCondition();
            branchesByLine = CollectionsUtil.mergeMaps(branchesByLine,
                    collectBranches(getStatementLine(whileStmt), ifCondition));
        });
    }

    /**
     * Keyed by the condition's own line, usually that of the closing while rather than of do.
     */
    private void collectDoBranches(AstNodeCollector collector) {
        collector.getDoStatements().forEach(stmt -> {
            DoStmt doStmt = stmt.asDoStmt();
            Expression doCondition = doStmt.getCondition();
            branchesByLine = CollectionsUtil.mergeMaps(branchesByLine,
                    collectBranches(getExpressionLine(doCondition), doCondition));
        });
    }

    /**
     * Returns go to returnsByLine and are split like conditions; a bare return adds nothing, and a
     * returned switch expression is skipped because collectNodes already turns it into a switch
     * statement.
     */
    private void collectReturnBranches(AstNodeCollector collector) {
        collector.getReturnStatements().forEach(stmt -> {
            ReturnStmt returnStmt = stmt.asReturnStmt();
            returnStmt.getExpression().ifPresent(expr -> {
                if(!(expr instanceof SwitchExpr)) {
                    returnsByLine = CollectionsUtil.mergeMaps(returnsByLine,
                            collectBranches(getExpressionLine(expr), expr));
                }
            });
        });
    }

    /**
     * One entry per catch clause at its own start line, ranging from the catch keyword to the end
     * of the parameter; a multi-catch shows its union type in the label.
     */
    private void collectCatchBranches(AstNodeCollector collector) {
        collector.getTryStatements().forEach(stmt -> {
            for (CatchClause clause : stmt.getCatchClauses()) {
                Map<Integer, List<SourceCodeBranchExpressionWithRange>> branches;
                branches = Map.of(
                        (clause.getBegin().get().line),
                        List.of(
                                new SourceCodeBranchExpressionWithRange(
                                        "catch-exception (" + clause.getParameter().getType() + ")",
                                        Range.range(clause.getRange().get().begin, clause.getParameter().getRange().get().end),
                                        new CatchExpr(clause)
                                )
                        ));

                branchesByLine = CollectionsUtil.mergeMaps(branchesByLine, branches);
            }
        });
    }

    /**
     * Every entry is stored at the switch's start line, not at its case lines. A default entry,
     * one without labels, gets its own branch ranging over its first token. Labelled entries share
     * a branch while previousBranch carries it: for "case A: case B: run();" A creates the branch,
     * then B extends it through addSwitchExpression and, having one label and statements, closes
     * the group.
     */
    private void collectSwitchBranches(AstNodeCollector collector) {
        collector.getSwitchStatements().forEach(stmt -> {
            SourceCodeBranchExpressionWithRange previousBranch = null;
            for (SwitchEntry entry : stmt.getEntries()) {
                if (entry.getLabels().isEmpty()) {
                    // Default Case
                    Map<Integer, List<SourceCodeBranchExpressionWithRange>> branches = Map.of(
                            (stmt.getBegin().get().line),
                            List.of(
                                    new SourceCodeBranchExpressionWithRange(
                                            "switch(" + stmt.getSelector() + ") = default",
                                            entry.getTokenRange().get().getBegin().getRange().get(),
                                            new SwitchCaseExpr(new SwitchExpr(stmt.getSelector(), stmt.getEntries()), null)
                                    )
                            ));
                    branchesByLine = CollectionsUtil.mergeMaps(branchesByLine, branches);
                } else {
                    for (Expression expr : entry.getLabels()) {
                        String switchCaseVal = "switch(" + stmt.getSelector() + ") = " + expr;

                        SourceCodeBranchExpressionWithRange branch;
                        branch = previousBranch;
                        if (branch == null) {
                            branch = new SourceCodeBranchExpressionWithRange(
                                    switchCaseVal,
                                    expr.getRange().get(),
                                    new SwitchCaseExpr(new SwitchExpr(stmt.getSelector(), stmt.getEntries()), expr)
                            );
                        } else {
                            branch.addSwitchExpression(switchCaseVal, expr.getRange().get());
                        }

                        // An entry with more than one label, or without statements, falls through,
                        // so the following labels are added to the same branch
                        // Example:
                        //    case ERROR:
                        //    default:
                        if (entry.getLabels().size() > 1 || entry.getStatements().isEmpty()) {
                            previousBranch = branch;
                        } else {
                            // Otherwise clean the branch - the next label is another path
                            previousBranch = null;
                        }

                        Map<Integer, List<SourceCodeBranchExpressionWithRange>> branches = Map.of((stmt.getBegin().get().line),
                                List.of(branch));

                        branchesByLine = CollectionsUtil.mergeMaps(branchesByLine, branches);
                    }

                    // An entry with several labels closes the group even when it has no
                    // statements, so the next entry starts a new branch.
                    if (entry.getLabels().size() > 1) {
                        previousBranch = null;
                    }
                }
            }
        });
    }

    /**
     * Pre-order walk over every descendant, including lambdas and anonymous or local class bodies,
     * whose nodes then count for the enclosing method. A switch expression is wrapped in a new
     * SwitchStmt with the same selector and entries so that collectSwitchBranches handles both
     * forms.
     */
    private void collectNodes(Node node, AstNodeCollector collectTree) {
        if (node instanceof ConditionalExpr conditionalExpr) {
            collectTree.getConditionalExprs().add(conditionalExpr);
        }
        if (node instanceof BinaryExpr binaryExpr) {
            collectTree.getBinaryExprs().add(binaryExpr);
        }
        if (node instanceof UnaryExpr unaryExpr) {
            collectTree.getUnaryExprs().add(unaryExpr);
        }
        if (node instanceof IfStmt ifStmt) {
            collectTree.getIfStatements().add(ifStmt);
        }
        if (node instanceof ForStmt forStmt) {
            collectTree.getForStatements().add(forStmt);
        }
        if (node instanceof ForEachStmt forEachStmt) {
            collectTree.getForEachStatements().add(forEachStmt);
        }
        if (node instanceof WhileStmt whileStmt) {
            collectTree.getWhileStatements().add(whileStmt);
        }
        if (node instanceof DoStmt doStmt) {
            collectTree.getDoStatements().add(doStmt);
        }
        if (node instanceof ReturnStmt returnStmt) {
            collectTree.getReturnStatements().add(returnStmt);
        }
        if (node instanceof TryStmt tryStmt) {
            collectTree.getTryStatements().add(tryStmt);
        }
        if (node instanceof SwitchStmt switchStmt) {
            collectTree.getSwitchStatements().add(switchStmt);
        }
        if (node instanceof SwitchExpr switchExpr) {
            SwitchStmt switchStmt = new SwitchStmt(switchExpr.getTokenRange().orElse(null), switchExpr.getSelector(), switchExpr.getEntries());
            collectTree.getSwitchStatements().add(switchStmt);
        }
        if (node instanceof MethodCallExpr methodCallExpr) {
            collectTree.getMethodCallExprs().add(methodCallExpr);
        }

        node.getChildNodes().forEach(e -> collectNodes(e, collectTree));
    }

    /**
     * A varargs parameter gets "[]" appended, so log(String... args) has parameter type
     * java.lang.String[].
     */
    private MethodSignature describeMethod(MethodDeclaration methodDecl) {
        String name = methodDecl.getNameAsString();
        List<String> qualifiedTypes = methodDecl.getParameters().stream().map(e -> {
            return resolveTypeName(e.getType(), e.isVarArgs());
        }).toList();
        String returnType = resolveTypeName(methodDecl.getType(), false);
        return new MethodSignature(name, qualifiedTypes, returnType);
    }

    /**
     * When resolution throws, the type text as written, such as a simple name, is used and logged
     * at warn.
     */
    private String resolveTypeName(Type type, boolean varArgs) {
        String qualifiedType;
        try {
            qualifiedType = typeName(type.resolve());
        } catch (RuntimeException ex) {
            // Fall back to the type as written in the source
            qualifiedType = type.asString();

            log.warn("Error getting the type {} - {}", qualifiedType, ex.getMessage());
        }
        return varArgs ? qualifiedType + "[]" : qualifiedType;
    }

    /**
     * void is mapped by hand; every other type is described after erasing a top-level type
     * variable.
     */
    private String typeName(ResolvedType resolvedType) {
        if (resolvedType instanceof ResolvedVoidType) {
            return "void";
        }
        return eraseTypeParameter(resolvedType).describe();
    }

    /**
     * Only a type variable or an array of one is erased, so T and T[] are described by their
     * erasure, while a type argument inside another type, as in List<T>, is left as is.
     */
    private static ResolvedType eraseTypeParameter(ResolvedType type) {
        if (type instanceof ResolvedTypeVariable ||
            (type instanceof ResolvedArrayType && ((ResolvedArrayType) type).getComponentType() instanceof ResolvedTypeVariable)) {
            type = type.erasure();
        }
        return type;
    }

}
