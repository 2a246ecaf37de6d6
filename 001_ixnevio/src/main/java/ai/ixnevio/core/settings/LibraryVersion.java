package ai.ixnevio.core.settings;

import ai.ixnevio.test.commons.platform.Library;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A library (test, mocking, assertion or execution engine) together with its version. Subclasses
 * narrow getLibrary() to their own library enum.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public abstract class LibraryVersion extends Version {

    protected final Library library;

    protected LibraryVersion(Library library, String version) {
        super(version);
        this.library = library;
    }

    public Library getLibrary() {
        return library;
    }
}
