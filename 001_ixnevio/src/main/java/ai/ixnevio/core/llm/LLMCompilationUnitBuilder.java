package ai.ixnevio.core.llm;

import ai.ixnevio.core.llm.util.AbstractMethodUtil;
import ai.ixnevio.core.llm.util.LLMUtil;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;
import ai.ixnevio.core.parser.source.CompilationUnitFactory;
import ai.ixnevio.core.parser.source.SourceCodeExtractorHelper;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class LLMCompilationUnitBuilder {

    private final Path path;

    private final ClassModel classModel;

    private final String sourceCodeMethodSignature;

    private final String constructorSignature;


    public LLMCompilationUnitBuilder(Path path, ClassModel classModel, String sourceCodeMethodSignature, String constructorSignature) {
        this.path = path;
        this.classModel = classModel;
        this.sourceCodeMethodSignature = sourceCodeMethodSignature;
        this.constructorSignature = constructorSignature;
    }

    public CompilationUnit getLlmCompilationUnit(Map<String, String> obfuscationMap) {
        CompilationUnit abstractMethod =  getLlmMethod();
        if(LLMUtil.getObfuscationOption()) {
            Obfuscator obfuscator = new Obfuscator();
            obfuscator.obfuscate(abstractMethod, obfuscationMap);
        }

        return abstractMethod;
    }

    private CompilationUnit getLlmMethod() {
        // orElseThrow makes a missing method fatal: if no method's source code signature equals
        // the one given, NoSuchElementException is thrown. A missing constructor, by contrast, is
        // tolerated and becomes an empty signature below.
        MethodCallInfo methodCallInfo = classModel.getMethods()
                .stream()
                .map(MethodWithPaths::getInfo)
                .filter(info -> info.getSourceCodeSignature().equals(sourceCodeMethodSignature))
                .findFirst()
                .orElseThrow();

        Optional<MethodCallInfo> consMethodCallInfo = classModel.getConstructors()
                .stream()
                .filter(info -> info.getSignature().equals(constructorSignature))
                .findFirst();


        String className = classModel.getClassInformation().getSimpleName();

        CompilationUnit sourceCode = new CompilationUnitFactory()
                .create(SourceCodeExtractorHelper.findSourceCodeFile(classModel.getFullClassName()));

        // Only InternalMethodCall dependencies whose instructions were evaluated contribute; all
        // others map to null and are filtered out, and collecting into a Set drops repeated
        // signatures.
        Set<String> publicMethodsEvaluated = this.path.getAllDependencies()
                .stream()
                .<String>map(dependency -> {
                    if (dependency instanceof InternalMethodCall internalMethodCall && internalMethodCall.isInstructionsWereEvaluated()) {
                        return SignatureUtil.buildJavaMethodSignature(internalMethodCall.getMethod(), false, className);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        String methodSignature = SignatureUtil.buildJavaMethodSignature(methodCallInfo, false, className);
        String constructorJavaSignature = consMethodCallInfo
                .map(callInfo -> SignatureUtil.buildJavaMethodSignature(callInfo,true, className))
                .orElse("");

        CompilationUnit compilationUnit = new LLMMethodCreator(methodSignature,
                methodCallInfo, constructorJavaSignature, path.getTargetObject().getBranches(), publicMethodsEvaluated)
                .createLLMMethod(sourceCode, sortBranches(this.path.getBranches()));

        return enhanceAbstractMethodForLLM(sourceCode, compilationUnit);
    }

    /**
     * Groups consecutive branches that share an internal method name and sorts each run by line
     * number, keeping the runs in their original order; a name that reappears later starts a new
     * run. Example: A@10, A@5, B@3, A@2 becomes A@5, A@10, B@3, A@2.
     */
    private List<BranchExpression> sortBranches(List<BranchExpression> rawList) {
        String lastInternalMethod = null;
        List<BranchExpression> sortedList = new ArrayList<>();
        List<BranchExpression> tempList = new ArrayList<>();

        for (BranchExpression branchExpr : rawList) {
            if(Objects.equals(lastInternalMethod, branchExpr.getInternalMethodName())) {
                tempList.add(branchExpr);
                continue;
            }

            // On a name change the finished run is flushed before the new run starts; the first
            // change flushes an empty list, which adds nothing.
            sortedList.addAll(tempList.stream().sorted(Comparator.comparing(BranchExpression::getLineNumber)).toList());
            tempList.clear();
            lastInternalMethod = branchExpr.getInternalMethodName();
            tempList.add(branchExpr);
        }

        // Flushes the final run, which the loop itself never reaches.
        sortedList.addAll(tempList.stream().sorted(Comparator.comparing(BranchExpression::getLineNumber)).toList());

        return sortedList;
    }

    /**
     * The same compilationUnit object passed in is returned after both steps run on it: static
     * blocks first, then restructuring.
     */
    private static CompilationUnit enhanceAbstractMethodForLLM(CompilationUnit sourceCode, CompilationUnit compilationUnit) {
        StaticBlocksForAbstractMethodCreator staticBlocksForAbstractMethodCreator = new StaticBlocksForAbstractMethodCreator(sourceCode, compilationUnit);
        staticBlocksForAbstractMethodCreator.addBlocksToAbstractMethod();
        AbstractMethodUtil.restructureAbstractMethodCompilationUnit(
                compilationUnit);

        return compilationUnit;
    }

}
