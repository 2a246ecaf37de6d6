/*
 * Assertion libraries, each with a display name and a fully qualified marker class name;
 * @FieldDefaults makes both fields public and final.
 */
package ai.ixnevio.core.settings;

import ai.ixnevio.test.commons.platform.Library;

import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PUBLIC, makeFinal = true)
@AllArgsConstructor
public enum AssertionLibrary implements Library {

    HAMCREST("Hamcrest", "org.hamcrest.Matchers");

    String library;
    String marker;

    public static AssertionLibrary getByLibrary(String library) {
        // Matching is exact and case-sensitive; an unknown or null name returns null.
        return Arrays.stream(values()).filter(en -> en.library.equals(library)).findFirst().orElse(null);
    }
}
