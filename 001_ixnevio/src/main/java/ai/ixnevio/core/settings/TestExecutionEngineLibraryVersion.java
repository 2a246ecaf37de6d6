/*
 * Pairs a TestExecutionEngineLibrary with a version string; the constructor accepts only that
 * type, which getLibrary casts back.
 */
package ai.ixnevio.core.settings;

public class TestExecutionEngineLibraryVersion extends LibraryVersion {

    public TestExecutionEngineLibraryVersion(TestExecutionEngineLibrary engineLibrary, String version) {
        super(engineLibrary, version);
    }

    @Override
    public TestExecutionEngineLibrary getLibrary() {
        return (TestExecutionEngineLibrary) library;
    }
}
