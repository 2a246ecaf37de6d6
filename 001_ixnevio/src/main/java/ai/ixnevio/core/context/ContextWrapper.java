/*
 * Per-project bundle of state that is bound to a thread through ExecutionContextHolder: the
 * project id, a wrapped class loader, caches for class wrappers and method metadata, and metadata
 * about the test class under analysis. Each instance builds its own caches, so cached data is
 * shared only by code running under the same wrapper.
 */
package ai.ixnevio.core.context;

import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.parser.TestClassBeingAnalysedMetaData;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@EqualsAndHashCode
public class ContextWrapper {

    private final String projectId;
    private final ClassLoaderWrapper classLoader;
    private final ClassWrapperCache classWrapperCache;
    private final MethodMetadataExtractorCache methodMetadataExtractorCache;
    private final TestClassBeingAnalysedMetaData testClassBeingAnalysedMetaData;

    public ContextWrapper(String projectId, ClassLoader classLoader) {
        // Defaults the test-class metadata to a new instance built with false.
        this(projectId, classLoader, new TestClassBeingAnalysedMetaData(false));
    }

    public ContextWrapper(
            String projectId,
            ClassLoader classLoader,
            TestClassBeingAnalysedMetaData testClassBeingAnalysedMetaData) {
        this.projectId = projectId;
        this.classLoader = new ClassLoaderWrapper(classLoader);
        // The caches are fresh per wrapper, and Lombok equality includes them along with the other
        // fields.
        this.classWrapperCache = new ClassWrapperCache();
        this.methodMetadataExtractorCache = new MethodMetadataExtractorCache();
        this.testClassBeingAnalysedMetaData = testClassBeingAnalysedMetaData;
    }
}
