/*
 * Class name extractor that hands the whole work to ClassUtil.extractClassName.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.common.util.ClassUtil;

public class DefaultClassNameExtractor implements ClassNameExtractor {

	public String extractClassName(String qualifiedName) {
		return ClassUtil.extractClassName(qualifiedName);
	}
}
