/*
 * Splits stub strings such as "NEW Type(args)" or "EVAL Class.method(args):ReturnType" into parts
 * using regular expressions, and turns the type names into ExtractedType values through the
 * injected TypeTranslator. The getMatcher methods only build matchers, and a null result means no
 * match. getParts, getCollectionEvalParts and getEvalParts read those matchers' groups into parts
 * objects and throw IllegalArgumentException when no pattern fits.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable.regex;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.input.translator.internal.ExtractedType;
import ai.ixnevio.core.input.translator.internal.TypeTranslator;
import ai.ixnevio.core.input.translator.internal.regex.TranslatorRegex;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.regex.Matcher;

@Singleton
public class RegexPartsHelper {

	@Inject
	private TypeTranslator typeTranslator;
	
	
	public static RegexPartsHelper getInstance() {
		return DependencyInjector.getInstanceFromInjector(RegexPartsHelper.class);
	}
	
	
	/**
	 * For "NEW Foo(a,b)", group 1 "Foo" goes through extractType and group 2 "a,b" is passed on as
	 * raw argument text.
	 */
	public NewRegexParts getParts(final String stringStub) {
		final Matcher matcher = getMatcher(stringStub);
		if (matcher != null) {
			final ExtractedType type = typeTranslator.extractType(matcher.group(1));
			return new NewRegexParts(type.getType(), type.getGenericType(), matcher.group(2));
		}
		throw new IllegalArgumentException("Could not get stub parts from " + stringStub);
	}
	
	public CollectionEvalCallParts getCollectionEvalParts(final String stringStub) {
		final Matcher matcher = getMatcherWithCollectionEval(stringStub);
		if (matcher != null) {
			final String classNameAndMethodName = matcher.group(1);
			// Splitting at the last dot keeps a qualified class intact: "a.b.C.size" gives class
			// "a.b.C" and method "size". Text without any dot falls through to the exception.
			final int lastIndexDot = classNameAndMethodName.lastIndexOf('.');
			if (lastIndexDot != -1) {
				final String className = classNameAndMethodName.substring(0, lastIndexDot);
				final String methodName = classNameAndMethodName.substring(lastIndexDot + 1);
				final ExtractedType type = typeTranslator.extractType(className);
				return new CollectionEvalCallParts(type.getType(), methodName, matcher.group(2));
			}
		}
		throw new IllegalArgumentException("Could not get the collection eval parts from " + stringStub);
	}
	
	public Matcher getMatcher(final String stringStub) {
		// Shared tail: whitespace, then a name containing no '(', then arguments containing no
		// ')', which must end the string. Because of this, nested parentheses never match.
		final String baseRegex = "\\s+([^(]*)\\(([^)]*)\\)$";
		final String regexStub = "^NEW" + baseRegex;
		Matcher matcher = TranslatorRegex.extract(stringStub, regexStub);
		// Plain NEW is tried first, and THROW NEW reuses the same groups, so callers read one
		// matcher shape.
		if (matcher == null) {
			final String regexException = "^THROW NEW" + baseRegex;
			matcher = TranslatorRegex.extract(stringStub, regexException);
		}
		return matcher;
	}
	
	public Matcher getMatcherWithEval(final String value) {
		// Group 3, everything after the colon, is the return type text.
		return TranslatorRegex.extract(value, "^EVAL\\s+([^(]*)\\(([^)]*)\\):(.*)$");
	}
	
	public Matcher getMatcherWithEvalStaticField(final String value) {
		// Exactly one whitespace character follows EVAL, and group 1 stops at the first dot, so
		// "EVAL Foo.BAR" gives "Foo" and "BAR".
		return TranslatorRegex.extract(value, "^EVAL\\s([^.]*)\\.(.+)$");
	}
	
	public Matcher getMatcherWithCollectionEval(final String value) {
		// This is the eval pattern without the ":ReturnType" suffix. A stub that has the suffix
		// fails here, because ')' must end the string.
		return TranslatorRegex.extract(value, "^EVAL\\s+([^(]*)\\(([^)]*)\\)$");
	}
	
	public StubEvalCallParts getEvalParts(final String value) {
		final Matcher matcher = getMatcherWithEval(value);
		if (matcher != null) {
			final String classNameOrUuidAndMethodName = matcher.group(1);
			final int lastIndexDot = classNameOrUuidAndMethodName.lastIndexOf('.');
			if (lastIndexDot != -1) {
				// The part before the last dot may be a class name or a UUID, and it is passed to
				// extractType either way.
				final String classNameOrUuid = classNameOrUuidAndMethodName.substring(0, lastIndexDot);
				final String methodName = classNameOrUuidAndMethodName.substring(lastIndexDot + 1);
				final ExtractedType type = typeTranslator.extractType(classNameOrUuid);
				// The return type, e.g. "int" in "EVAL a.B.m(x):int", is translated separately
				// from the owner type.
				final ExtractedType returnType = typeTranslator.extractType(matcher.group(3));
				return new StubEvalCallParts(type.getType(), methodName, matcher.group(2), returnType);
			}
		}
		throw new IllegalArgumentException("Could not get the eval call parts from " + value);
	}
	
}
