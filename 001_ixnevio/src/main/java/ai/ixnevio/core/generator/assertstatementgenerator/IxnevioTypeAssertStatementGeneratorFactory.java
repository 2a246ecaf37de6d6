package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.extractor.input.value.IxnevioType;

import lombok.experimental.UtilityClass;

@UtilityClass
public class IxnevioTypeAssertStatementGeneratorFactory {


    /**
     * Returns the appropriate {@link IxnevioTypeAssertStatementGenerator} based on the provided {@link IxnevioType}.
     *
     * @param ixnevioType The type of assertion statement generator needed.
     * @return The {@link IxnevioTypeAssertStatementGenerator} instance corresponding to the provided {@link IxnevioType},
     *         or {@code null} if the type is not supported.
     */

    public static IxnevioTypeAssertStatementGenerator getAssertGenerator(IxnevioType ixnevioType) {
        // A new generator is returned on every call, and COLLECTION and ARRAY share one
        // implementation. Other types yield null, which callers must check. A null ixnevioType
        // makes the switch throw NullPointerException.
        return switch (ixnevioType) {
            case COLLECTION, ARRAY -> new CollectionIxnevioTypeAssertStatementGenerator();
            case BASIC -> new BasicIxnevioTypeAssertStatementGenerator();
            default -> null;
        };
    }
}
