/*
 * Picks the content creator for an Ixnevio type and returns a new instance on each call.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.extractor.input.value.IxnevioType;

public final class ContentCreatorFactory {
    private ContentCreatorFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static ContentCreator createCreator(IxnevioType ixnevioType) {
        // BASIC and ENUM share one creator; any type not listed throws IllegalArgumentException,
        // which ContentResolver catches and logs.
        return switch (ixnevioType) {
            case BASIC, ENUM -> new BasicContentCreator();
            case COLLECTION -> new CollectionContentCreator();
            case ARRAY -> new ArrayContentCreator();
            case STRING_BUILDER -> new StringBuilderContentCreator();
            case PAIR -> new PairContentCreator();
            default ->
                    throw new IllegalArgumentException("Unsupported Content Ixnevio type: " + ixnevioType.name() + " in ContentCreatorFactory");
        };
    }
}
