/*
 * Rewrites a Value whose type belongs to a package that must not be mocked so that it names a
 * concrete, constructible class instead. valueFiller loads the type through the execution
 * context's class loader, gathers concrete implementations only for abstract classes and
 * interfaces, asks ConstructorSelector and then FactoryMethodSelector for a candidate, and on
 * success rewrites the value through handleExecutableCase. The caller-owned set records each type
 * name already attempted and is passed on to ClassModelCreatorSuggestionImprovementsUtil, so each
 * type is tried once per set.
 */
package ai.ixnevio.core.extractor.input.value.packagenottomock;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.ClassModelCreatorSuggestionImprovementsUtil;

import java.lang.reflect.Executable;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;

/*
* This class is used to create model for type that belong to package which is not allowed
* to be mocked. With value of that type we might need to create or find value to one possible
* hoisting in model through which we can change the interface type to some concrete implementation.
*
* Dependency: ClassLoader should be ready with all subproject class loader
* */

@Slf4j
public class ValueCreatorForPackagesNotToMock {
    /**
     * Mutated in place by valueFiller; the reference itself never changes.
     */
    private final Value valueToFill;

    public ValueCreatorForPackagesNotToMock(Value valueToFill) {
        this.valueToFill = valueToFill;
    }

    public boolean valueFiller(Set<String> valueCreatedForPackagesNotToMockSet) {
        String className = valueToFill.getValueType();
        // The name is recorded before loading, so a type that fails to load or has no usable
        // implementation is not retried with the same set either.
        if (valueCreatedForPackagesNotToMockSet.contains(className)) {
            return false;
        }
        valueCreatedForPackagesNotToMockSet.add(className);

        // A null result ends the attempt with false and leaves valueToFill unchanged.
        Class<?> referenceClass = ExecutionContextHolder.get().getClassLoader().safeLoadClass(className);
        if (referenceClass == null) {
            return false;
        }

        List<Class<?>> concreteImplementations = findConcreteImplementations(referenceClass);
        // Constructors take priority; factory methods are searched only when no candidate offers a
        // usable constructor.
        Pair<String, Executable> selectedExecutablePair = ConstructorSelector.getInstance().findExecutable(concreteImplementations);

        if (selectedExecutablePair == null) {
            selectedExecutablePair = FactoryMethodSelector.getInstance().findExecutable(concreteImplementations);
        }
        if (selectedExecutablePair != null) {
            handleExecutableCase(selectedExecutablePair, valueCreatedForPackagesNotToMockSet);
            return true;
        }

        return false;
    }

    private void handleExecutableCase(Pair<String, ? extends Executable> selectedExecutablePair, Set<String> valueCreatedForPackagesNotToMockSet) {
        // Only the selected class name is used, not the executable. The type and content are reset
        // before the adjustment call, so that call sees the concrete class name and no stale
        // suggested content.
        valueToFill.setIxnevioType(IxnevioType.UNKNOWN);
        String defaultImplementationClassName = selectedExecutablePair.getKey();
        valueToFill.setValueType(defaultImplementationClassName);
        valueToFill.setSuggestedContent(null);
        ClassModelCreatorSuggestionImprovementsUtil.adjustContentIfCandidateForPojo(valueToFill, TestType.UNIT_TEST, valueCreatedForPackagesNotToMockSet);
    }

    private List<Class<?>> findConcreteImplementations(Class<?> referenceClass) {
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(referenceClass.getName());
        ImplementationFinder implementationFinder;
        // A concrete reference class gets an empty candidate list, so valueFiller returns false
        // and keeps its type.
        if (classWrapper.isAbstract() || classWrapper.isInterface()) {
            implementationFinder = ConcreteImplementationFinder.getInstance();
        } else {
            implementationFinder = NonConcreteImplementationFinder.getInstance();
        }

        return implementationFinder.findConcreteImplementation(referenceClass);
    }
}
