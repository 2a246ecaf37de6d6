/*
 * Static helpers that classify parsed methods (constructors, main, hashCode, static factories,
 * simple getters) and choose how to build a class. chooseConstructor tries public constructors
 * first, then static factory methods. Within each group it prefers one whose parameters exactly
 * match the class fields and otherwise takes the one with the most parameters.
 * setReadMethodInfoForFieldsChanged uses the simple-getter check to mark changed fields on a Path
 * that can be read back for verification.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.FieldProperties;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.model.Path;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@UtilityClass
public class ClassModelCreatorUtil {

    /**
     * Substring match on the bytecode names, so both instance and static initializer names count.
     */
    public static boolean isConstructor(String name) {
        return name.contains("<init>") ||
                name.contains("<clinit>");
    }

    /**
     * A getter descriptor found by the class wrapper is used first. Without one, names are built
     * from the capitalized field, so "active" gives getActive and isActive. A field is marked only
     * when the named method is a simple getter of that same field.
     */
    public static void setReadMethodInfoForFieldsChanged(Path newPath, ClassInformation classInformation) {
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(classInformation.getCompleteName());
        newPath.getFieldsChanged().forEach(fieldChanged -> {
            PropertyDescriptor getterDescriptor = classWrapper.getGetterDescriptor(fieldChanged.getFieldName(), true);
            if (getterDescriptor != null) {
                Method getterMethod = getterDescriptor.getReadMethod();
                String getterMethodName = getterMethod.getName();
                if (isSimpleGetterMethod(classInformation, getterMethodName, fieldChanged.getFieldName())) {
                    fieldChanged.markHasReadMethodForVerification();
                }
            } else {
                String methodNameGet = "get" + StringUtils.capitalize(fieldChanged.getFieldName());
                String methodNameIs = "is" + StringUtils.capitalize(fieldChanged.getFieldName());
                if (isSimpleGetterMethod(classInformation, methodNameGet, fieldChanged.getFieldName()) || isSimpleGetterMethod(classInformation, methodNameIs, fieldChanged.getFieldName())) {
                    fieldChanged.markHasReadMethodForVerification();
                }
            }
        });
    }

    /**
     * Takes the first no-argument method with that name. It counts as a simple getter only if it
     * has one to three instructions and the last one is a return whose evaluated reference is the
     * field name. For example, load this, read field, return: three instructions.
     */
    static boolean isSimpleGetterMethod(ClassInformation classInformation, String getterMethodName, String fieldName) {
        MethodInformation getterMethodInfo = classInformation.getMethods().stream()
            .filter(method -> Objects.equals(getterMethodName, method.getName()) && ObjectUtils.isEmpty(method.getParameters()))
            .findFirst()
            .orElse(null);
        if (getterMethodInfo != null && !getterMethodInfo.getAllInstructions().isEmpty() && getterMethodInfo.getAllInstructions().size() <= 3) {
            Instruction instruction = getterMethodInfo.getAllInstructions().get(getterMethodInfo.getAllInstructions().size() - 1);
            return instruction instanceof ReturnInstruction returnInstruction && (returnInstruction.getEvaluated() != null && fieldName.equals(returnInstruction.getEvaluated().getReference()));
        }
        return false;
    }

    /**
     * All six conditions are needed: name main, static, public, void, and exactly one
     * java.lang.String[] parameter.
     */
    public static boolean isMainMethod(MethodInformation methodInformation) {
        return methodInformation.getName().equals("main")
                && MethodUtil.isStaticAccess(methodInformation.getAccess())
                && MethodUtil.isPublicAccess(methodInformation.getAccess())
                && methodInformation.getReturnType().equals("void")
                && methodInformation.getParameters().size() == 1
                && methodInformation.getParameters().get(0).getType().equals("java.lang.String[]");
    }

    public static boolean isHashCodeMethod(MethodInformation methodInformation) {
        return "hashCode".equals(methodInformation.getName()) &&
                methodInformation.getParameters().isEmpty();
    }

    public static boolean isEnumClass(String className) {
        return TypeUtil.isEnum(className);
    }

    /**
     * Returns true if the methodInformation is a constructor that is not private, synthetic,
     * native, bridge or static
     */
    public static boolean isPublicConstructor(MethodInformation methodInformation) {
        return !MethodUtil.isPrivateAccess(methodInformation.getAccess()) &&
                !MethodUtil.isSyntheticAccess(methodInformation.getAccess()) &&
                !MethodUtil.isNativeAccess(methodInformation.getAccess()) &&
                !MethodUtil.isBridgeAccess(methodInformation.getAccess()) &&
                methodInformation.isConstructor() &&
                !MethodUtil.isStaticAccess(methodInformation.getAccess());
    }

    /**
     * A factory must be static, return this class's own complete name with a matching generic
     * return type, and not be private, synthetic, native or bridge.
     */
    public static boolean isStaticFactoryMethod(ClassInformation classInformation, MethodInformation methodInformation) {
        return methodInformation.getReturnType().equals(classInformation.getCompleteName()) &&
                MethodUtil.isStaticAccess(methodInformation.getAccess()) &&
                !MethodUtil.isPrivateAccess(methodInformation.getAccess()) &&
                !MethodUtil.isSyntheticAccess(methodInformation.getAccess()) &&
                !MethodUtil.isNativeAccess(methodInformation.getAccess()) &&
                !MethodUtil.isBridgeAccess(methodInformation.getAccess()) &&
                TypeUtil.isSameGenericType(methodInformation.getGenericReturnType(), classInformation.getGenericType());
    }

    /**
     * The class-name check keeps only methods whose class name equals this class, so a matching
     * signature from another class is skipped; null if nothing matches.
     */
    public static MethodInformation getConstructor(ClassInformation classInformation, String signature) {
        return classInformation.getMethods().stream()
                .filter(methodInformation -> methodInformation.getSignature().equals(signature) && Objects.equals(methodInformation.getClassName(), classInformation.getCompleteName()))
                .findFirst()
                .orElse(null);
    }

    /**
     * This method should be used to find constructor(or any similar methods which can be used to construct the
     * object) for POJO
     * This method tries its best to return a constructor/static-method with fieldNames of all class fields as
     * parameter, if not possible then return constructor/static-method with max number of parameters
     */
    public static MethodInformation chooseConstructor(ClassInformation classInformation) {
        // Static factories are considered only when no eligible public constructor exists; null
        // results when neither kind exists.
        MethodInformation constructor = findSuitableConstructor(classInformation, true);
        if (constructor != null) {
            return constructor;
        }
        return findSuitableConstructor(classInformation, false);
    }

    /**
     * With usePublicConstructor true, candidates must also be declared by this class itself;
     * otherwise candidates are static factory methods.
     */
    private static MethodInformation findSuitableConstructor(ClassInformation classInformation, boolean usePublicConstructor) {
        // Step 1: Find eligible constructors based on access criteria
        List<MethodInformation> candidateList = classInformation.getMethods().stream()
                .filter(m -> usePublicConstructor ?
                        isPublicConstructor(m) && classInformation.getCompleteName().equals(m.getClassName()) :
                        isStaticFactoryMethod(classInformation, m))
                .toList();

        // No candidates means null, which tells chooseConstructor to fall back or gives up.
        if (candidateList.isEmpty()) {
            return null;
        }

        // Step 2: Retrieve all fields of the class using ClassWrapper
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(classInformation.getCompleteName());
        Map<String, FieldProperties> allFields = classWrapper.convertFields();
        Set<String> fieldNameSet = allFields.keySet();

        // Step 3: Find a constructor that includes all fields as parameters
        MethodInformation selected = candidateList.stream()
                .filter(m -> m.getParameters().size() == allFields.size())
                .filter(m -> m.getParameters().stream().allMatch(p -> fieldNameSet.contains(p.getName())))
                .findFirst()
                .orElse(null);

        if (selected != null) {
            return selected;
        }

        // Step 4: If no suitable constructor found, select the constructor with the max number of parameters
        return candidateList.stream()
                .max(Comparator.comparingInt(m -> m.getParameters().size()))
                .orElse(null);
    }
}
