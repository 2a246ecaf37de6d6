package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;

import com.google.inject.Inject;

import java.util.List;

/**
 * Checks that content referring to project code names types, methods, fields and enum constants
 * that exist. Every finding goes to context.errors().
 */
public class ContentConformanceValidatorVisitor implements ConformanceValidatorVisitor {

    @Inject
    private MethodValidator methodValidator;
    @Inject
    private ValueTypeValidator valueTypeValidator;
    @Inject
    private FieldValidator fieldValidator;

    /**
     * Visits a StaticMethodReturnContent to validate the static method in a class against the project code.
     *
     * @param context                The context containing information about the conformance validation.
     * @param staticMethodReturnContent The StaticMethodReturnContent to be validated.
     */
    @Override
    public void visit(ContentConformanceValidatorContext context, StaticMethodReturnContent staticMethodReturnContent) {
        List<String> parameterTypes = staticMethodReturnContent.getParameterTypes();
        String methodName = staticMethodReturnContent.getMethod();
        // For a static call the receiver type is the class named in the content.
        String typeCalledValueType = staticMethodReturnContent.getTarget();
        callMethodValidator(context, typeCalledValueType, methodName, parameterTypes);
    }

    /**
     * Visits a MethodReturnContentFromValue to validate dynamic method in a class against the project code.
     *
     * @param context                             The context containing information about the conformance validation.
     * @param methodReturnContentFromValue The MethodReturnContentFromValue to be validated.
     */
    @Override
    public void visit(ContentConformanceValidatorContext context, MethodReturnContentFromValue methodReturnContentFromValue) {
        List<String> parameterTypes = methodReturnContentFromValue.getParameterTypes();
        String methodName = methodReturnContentFromValue.getMethodName();
        // For an instance call the receiver type is the type of the local variable the method is
        // called on.
        String typeCalledValueType = methodReturnContentFromValue.getLocalVariableValue().getValueType();
        callMethodValidator(context, typeCalledValueType, methodName, parameterTypes);
    }

    /**
     * Visits a StaticFieldReturnContent to validate static field access in a class against the project code.
     *
     * @param context                The context containing information about the conformance validation.
     * @param staticFieldReturnContent The StaticFieldReturnContent to be validated.
     */
    @Override
    public void visit(ContentConformanceValidatorContext context, StaticFieldReturnContent staticFieldReturnContent) {
        String valueType = staticFieldReturnContent.getTarget();
        String testPathName = context.testPathName();
        List<String> errors = context.errors();
        String targetClassName = context.className();

        // The field check runs only when the type exists, because validatePublicStaticField reads
        // the class metadata without a null check.
        boolean validType = valueTypeValidator.validateOneValueType(targetClassName, testPathName, errors, context.valueReturned().getUuid(), valueType);
        if (validType) {
            fieldValidator.validatePublicStaticField(staticFieldReturnContent, valueType, errors, testPathName, targetClassName);
        }
    }

    /**
     * Visits a RegularContent to validate a class value or an enum constant against the project code.
     *
     * @param context                The context containing information about the conformance validation.
     * @param regularContent The RegularContent to be validated.
     */
    @Override
    public void visit(ContentConformanceValidatorContext context, RegularContent regularContent) {
        // CLASS content holds a class name to check as a type, and ENUM content holds a constant
        // name checked against the returned value's type. Other types are not checked.
        switch (context.valueReturned().getIxnevioType()) {
            case CLASS -> valueTypeValidator.validateOneValueType(context.className(),
                    context.testPathName(), context.errors(), context.valueReturned().getUuid(), regularContent.getValue().toString());
            case ENUM -> fieldValidator.validateEnumConstant(regularContent, context.valueReturned().getValueType(),
                    context.errors(), context.testPathName(), context.className());
            default -> {
            }
        }
    }


    /**
     * Calls the MethodValidator to validate the specified method.
     *
     * @param context                The context containing information about the conformance validation.
     * @param typeCalledValueType    The type of the value from which the method is called.
     * @param methodName             The name of the method to be validated.
     * @param parameterTypes         The parameter types of the method.
     */
    void callMethodValidator(ContentConformanceValidatorContext context, String typeCalledValueType,
                             String methodName, List<String> parameterTypes) {
        // The returned value is used only for the return type shown in the error message.
        methodValidator.validateMethod(context.className(), context.testPathName(), context.errors(),
                context.valueReturned(), typeCalledValueType, methodName, parameterTypes);
    }
}
