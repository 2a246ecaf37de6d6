/*
 * Pairs a MockingLibrary with a version string; the constructor accepts only that type, which
 * getLibrary casts back.
 */
package ai.ixnevio.core.settings;

public class MockingLibraryVersion extends LibraryVersion {

    public MockingLibraryVersion(MockingLibrary mockingLibrary, String version) {
        super(mockingLibrary, version);
    }

    @Override
    public MockingLibrary getLibrary() {
        return (MockingLibrary) library;
    }
}
