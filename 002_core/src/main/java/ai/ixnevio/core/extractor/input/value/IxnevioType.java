/*
 * Maps a type string to one of these kinds by running checks in a fixed order and returning the
 * first match. getIxnevioType can produce 13 of the 24 constants: null gives NULL, and anything
 * unmatched gives UNKNOWN.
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
    STATIC,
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
    INPUT_STREAM_VALUE, ITERATOR, STRING_BUILDER, PRIVATE_INNER_CLASS;

    public boolean isCollectionOrArray() {
        return this.equals(IxnevioType.COLLECTION) || this.equals(IxnevioType.ARRAY);
    }

    public static IxnevioType getIxnevioType(ClassLoader classLoader, String type) {
        // The enum, collection, input stream and iterator checks go through this instance built on
        // the class loader; the other checks are static and see only the string.
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if (type == null) {
            return NULL;
        } else if (TypeUtil.isVoid(type)) {
            return VOID;
        } else if (TypeUtil.isBasicType(type)) {
            return BASIC;
        } else if (TypeUtil.isArray(type)) {
            return ARRAY;
        } else if (TypeUtil.isMapEntry(type)) {
            return PAIR;
        } else if (TypeUtil.isOptional(type)) {
            return OPTIONAL;
        } else if (TypeUtil.isClassType(type)) {
            return CLASS;
        } else if (typeUtil.isEnum(type)) {
            return ENUM;
        } else if (typeUtil.isCollection(type)) {
            return COLLECTION;
        } else if (typeUtil.isInputStream(type)) {
            return INPUT_STREAM;
        } else if (typeUtil.isIteratorType(type)) {
            return ITERATOR;
        } else if (TypeUtil.isStringBuilder(type)) {
            return STRING_BUILDER;
        } else return UNKNOWN;
    }
}
