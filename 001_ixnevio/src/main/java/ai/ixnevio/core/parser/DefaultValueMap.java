/*
 * Fixed table of default field values for a few known classes, filled once when the class loads
 * and read by class and field name.
 */
package ai.ixnevio.core.parser;

import java.util.HashMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DefaultValueMap {
    /**
     * Outer key is the fully qualified class name, inner key the field name.
     */
    private static final Map<String, Map<String, Object>> defaultValuesMap = new HashMap<>();

    static {
        fillDefaultValuesMap();
    }

    private static void fillDefaultValuesMap() {
        // Initialize default values for different classes

        Map<String, Object> pageDefaults = new HashMap<>();
        pageDefaults.put("pageSize", 1);
        defaultValuesMap.put("org.springframework.data.domain.PageRequest", pageDefaults);

        fillMultipartFileDefaults();
    }

    private static void fillMultipartFileDefaults() {
        Map<String, Object> multipartFileDefaults = new HashMap<>();
        multipartFileDefaults.put("name", "file");
        // Uses the platform default charset to turn the text into bytes.
        multipartFileDefaults.put("content", "content".getBytes());
        defaultValuesMap.put("org.springframework.mock.web.MockMultipartFile", multipartFileDefaults);
    }

    /**
     * Gives null both when the class has no defaults and when the class is known but the field is
     * not, e.g. PageRequest with pageSize gives 1.
     */
    public static Object getDefaultValue(String classKey, String fieldKey) {
        Map<String, Object> classDefaults = defaultValuesMap.get(classKey);
        if (classDefaults != null) {
            return classDefaults.get(fieldKey);
        }
        return null; // Return null if no defaults are found
    }
}
