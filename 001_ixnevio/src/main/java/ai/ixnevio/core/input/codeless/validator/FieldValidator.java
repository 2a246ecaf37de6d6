package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.parser.asm.metadata.ClassMetadata;
import ai.ixnevio.core.parser.asm.metadata.FieldMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;

import com.google.inject.Singleton;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

@Singleton
public class FieldValidator {

    /**
     * Validates whether a public static field exists in a class and collects any validation errors.
     *
     * @param staticFieldReturnContent The return content of the static field to validate.
     * @param valueType                The type of the class containing the static field.
     * @param errors                   A list to store any validation errors.
     * @param testPathName             The name of the test path being validated.
     * @param targetClassName          The target class name for validation.
     */
    public void validatePublicStaticField(StaticFieldReturnContent staticFieldReturnContent, String valueType, List<String> errors, String testPathName, String targetClassName) {
        // This assumes valueType resolves to class metadata; the visitor checks the type before
        // calling.
        ClassMetadata classMetadata = MethodMetadataExtractorCache.getInstance().getClassMetadata(valueType, false, false);
        FieldMetadata fieldMetadata = classMetadata.getFields().get(staticFieldReturnContent.getFieldName());
        // A field that exists but is not both public and static gets the same "not found" message.
        // Access holds JVM flag bits that are tested with java.lang.reflect.Modifier.
        if (fieldMetadata == null || !Modifier.isStatic(fieldMetadata.getAccess()) || !Modifier.isPublic(fieldMetadata.getAccess())) {
            errors.add("Field '" + staticFieldReturnContent.getFieldName() + "' not found in class '" + valueType + "' for path " + testPathName + " in class " + ClassUtil.extractClassName(targetClassName));
        }
    }

    /**
     * Validates whether an enum constant exists in an enum class and collects any validation errors.
     *
     * @param regularContent  The regular content representing the enum constant to validate.
     * @param valueType       The type of the enum class containing the constant.
     * @param errors          A list to store any validation errors.
     * @param testPathName    The name of the test path being validated.
     * @param targetClassName The target class name for validation.
     */
    public void validateEnumConstant(RegularContent regularContent, String valueType, List<String> errors, String testPathName, String targetClassName) {
        String[] enumConstantNames = ClassUtil.getEnumConstantNames(valueType);
        // The content's string form is the constant name, compared exactly and case-sensitively.
        String enumName = regularContent.getValue().toString();
        if (!Arrays.asList(enumConstantNames).contains(enumName)) {
            errors.add("Enum class '" + ClassUtil.extractClassName(valueType) + "' does not have the enum constant '" + enumName +
                    "' for path " + testPathName + " in class " + ClassUtil.extractClassName(targetClassName));
        }
    }
}
