/*
 * Lists three test libraries, each with a display name, its Test annotation name as marker, and a
 * priority number. Lombok's @Getter supplies getLibrary and getMarker for Library.
 */
package ai.ixnevio.test.commons.platform;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum TestLibrary implements Library {
    JUNIT5("JUnit 5", "org.junit.jupiter.api.Test", 1), JUNIT4("JUnit 4", "org.junit.Test", 3), TESTNG("TestNG", "org.testng.annotations.Test", 2);

    public static TestLibrary getByLibrary(String library) {
        // Exact, case-sensitive match on the display name, such as "JUnit 5"; null when none
        // matches.
        return Arrays.stream(TestLibrary.values()).filter(en -> en.getLibrary().equals(library)).findFirst().orElse(null);
    }

    public final String library;
    public final String marker;
    public final int priority;
}
