/*
 * Contract for building a ClassModel from parsed class information for the given method
 * signatures, plus a way to cancel that work.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.ClassModel;

import java.util.List;

public interface ClassModelCreationStrategy {
    ClassModel create(ContextWrapper contextWrapper, ClassModelCreator classModelCreator, ClassInformation classInformation, List<String> methodSignature);
    void cancel();
}
