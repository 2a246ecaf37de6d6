/*
 * Maps an IxnevioType to a new ContentCreator instance on each call. BASIC and ENUM share
 * BasicContentCreator, which tells them apart by the value type itself. Any other type throws
 * IllegalArgumentException, which LLMValueToContentCreator catches and logs.
 */
package ai.ixnevio.core.llm.content;

import ai.ixnevio.core.extractor.input.value.IxnevioType;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ContentCreatorFactory {

    public static ContentCreator getContentCreator(IxnevioType ixnevioType) {
        ContentCreator contentCreator;
        // A null argument fails at the switch with a NullPointerException and never reaches the
        // default branch.
        switch (ixnevioType) {
            case BASIC:
            case ENUM:
                contentCreator = new BasicContentCreator();
                break;
            case COLLECTION:
                contentCreator = new CollectionContentCreator();
                break;
            case ARRAY:
                contentCreator = new ArrayContentCreator();
                break;
            case STRING_BUILDER:
                contentCreator = new StringBuilderContentCreator();
                break;
            case PAIR:
                contentCreator = new PairContentCreator();
                break;
            case UNKNOWN:
                contentCreator = new UnknownContentCreator();
                break;
            case NULL:
                contentCreator = new NullContentCreator();
                break;
            case CLASS:
                contentCreator = new ClassContentCreator();
                break;
            case OPTIONAL:
                contentCreator = new OptionalContentCreator();
                break;
            default:
                throw new IllegalArgumentException("Unsupported Content Ixnevio type: " + ixnevioType.name() + " in ContentCreatorFactory");
        }
        return contentCreator;
    }

}
