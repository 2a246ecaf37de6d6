/*
 * Produces the source unit sent to the LLM for one method path. It loads the class's compilation
 * unit, rewrites it through UnitRewriteContext using the path's branches, then renames
 * identifiers.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.source.SourceExtractorHolder;

import com.github.javaparser.ast.CompilationUnit;

import java.util.Comparator;
import java.util.Map;

public class MethodUnitBuilder {

	private final Path path;
	private final ClassModel model;
	private final String signature;
	private final ClassLoader classLoader;

	public MethodUnitBuilder(
			Path path,
			ClassModel model,
			String signature,
			ClassLoader classLoader) {
		this.path = path;
		this.model = model;
		this.signature = signature;
		this.classLoader = classLoader;
	}

	public CompilationUnit buildCompilationUnit(Map<String, String> customMap) {
		CompilationUnit cu;

		// Throws NoSuchElementException when no method in the model has the given signature; with
		// duplicates, the first one wins.
		MethodCallInfo mci = model.getMethods().stream()
				.map(MethodWithPaths::getInfo)
				.filter(methodInfo -> methodInfo.getSignature().equals(signature))
				.findFirst()
				.orElseThrow();

		UnitRewriteContext rewriteContext = new UnitRewriteContext(SignatureUtil.buildJavaMethodSignature(mci), mci);
		cu = SourceExtractorHolder.getExtractor().extract(classLoader, model.getClassInformation()).getCompilationUnit();
		// Branches are handed over in ascending line-number order.
		cu = rewriteContext.handle(cu, path.getBranches().stream()
				.sorted(Comparator.comparing(BranchExpression::getLineNumber))
				.toList());
		NameGenerator nameGenerator = new NameGenerator();
		// renameUnit receives the caller's map, which LLMValueFiller later reads as the
		// parameter-name mapping.
		return nameGenerator.renameUnit(cu, customMap);
	}

}
