package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.model.Path;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebFluxTestSuggestionProvider implements TestSuggestionProvider {


    /**
     * No-op: paths are left unchanged for WebFlux.
     */
    @Override
    public void improveSuggestionsSpecificForPath(Path newPath) {

    }

    @Override
    public void improveSuggestion(Value value) {
        handleInheritanceWithAbstractClassAndJsonType(value);
    }

    /**
     * If the class of the value is abstract, replaces its type with a concrete subtype when it is annotated
     * with JsonTypeInfo, otherwise wraps a reactive value in a static 'just' call
     */
    private void handleInheritanceWithAbstractClassAndJsonType(Value valueToFill) {
        String className = valueToFill.getValueType();
        // Loading without initializing keeps the value type's static initializers from running. A
        // type that cannot be loaded is left untouched.
        Class<?> referenceClass = ExecutionContextHolder.get().getClassLoader().safeLoadWithoutInitialize(className);
        if (referenceClass == null) {
            return;
        }

        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);
        // Concrete types are never changed here.
        if (classWrapper.isAbstract()) {
            Annotation jsonTypeInfo = classWrapper.getAnnotation(JsonTypeInfo.class);
            if (jsonTypeInfo != null) {
                // The subtype with a default or fewest-argument constructor wins, then a child
                // carrying JsonTypeInfo. If neither exists, the value keeps its abstract type.
                Class<?> clazzJsonSubTypes = classWrapper.getFirstClassWithDefaultConstructorOrLeastArgs();
                if (clazzJsonSubTypes == null) {
                    clazzJsonSubTypes = classWrapper.findChildClassWithAnnotation(JsonTypeInfo.class);
                }

                if (clazzJsonSubTypes != null) {
                    valueToFill.setValueType(clazzJsonSubTypes.getName());
                }
            } else {
                buildStaticConstructor(valueToFill);
            }
        }
    }

    private void buildStaticConstructor(Value valueToFill) {
        // Needs a reactive type with a known generic that is not Void. Reactor's just cannot take
        // a null, so a Void payload gets no wrapper.
        if(TypeUtil.isReactive(valueToFill.getValueType()) && valueToFill.getGenericValueType() != null && !Objects.equals(valueToFill.getGenericValueType(),"java.lang.Void")){
            // create value for generic value type and create wrapper method call 'just'
            IxnevioType ixnevioType = IxnevioType.getIxnevioType(valueToFill.getGenericValueType());
            // The inner value's id is the parent's id plus a suffix, e.g. abc gives abc_data.
            Value value=Value.builder()
                    .ixnevioType(ixnevioType)
                    .valueType(valueToFill.getGenericValueType())
                    .uuid(valueToFill.getUuid() + "_data")
                    .build();
            // The payload is filled with fresh empty sets, so nothing from the caller's state
            // carries into it.
            ClassModelCreatorSuggestionImprovementsUtil.improveSuggestionForValue(value, TestType.WEB_FLUX_INTEGRATION_TEST,new HashSet<>(),new HashSet<>());

            // wrapper method call
            valueToFill.setContent(new StaticMethodReturnContent(valueToFill.getValueType(),
                    "just",List.of(new ParameterExercised("data",value))));
            // After wrapping, the value is built by a static call, so its ixnevio type becomes
            // OBJECT whatever it was before.
            valueToFill.setIxnevioType(IxnevioType.OBJECT);
        }
    }
}
