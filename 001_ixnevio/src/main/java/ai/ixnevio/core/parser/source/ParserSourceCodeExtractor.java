/*
 * Locates a class's .java file under a list of source roots and caches its parse per class name.
 * getParsedSourceCode first resolves the path through findSourceCodeFile. It then reuses the
 * cached ParsedSourceCode unless the file's modification time is newer than the recorded one.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.common.util.ClassUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

public class ParserSourceCodeExtractor {

    public static final String STR_RELATIVE_PATH_SLASH = "/";

    /**
     * The cache key is the fully qualified class name, so two classes sharing one source file get
     * separate entries.
     */
    private final Map<String, ParsedSourceCodeInfo> parsedSourceCodes = new HashMap<>();

    @Getter
    private final List<String> sourceDirectories;

    public ParserSourceCodeExtractor(final List<String> sourceDirectories) {
        this.sourceDirectories = sourceDirectories;
    }

    /**
     * Returns null when no root contains the file. For example, an entry stored with lastChange
     * 1000 is reused while lastModified() stays 1000, and is reparsed once it reads 1500.
     */
    public synchronized ParsedSourceCode getParsedSourceCode(final String className, final String sourceFile) {
        final String absolutePath = findSourceCodeFile(className, sourceFile);
        if (absolutePath == null) {
            return null;
        }
        // the file could have been modified, recheck
        final var sourceCodeFile = new File(absolutePath);
        if (!parsedSourceCodes.containsKey(className) ||
                (parsedSourceCodes.get(className).getLastChange() < sourceCodeFile.lastModified())) {
            final var parsedSourceCode = new ParsedSourceCode(className, absolutePath);
            parsedSourceCodes.put(className, new ParsedSourceCodeInfo(parsedSourceCode, sourceCodeFile.lastModified()));
            return parsedSourceCode;
        } else {
            return parsedSourceCodes.get(className).getParsedSourceCode();
        }
    }

    /**
     * Builds a path from the package of className plus either the short class name with .java or
     * the given sourceFile. It tries the roots in list order, skipping roots that do not exist,
     * and returns the first file found, or null. For example, com.a.Foo with a null sourceFile
     * under root src gives the absolute src path followed by /com/a/Foo.java.
     */
    public String findSourceCodeFile(final String className, final String sourceFile) {
        final String packageName = ClassUtil.extractPackageName(className);
        final String shortClassName = ClassUtil.extractClassName(className);
        final String relativeFilePath;
        if (sourceFile == null) {
            relativeFilePath = STR_RELATIVE_PATH_SLASH + packageName.replace(".", "/") + "/" + shortClassName
                    + ".java";
        } else {
            relativeFilePath = STR_RELATIVE_PATH_SLASH + packageName.replace(".", "/") + "/" + sourceFile;
        }
        for (final String path : sourceDirectories) {
            final var sourceCodeDirectory = new File(path);
            if (sourceCodeDirectory.exists()) {
                final var sourceCodeFile = new File(sourceCodeDirectory.getAbsolutePath() + relativeFilePath);
                if (sourceCodeFile.exists()) {
                    return sourceCodeFile.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
