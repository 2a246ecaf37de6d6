/*
 * Chooses the assertion generator for a value kind: COLLECTION and ARRAY share the size-based
 * generator, and BASIC gets the jsonPath-is generator. Any other IxnevioType yields null, so
 * callers must check the result. Each call builds a new generator with the given class loader.
 */
package ai.ixnevio.core.generator.assertstatementgenerator;

import ai.ixnevio.core.extractor.input.value.IxnevioType;

public final class IxnevioTypeAssertStatementGeneratorFactory {

    public static IxnevioTypeAssertStatementGenerator create(ClassLoader classLoader, IxnevioType ixnevioType) {
        IxnevioTypeAssertStatementGenerator typeAssertStatementGenerator;

        switch (ixnevioType) {
            case COLLECTION,
                 ARRAY:
                typeAssertStatementGenerator = new CollectionIxnevioTypeAssertStatementGenerator(classLoader);
                break;

            case BASIC:
                typeAssertStatementGenerator = new BasicIxnevioTypeAssertStatementGenerator(classLoader);
                break;

            default:
                typeAssertStatementGenerator = null;
                break;
        }

        return typeAssertStatementGenerator;
    }

    /**
     * Throwing here stops instantiation even through reflection.
     */
    private IxnevioTypeAssertStatementGeneratorFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
