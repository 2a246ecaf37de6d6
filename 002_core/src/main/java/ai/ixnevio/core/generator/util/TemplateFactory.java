/*
 * Chooses the language-level template for generated tests. Java versions above 8 get
 * Java9LanguageLevelTemplate, while null and versions of 8 or lower get
 * ModernLanguageLevelTemplate. For example, 11 yields the Java 9 template and 8 the modern one.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.generator.template.bean.LanguageLevelTemplate;
import ai.ixnevio.core.generator.template.language.level.Java9LanguageLevelTemplate;
import ai.ixnevio.core.generator.template.language.level.ModernLanguageLevelTemplate;

public final class TemplateFactory {

	private TemplateFactory() {
		// This is a utility class and cannot be instantiated
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	public static LanguageLevelTemplate forJavaVersion(ClassLoader classLoader, Integer javaVersion) {
		if (javaVersion == null) {
			return new ModernLanguageLevelTemplate(classLoader);
		}
		if (javaVersion > 8) {
			return new Java9LanguageLevelTemplate(classLoader);
		}
		return new ModernLanguageLevelTemplate(classLoader);

	}


}
