/*
 * Pairs an AssertionLibrary with a version string; the constructor accepts only that type, which
 * getLibrary casts back.
 */
package ai.ixnevio.core.settings;

public class AssertionLibraryVersion extends LibraryVersion {

    public AssertionLibraryVersion(AssertionLibrary assertionLibrary, String version) {
        super(assertionLibrary, version);
    }

    @Override
    public AssertionLibrary getLibrary() {
        return (AssertionLibrary) library;
    }
}
