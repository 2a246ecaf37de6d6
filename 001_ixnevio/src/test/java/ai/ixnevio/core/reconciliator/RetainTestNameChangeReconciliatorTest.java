/*
 * Checks the reconciliation of path identifiers. The YAML reconciliator handlers compare a saved
 * and a fresh TestInputParameters against a parsed saved test class.
 * ReconciliatorUtil.reconcilePathIdentifier copies a saved user-chosen name onto the fresh path
 * with the same name. Helpers build inputs for one method from path names and read back each
 * path's user-generated test name, in order.
 */
package ai.ixnevio.core.reconciliator;

import static org.assertj.core.api.Assertions.assertThat;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Path identifiers of a new YAML reconciled against the saved one and the saved test class: a
 * test method the user renamed keeps its name for its path.
 */
class RetainTestNameChangeReconciliatorTest {

    /**
     * Each generated method names its path in braces in its Javadoc; userNameForAbove does not
     * match its path name, copyOfPathCopied contains its path name, and userHelper has no such
     * Javadoc.
     */
    private static final CompilationUnit SAVED_TEST = StaticJavaParser.parse("""
            class PriceServiceIxnevioGeneratedTest {
                /** Ixnevio generated test for path {pathAbove} */
                void userNameForAbove() {}

                /** Ixnevio generated test for path {pathCopied} */
                void copyOfPathCopied() {}

                void userHelper() {}
            }
            """);

    @Test
    void renamedMethodNamesItsPathWhileCopiesAndUnknownPathsKeepTheirNames() {
        TestInputParameters saved = inputs(path("pathAbove"), path("pathCopied"));
        TestInputParameters fresh = inputs(path("pathAbove"), path("pathCopied"), path("pathNew"));

        // Every handler from the factory is applied in turn, and both saved and fresh are checked
        // afterwards, because handlers may change either one.
        ReconciliatorHandlerFactory.getYamlReconciliatorHandlers()
                .forEach(handler -> handler.reconcileYaml(SAVED_TEST, saved, fresh));

        // pathAbove takes the name of its renamed method, while pathCopied ends up named by its
        // own id and not by copyOfPathCopied.
        assertThat(userNames(saved)).containsExactly("userNameForAbove", "pathCopied");
        // pathNew appears in neither the saved class nor the saved inputs, so it is named by its
        // own id, and the two shared paths take the same names as in saved.
        assertThat(userNames(fresh)).containsExactly("userNameForAbove", "pathCopied", "pathNew");
    }

    @Test
    void savedUserNameCarriesOverToTheNewPathOfTheSameName() {
        PathInputParameters savedPath = path("pathAbove");
        savedPath.setUserGeneratedTestPathName("chosenByUser");
        TestInputParameters fresh = inputs(path("pathAbove"), path("pathNew"));

        // The saved name chosenByUser moves to the fresh path whose name, pathAbove, matches;
        // pathNew has no match and keeps its id.
        ReconciliatorUtil.reconcilePathIdentifier(fresh, inputs(savedPath));

        assertThat(userNames(fresh)).containsExactly("chosenByUser", "pathNew");
    }

    private static PathInputParameters path(String name) {
        // Only the path name is set; the remaining constructor arguments are empty lists, false or
        // null.
        return new PathInputParameters(name, null, List.of(), List.of(), false, null, null, null);
    }

    private static TestInputParameters inputs(PathInputParameters... paths) {
        // Every inputs call uses the same method and target class, so saved and fresh sets differ
        // only in their paths.
        MethodInfo price = new MethodInfo("price", "public int price(String code)", "int", null, List.of(), List.of(), null);
        return new TestInputParameters(new TargetClass("ai.ixnevio.core.generator.fixture.PriceService"),
                List.of(new MethodInputParameters(price, List.of(paths))));
    }

    private static List<String> userNames(TestInputParameters parameters) {
        // Only the first method is read, because inputs always builds exactly one.
        return parameters.getMethods().get(0).getPaths().stream()
                .map(PathInputParameters::getUserGeneratedTestPathName).toList();
    }
}
