/*
 * JSON-bound mock settings: a note and two sets of class or package names. Jackson builds it
 * through the @JsonCreator constructor, which accepts both the current property names and the
 * legacy packagesToNotMock and packagesToMock. Only the three current fields have getters, so
 * serializing writes them in the declared order, and a file read with legacy names is written back
 * with current names.
 */
package ai.ixnevio.core.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

@Getter
@JsonPropertyOrder({"note", "classesAndPackagesNotToMock", "classesAndPackagesToMock"})
public class MockPreferencesConfig {
    private final String note;
    private final Set<String> classesAndPackagesNotToMock;
    private final Set<String> classesAndPackagesToMock;

    @JsonCreator
    public MockPreferencesConfig(@JsonProperty("note") String note,
                                 @JsonProperty("classesAndPackagesNotToMock") Set<String> classesAndPackagesNotToMock,
                                 @JsonProperty("classesAndPackagesToMock") Set<String> classesAndPackagesToMock,
                                 @JsonProperty("packagesToNotMock") Set<String> oldPackagesToNotMock,
                                 @JsonProperty("packagesToMock") Set<String> oldPackagesToMock) {
        this.note = note;
        // Example: JSON with only packagesToNotMock set to [a] gives classesAndPackagesNotToMock
        // {a}. When both keys are present, the new one wins and the legacy list is dropped, not
        // merged.
        this.classesAndPackagesNotToMock = getPackages(classesAndPackagesNotToMock, oldPackagesToNotMock);
        this.classesAndPackagesToMock = getPackages(classesAndPackagesToMock, oldPackagesToMock);
    }

    // Builds a config with the standard note and two empty sets.
    public MockPreferencesConfig() {
        this.note = Constants.MOCK_PREFERENCES_NOTE;
        this.classesAndPackagesNotToMock = new HashSet<>();
        this.classesAndPackagesToMock = new HashSet<>();
    }

    // Prefers the current property names and falls back to the legacy ones.
    @JsonIgnore
    private Set<String> getPackages(Set<String> newPackages, Set<String> oldPackages) {
        // Copies into a fresh HashSet so the config does not share the parsed set; an empty but
        // non-null new set still wins over a non-empty legacy one.
        if (newPackages != null) {
            return new HashSet<>(newPackages);
        } else if (oldPackages != null) {
            return new HashSet<>(oldPackages);
        } else {
            return new HashSet<>();
        }
    }
}
