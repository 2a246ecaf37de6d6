/*
 * Sets up a generated WebFlux test class. It adds the imports, annotates the class with
 * WebFluxTest pointing at the class under test, and adds a private autowired WebTestClient field
 * named webTestClient.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.settings.TestLibraryVersion;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class SpringWebFluxMockitoJunit5TestRenderer extends SpringWebMvcMockitoJunit5TestRenderer {

    public SpringWebFluxMockitoJunit5TestRenderer(String testClassName, TestTemplate template, TestLibraryVersion testLibraryVersion, TestOutputData outputData) {
        super(testClassName, template, testLibraryVersion, outputData);
    }

    /**
     * Replaces the parent's MVC setup; the field name webTestClient must match the invoked object
     * name used by the WebFlux statement producer.
     */
    @Override
    public void renderInitial() {
        String autowired = "org.springframework.beans.factory.annotation.Autowired";
        String webTestClient = "org.springframework.test.web.reactive.server.WebTestClient";
        String webFluxTest = "org.springframework.boot.test.autoconfigure.web.reactive.WebFluxTest";

        //add imports
        ImportUtil.addImportToCompilationUnit(autowired, outputData);
        ImportUtil.addImportToCompilationUnit(webTestClient, outputData);

        //add annotations
        NormalAnnotationExpr normalAnnotationExpr = outputData.getClassOrInterfaceDeclaration().addAndGetAnnotation(
                GeneratorClassUtil.extractClassNameForImport(webFluxTest, outputData)
        );
        // The value is the extracted name of the class under test plus .class, which limits the
        // WebFlux test context to that controller.
        normalAnnotationExpr.addPair("value", ClassUtil.extractClassName(outputData.getClassBeingTest())
                + ".class");

        //add @Autowired webTestClient
        FieldDeclaration fieldDeclaration = outputData.getClassOrInterfaceDeclaration().
                addField(GeneratorClassUtil.extractClassNameForImport(webTestClient, outputData), "webTestClient",
                        Modifier.Keyword.PRIVATE);
        // The annotation goes on the field rather than the class, so Spring injects the client
        // into the test instance.
        fieldDeclaration.addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(autowired, outputData));
    }
}
