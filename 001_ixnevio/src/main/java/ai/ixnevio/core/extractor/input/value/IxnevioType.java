/*
 * Classification of values that decides how they are filled, with small predicates over it.
 * getIxnevioType maps a type name through an ordered chain of checks where the first match wins;
 * null gives NULL and an unmatched name gives UNKNOWN. Constants such as MOCK, OBJECT or EXCEPTION
 * are never returned by it and are assigned elsewhere, for instance by SuggestedValueFiller.
 */
package ai.ixnevio.core.extractor.input.value;

import ai.ixnevio.core.common.util.TypeUtil;

public enum IxnevioType {
	MOCK,
	OBJECT,
	BASIC,
	PAIR,
	COLLECTION,
	ARRAY,
	REAL,
	NULL,
	NOT_NULL,
	THIS,
	EXCEPTION,
	VOID,
	ANY,
	ENUM,
	OPTIONAL,
	UNKNOWN,
	RESULT_ERROR_MVC_TEST,
	INPUT_STREAM,
	CLASS,
	ITERATOR,
	PRIVATE_INNER_CLASS_OR_LAMBDA,
	STRING_BUILDER,
	INPUT_STREAM_VALUE;

	public static boolean isCollectionOrArray(IxnevioType ixnevioType) {
		return IxnevioType.COLLECTION == ixnevioType || IxnevioType.ARRAY == ixnevioType;
	}

	public static boolean isIxnevioTypeToChangeParameterToAny(IxnevioType ixnevioType) {
		return IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA == ixnevioType || IxnevioType.ITERATOR == ixnevioType;
	}

	/**
	 * Order matters: any name accepted by isArray yields ARRAY even if isCollection would also
	 * accept it. java.lang.Enum is matched by name in addition to the isEnum check.
	 */
	public static IxnevioType getIxnevioType(String valueType)
	{
		if (valueType==null) {
			return IxnevioType.NULL;
		}
		if (TypeUtil.isVoid(valueType)) {
			return IxnevioType.VOID;
		}
		if (TypeUtil.isBasicType(valueType)) {
			return IxnevioType.BASIC;
		}
		if (TypeUtil.isArray(valueType)) {
			return IxnevioType.ARRAY;
		}
		if (TypeUtil.isMapEntry(valueType)) {
			return IxnevioType.PAIR;
		}
		if (TypeUtil.isOptional(valueType)) {
			return IxnevioType.OPTIONAL;
		}
		if(TypeUtil.isClassType(valueType)) {
			return IxnevioType.CLASS;
		}
		if (TypeUtil.isEnum(valueType) || "java.lang.Enum".equals(valueType)){
			return IxnevioType.ENUM;
		}
		if(TypeUtil.isInputStream(valueType)){
			return IxnevioType.INPUT_STREAM;
		}
		if(TypeUtil.isIteratorType(valueType)){
			return IxnevioType.ITERATOR;
		}
		if(TypeUtil.isStringBuilder(valueType)) {
			return IxnevioType.STRING_BUILDER;
		}
		if (TypeUtil.isCollection(valueType)) {
			return IxnevioType.COLLECTION;
		}
		return IxnevioType.UNKNOWN;
	}
}
