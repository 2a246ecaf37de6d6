/*
 * Assembles the source text sent in a prompt. It is either one refined method plus the fields of
 * its return type class, or a whole class read from the prefixPath source tree. For classes that
 * are not enums, it appends one level of superclass source and the source of every enum used as a
 * parameter of a public method or constructor. The caller's enumClassAdded set is shared across
 * these recursive calls, so each enum is written once per prompt. The set must therefore be
 * mutable.
 */
package ai.ixnevio.core.fulltestgeneration.request.prompt;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.fulltestgeneration.request.SourceCodeProcessor;
import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.type.Type;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Executable;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds prompt source code
 */
@Slf4j
public class PromptSourceCodeBuilder {
    /**
     * sourceFilePath drives the method-level path. prefixPath roots every file read by
     * readSourceCode.
     */
    private final TestFileMetadata testConfiguration;

    public PromptSourceCodeBuilder(TestFileMetadata testConfiguration) {
        this.testConfiguration = testConfiguration;
    }

    /**
     * Returns source code for Prompt.
     * In case of method level it appends the return type class code; for non-enum classes
     * the super class and enum class code are appended as well.
     *
     * @param clazz                     Class of source code
     * @param level                     Super class level
     * @param enumClassAdded            Already added enum classes
     * @param method                    method to process
     * @param fullyQualifiedReturnType  return type of method
     * @return                          source code to be send to prompt
     */
    public String getPromptSourceCodeForPublicMethod(
            Class<?> clazz, int level, Set<String> enumClassAdded,
            MethodDeclaration method,
            String fullyQualifiedReturnType
    ) {
        String sourceCode;

        // clazz must be non-null even when a method is given, because the enum check and the
        // superclass and enum steps below all use it.
        if (method != null) {
            SourceCodeProcessor sourceCodeProcessor = new SourceCodeProcessor();
            try {
                sourceCode = sourceCodeProcessor.fetchRefinedPublicMethodSourceCode(testConfiguration.sourceFilePath(), method);
                String returnTypeClassCode = getReturnTypeSourceCode(method, fullyQualifiedReturnType);
                if (!returnTypeClassCode.isEmpty()) {
                    // The return type section is added only when readSourceCode found and parsed
                    // the type's file.
                    sourceCode += "\n// Method return type class:\n" + returnTypeClassCode;
                }
            } catch (IOException e) {
                log.error("Failed to read specific method code:{}", method.getName(), e);
                // A read failure returns "" at once, with no superclass or enum sections.
                return "";
            }
        } else {
            // A whole-class read keeps methods and comments, unlike the trimmed return type read.
            sourceCode = readSourceCode(clazz, false, false);
        }
        // Enums return before the superclass and enum steps, which ends the recursion started from
        // processExecutableParams.
        if (clazz.isEnum()) {
            return sourceCode;
        }
        // readSourceCode returns "" at worst, so a null here can only come from
        // fetchRefinedPublicMethodSourceCode.
        if (sourceCode != null) {
            sourceCode += processSuperClass(clazz, level, enumClassAdded);
            sourceCode += processEnumClasses(clazz, enumClassAdded);

            return sourceCode;
        }

        return null;
    }

    /**
     * Any exception, not just an I/O error, is logged and gives null.
     */
    public CompilationUnit getSourceCodeCompilationUnit() {
        SourceCodeProcessor sourceCodeProcessor = new SourceCodeProcessor();
        try {
            return sourceCodeProcessor.fetchSourceCodeForFile(testConfiguration.sourceFilePath());
        } catch (Exception ex) {
            log.error("Failed to load source code file, Exception: ", ex);
        }

        return null;
    }

    private String processSuperClass(Class<?> clazz, int level, Set<String> enumClassAdded) {
        // Limits the depth to one superclass. A call with level 0 becomes 1 and reads the
        // superclass with level 1. Inside that call, 1 becomes 2 and stops.
        if (++level > 1) {
            return "";
        }

        Class<?> superClass = clazz.getSuperclass();
        // Interfaces and Object have no useful superclass here (null or Object), so nothing is
        // appended.
        if (superClass != null && !superClass.equals(Object.class)) {
            return "\n// Super Class code:\n" + getPromptSourceCodeForPublicMethod(superClass, level, enumClassAdded, null, "");
        }

        return "";
    }

