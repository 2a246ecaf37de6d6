package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.variables.TypeReference;

/**
 * Utility for Resolving type names
 **/
public class TypeNameResolver {

    private final ClassLoader classLoader;

    public TypeNameResolver(ClassLoader classLoader) {

        this.classLoader = classLoader;
    }


    /**
     * Returns the class name for the given fully qualified class name. If the class is imported, then the simple name
     * associated with the class is returned, else the fully qualified class name is returned
     *
     * @param typeName         Fully qualified name of class
     * @param testOutputData   Data required for generating test
     * @return simple or fully qualified name of class
     */
    public String resolveTypeName(String typeName, TestOutputData testOutputData) {

        // A fresh manager is made per call; it holds only the loader.
        var importManager = new ImportManager(classLoader);
        // Without test data, no import is recorded and the simple name is returned.
        if(testOutputData == null){
            return ClassUtil.extractClassName(typeName);
        }
        importManager.addTypeIfNeeded(typeName, testOutputData);
        // The simple name is used only when the type is imported. Otherwise the fully qualified
        // name keeps the generated code compiling.
        return TypeReference.getOrCreate(typeName, testOutputData).isImported()
                ? ClassUtil.extractClassName(typeName)
                : typeName;
    }
}
