/*
 * Maps the mock preference file to and from JSON with Jackson. Reading goes through the annotated
 * constructor, which accepts two key names for each set and copies the chosen set into a new
 * HashSet. Writing outputs the note and the two sets in the listed order.
 */
package ai.ixnevio.core.settings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashSet;
import java.util.Set;

import static ai.ixnevio.core.settings.Constants.MOCK_PREFERENCES_NOTE;

/**
 * Configuration class for managing mock preferences.
 * This class defines the packages that should or should not be mocked in unit tests,
 * supporting both configuration-driven and default settings.
 * <p>
 * The Jackson annotations are used to map JSON properties to the Java fields for deserialization.
 *
 */
@JsonPropertyOrder({"note", "classesAndPackagesNotToMock", "classesAndPackagesToMock"})
public class MockPreferencesConfig {
    private final String note;
    private final Set<String> classesAndPackagesNotToMock;
    private final Set<String> classesAndPackagesToMock;

    // A missing note key leaves the note null; the default note is set only by the no-argument
    // constructor.
    @JsonCreator
    public MockPreferencesConfig(
            @JsonProperty("note") String note,
            @JsonProperty("classesAndPackagesNotToMock") Set<String> classesAndPackagesNotToMock,
            @JsonProperty("classesAndPackagesToMock") Set<String> classesAndPackagesToMock,
            @JsonProperty("packagesToNotMock") Set<String> packagesToNotMock,
            @JsonProperty("packagesToMock") Set<String> packagesToMock) {

        this.note = note;
        this.classesAndPackagesNotToMock = getPackages(classesAndPackagesNotToMock, packagesToNotMock);
        this.classesAndPackagesToMock = getPackages(classesAndPackagesToMock, packagesToMock);
    }

    public MockPreferencesConfig() {
        this.note = MOCK_PREFERENCES_NOTE;
        this.classesAndPackagesNotToMock = new HashSet<>();
        this.classesAndPackagesToMock = new HashSet<>();
    }

    @JsonIgnore
    private Set<String> getPackages(Set<String> classesAndPackages, Set<String> packages) {
        if (classesAndPackages != null) {
            return new HashSet<>(classesAndPackages);
        }
        if (packages != null) {
            return new HashSet<>(packages);
        }
        return new HashSet<>();
    }

    public String getNote() {
        return note;
    }

    public Set<String> getClassesAndPackagesNotToMock() {
        return classesAndPackagesNotToMock;
    }

    public Set<String> getClassesAndPackagesToMock() {
        return classesAndPackagesToMock;
    }
}
