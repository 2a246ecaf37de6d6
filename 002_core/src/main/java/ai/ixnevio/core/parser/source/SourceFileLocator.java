/*
 * Finds the source file of a fully qualified class under a list of source roots and hands out one
 * JavaSourceParser per class name. loadSource takes the name and source-file name from a
 * ClassInformation; loadSourceByName checks the cache, resolves the path and builds the parser. An
 * unresolved class returns null and is not cached, so a later call searches the roots again.
 */
package ai.ixnevio.core.parser.source;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.parser.asm.ClassInformation;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceFileLocator {

    public static final String PATH_SEPARATOR = "/";

    /**
     * Keyed by class name, not file, so two classes in one file get separate parsers; only the
     * synchronized load methods touch it.
     */
    private final Map<String, JavaSourceParser> sourceCache = new HashMap<>();
    private final List<String> sourceRoots;

    public SourceFileLocator(List<String> sourceRoots) {
        this.sourceRoots = sourceRoots;
    }

    public synchronized JavaSourceParser loadSource(ClassLoader classLoader, ClassInformation clazz) {
        return loadSourceByName(classLoader, clazz.getCompleteName(), clazz.getSourceFile());
    }

    /**
     * A cached parser is returned even for a different class loader, since the key is the name
     * alone.
     */
    public synchronized JavaSourceParser loadSourceByName(ClassLoader classLoader, String className, String classSourceFile) {
        if (sourceCache.containsKey(className)) {
            return sourceCache.get(className);
        }
        String sourceFile = resolveSourceFile(className, classSourceFile);
        if (sourceFile == null) {
            return null;
        }
        JavaSourceParser parserSource = new JavaSourceParser(classLoader, className, sourceFile);
        sourceCache.put(className, parserSource);
        return parserSource;
    }

    /**
     * Joins the package as directories with either ClassName.java or the recorded source-file
     * name; with package org.example, class Foo and no source file, the path is
     * "/org/example/Foo.java". Roots are tried in list order, missing root directories are
     * skipped, and the first existing file wins; null when none exists.
     */
    public String resolveSourceFile(String classNameQualified, String classSourceFile) {
        String packageName = ClassUtil.extractPackageName(classNameQualified);
        String className = ClassUtil.extractClassName(classNameQualified);
        String sourceFilePath;
        if (classSourceFile == null) {
            sourceFilePath = PATH_SEPARATOR + packageName.replace(".", PATH_SEPARATOR) +
                    PATH_SEPARATOR + className + ".java";
        } else {
            sourceFilePath = PATH_SEPARATOR + packageName.replace(".", PATH_SEPARATOR) +
                    PATH_SEPARATOR + classSourceFile;
        }
        for (String module : this.sourceRoots) {
            File moduleSourceDir = new File(module);
            if (moduleSourceDir.exists()) {
                File sourceFile = new File(moduleSourceDir.getAbsolutePath() + sourceFilePath);
                if (sourceFile.exists()) {
                    return sourceFile.getAbsolutePath();
                }
            }
        }
        return null;
    }
}