    /**
     * getMethods and getConstructors return public members only, and getMethods includes inherited
     * ones. When no new enum is found, no "ENUM code" header is written.
     */
    private String processEnumClasses(Class<?> clazz, Set<String> enumClassAdded) {
        StringBuilder result = new StringBuilder();
        processExecutableParams(clazz.getMethods(), result, enumClassAdded);
        processExecutableParams(clazz.getConstructors(), result, enumClassAdded);

        return StringUtils.isEmpty(result) ? "" : "\n// ENUM code:\n" + result;
    }

    private void processExecutableParams(Executable[] executables, StringBuilder result, Set<String> enumClassAdded) {
        for (Executable executable : executables) {
            Class<?>[] paramTypes = executable.getParameterTypes();
            for (Class<?> paramType : paramTypes) {
                // Keys are binary class names, and the set is updated before recursing. An enum
                // seen through the superclass step is therefore not repeated for the subclass.
                if (paramType.isEnum() && !enumClassAdded.contains(paramType.getName())) {
                    enumClassAdded.add(paramType.getName());
                    // Level 0 and a null method read the enum's whole file. The enum check then
                    // returns it without further recursion.
                    result.append(getPromptSourceCodeForPublicMethod(paramType, 0, enumClassAdded, null, ""))
                            .append("\n");
                }
            }
        }
    }

    /**
     * It processes the return type of the method and returns the source code of the return type class like DTO or Model Classes
     * @param method                    method to process
     * @param fullyQualifiedReturnType  return type of method
     * @return                          source code of the return type class like DTO or Model Classes
     */
    private String getReturnTypeSourceCode(MethodDeclaration method, String fullyQualifiedReturnType) {
        Type returnType = method.getType();
        // A void return gives "". A failed lookup or read is logged at info level and also gives
        // "".
        if (!returnType.isVoidType()) {
            try {
                ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(fullyQualifiedReturnType);
                Class<?> returnTypeClass = classWrapper.getReferenceClass();
                // Methods and comments are stripped, so a DTO contributes only its fields,
                // constructors and nested types.
                return readSourceCode(returnTypeClass, true, true);
            } catch (Exception e) {
                log.info("Failed to process return type for method: {}", method.getNameAsString(), e);
            }
        }
        return "";
    }

    /**
     * Reads the class source file without imports and package declaration,
     * optionally removing methods and comments.
     */
    private String readSourceCode(Class<?> clazz, boolean removeMethods, boolean removeComments) {
        // Nested classes live in their outer class's file. For a.b.Outer$Inner the loop reaches
        // a.b.Outer, and the path becomes prefixPath + "a/b/Outer.java". prefixPath must end with
        // a separator because it is joined directly.
        Class<?> topLevelClass = clazz;
        while (topLevelClass.getEnclosingClass() != null) {
            topLevelClass = topLevelClass.getEnclosingClass();
        }
        String relativeFilePath = topLevelClass.getName().replace('.', '/') + ".java";
        String filePath = testConfiguration.prefixPath() + relativeFilePath;

        StringBuilder stringBuilder = new StringBuilder();

        JavaParser javaParser = new JavaParser();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            ParseResult<CompilationUnit> parseResult = javaParser.parse(fis);
            if (parseResult.isSuccessful() && parseResult.getResult().isPresent()) {
                CompilationUnit cu = parseResult.getResult().get();
                // Imports and the package line are removed, so only type declarations reach the
                // prompt. For a nested class, the whole outer file is included.
                cu.getImports().clear();
                cu.getPackageDeclaration().ifPresent(Node::remove);
                if (removeMethods) {
                    cu.findAll(MethodDeclaration.class).forEach(Node::remove);
                }

                if (removeComments) {
                    cu.getAllContainedComments().forEach(Node::remove);
                }

                stringBuilder.append(cu);

                return stringBuilder.toString();
            }
        } catch (IOException e) {
            log.error("Failed to get Source code for :{}", filePath, e);
        }

        // Reached when the file is missing, unreadable or fails to parse.
        return "";
    }
}
