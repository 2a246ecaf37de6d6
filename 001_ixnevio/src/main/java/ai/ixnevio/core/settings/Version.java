package ai.ixnevio.core.settings;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A version string as the user or the build gave it, e.g. "5.9.2"; null when unknown.
 */
@ToString
@EqualsAndHashCode
public abstract class Version {

    protected final String version;

    protected Version(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
