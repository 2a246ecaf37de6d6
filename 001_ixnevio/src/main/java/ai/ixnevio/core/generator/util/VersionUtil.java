/*
 * Chooses the language-level template for generated code from the target Java version: the Java 9
 * template for versions above 8, and the Java 8 template otherwise.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.template.language.level.Java8LanguageLevelTemplate;
import ai.ixnevio.core.generator.template.language.level.Java9LanguageLevelTemplate;

import lombok.experimental.UtilityClass;

/**
 * Utility class for Java version related constraints
 */
@UtilityClass
public class VersionUtil {

	/**
	 * A null version falls back to the Java 8 template. For example, 11 gives
	 * Java9LanguageLevelTemplate, while 8 or 7 give Java8LanguageLevelTemplate.
	 */
	public static LanguageLevelTemplate getLanguageLevelTemplate(Integer javaVersion) {
        if (javaVersion == null) {
            return new Java8LanguageLevelTemplate();
        }
        if (javaVersion > 8) {
            return new Java9LanguageLevelTemplate();
        }
        return new Java8LanguageLevelTemplate();
    }
	
	
}
