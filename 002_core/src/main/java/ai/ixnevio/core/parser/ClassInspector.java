package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.instruction.ReturnInstruction;
import ai.ixnevio.core.parser.model.Path;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection and bytecode checks on the class under test: getters for changed fields, whether
 * compared values have an equals method, and detection of main and hashCode.
 */
public class ClassInspector {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClassInspector.class);

    private final ClassLoader classLoader;

    public ClassInspector(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Matches constructor and static initializer names anywhere in the string, so qualified names
     * also match.
     */
    public boolean isInitOrClinit(String methodName) {
        return methodName.contains("<init>") || methodName.contains("<clinit>");
    }

    /**
     * For each changed field, records the getter a test can use to read it, along with its static
     * flag and modifier. A reflective getter descriptor is preferred; otherwise a no-argument get
     * or is method is looked up by name. Either way the candidate must pass isGetterFor, so
     * methods that compute a result rather than return the field are ignored.
     */
    public void resolveReadMethods(Path path, ClassInformation fileClass) {
        var classWrapper = ClassWrapperCache.getClassWrapper(classLoader, fileClass.getCompleteName());

        for (var fieldChanged : path.getFieldsChanged()) {

            var descriptor = classWrapper.getGetterDescriptor(fieldChanged.getFieldName(), true);
            if (descriptor != null) {
                Method readMethod = descriptor.getReadMethod();
                String readMethodName = readMethod.getName();
                // Takes the first method with that name; later overloads are not considered.
                MethodInformation readMethodInformation = fileClass.getMethods().stream()
                        .filter(m -> m.getName().equals(readMethodName))
                        .findFirst().orElse(null);

                if (isGetterFor(readMethodInformation, fieldChanged.getFieldName())) {
                    fieldChanged.setReadMethodForField(readMethodName);
                    fieldChanged.setStaticReadMethodForField(Modifier.isStatic(readMethod.getModifiers()));
                    // The modifier is the first word of Method.toString(), for example "public"
                    // from "public int A.getX()".
                    fieldChanged.setReadMethodModifier(
                            MethodUtil.modifier(readMethod.toString().substring(0, readMethod.toString().indexOf(" ")).trim()));
                }

            } else {
                // Fallback naming: field "count" looks for getCount() or isCount() with no
                // parameters.
                String getterNameLow = "get" + StringUtils.capitalize(fieldChanged.getFieldName());
                String getterNameIsLow = "is" + StringUtils.capitalize(fieldChanged.getFieldName());

                MethodInformation getter = fileClass.getMethods().stream()
                        .filter(m -> (getterNameLow.equals(m.getName()) || getterNameIsLow.equals(m.getName()))
                                && ObjectUtils.isEmpty(m.getParameters()))
                        .findFirst()
                        .orElse(null);

                if (isGetterFor(getter, fieldChanged.getFieldName())) {
                    fieldChanged.setReadMethodForField(getter.getName());
                    fieldChanged.setStaticReadMethodForField(MethodUtil.isStaticAccess(getter.getAccess()));
                    fieldChanged.setReadMethodModifier(MethodUtil.modifier(getter.getAccess()));
                }
            }
        }
    }

    /**
     * We consider it is a getter if it has at most three bytecode instructions and the last one is a return
     * of the field name we are looking for
     * @param getter - may be null
     * @param fieldName - the field name we are looking for
     * @return true if it is a getter for the field specified
     */
    private static boolean isGetterFor(MethodInformation getter, String fieldName) {
        // A null getter or one without instructions is never a getter.
        if (getter != null && !getter.getAllInstructions().isEmpty() && getter.getAllInstructions().size() <= 3) {
            var lastLine = getter.getAllInstructions().get(getter.getAllInstructions().size() - 1);

            return lastLine instanceof ReturnInstruction
                    && ((ReturnInstruction) lastLine).getReturnValue() != null
                    && fieldName.equals(((ReturnInstruction)lastLine).getReturnValue().getReference());
        }
        return false;
    }

    /**
     * Marks the returned value, and the final states of changed fields and states, with whether
     * equals can compare them.
     */
    public void setEqualsFlags(Path path) {
        setEqualsPresence(path.getValueExpectedToBeReturned());

        path.getFieldsChanged().forEach(fieldChanged -> setEqualsPresence(fieldChanged.getFinalStateValue()));

        path.getChangedStates().forEach(changedState -> setEqualsPresence(changedState.getFinalStateValue()));
    }

    private void setEqualsPresence(Value value) {
        String typeName = value.getValueType();

        // Basic, array and null values count as comparable and void never does. Collections depend
        // on their element type, and everything else on its own class.
        boolean hasEqualsMethod = switch (value.getIxnevioType()) {
            case BASIC, ARRAY, NULL -> true;
            case VOID -> false;
            case COLLECTION -> hasEqualsInCollection(value);
            default -> hasEqualsMethod(typeName);
        };

        value.setEqualsMethodPresent(hasEqualsMethod);
    }

    /**
     * Minimal collection support, checks the generic type of the collection:
     * basic and array element types are accepted, otherwise the element class
     * is loaded and searched for an equals method
     * @param value collection
     * @return true if there are equals methods
     */
    private boolean hasEqualsInCollection(Value value) {

        var classAndGeneric = ClassUtil.extractClassAndGeneric(value.getGenericValueType());
        if (TypeUtil.isBasicType(classAndGeneric.getLeft()) || TypeUtil.isArray(classAndGeneric.getLeft())) {
            return true; // we assume the elements have an equals method
        }

        boolean hasEqualsMethod = hasEqualsMethod(classAndGeneric.getLeft());

        // if the element type has no own equals method, the collection is still accepted
        // when all its suggested items are unknown values without suggested content
        if (!hasEqualsMethod) {
            if (value.getSuggestedContent() instanceof CollectionContent collectionContent) {
                return collectionContent.getValues().stream()
                        .allMatch(v -> v.getIxnevioType() == IxnevioType.UNKNOWN
                                && v.getSuggestedContent() == null);
            }
        }

        return hasEqualsMethod;
    }

    /**
     * Verifies if a type has an equals method or not
     * if the type name is blank or the type cannot be loaded, then it returns
     * false, otherwise it will search for equals() in the passed type, if it is found
     * just in Object type, then it assumes the type does not have an equals method
     * @param typeName to search the methods for
     * @return true if the type has an equals method
     */
    public boolean hasEqualsMethod(String typeName) {
        if (StringUtils.isBlank(typeName)) {
            return false;
        }

        Class<?> type = new ClassUtil(classLoader).getClass(typeName);
        if (type == null) {
            return false;
        }

        // getMethods lists public methods only. For interfaces it omits Object's methods, so an
        // interface that does not declare equals gives false.
        boolean hasEqualsMethod = Arrays.stream(type.getMethods())
                .anyMatch(method -> method.getName().equals("equals"));

        if (hasEqualsMethod) {
            try {
                // An equals(Object) inherited only from Object compares identity, so it counts as
                // absent. Overloads such as equals(Foo) do not count either.
                hasEqualsMethod = !type.getMethod("equals", Object.class).getDeclaringClass().equals(Object.class);
            }
            catch (NoSuchMethodException ex) {
                // this should never happen
                throw new IllegalStateException("Equals method not found");
            }
        }

        return hasEqualsMethod;
    }

    /**
     * Matches only public static void main with a single java.lang.String[] parameter. A varargs
     * main has the same parameter type and also matches.
     */
    public static boolean isMainMethod(MethodInformation methodInformation) {
        return methodInformation.getName().equals("main")
                && MethodUtil.isStaticAccess(methodInformation.getAccess())
                && MethodUtil.isPublicAccess(methodInformation.getAccess())
                && methodInformation.getReturnType().equals("void")
                && methodInformation.getParameters().size() == 1
                && methodInformation.getParameters().get(0).getType().equals("java.lang.String[]");
    }

    /**
     * hashCode overloads that take parameters do not count.
     */
    public static boolean isHashCodeMethod(MethodInformation methodInformation) {
        return "hashCode".equals(methodInformation.getName()) && methodInformation.getParameters().isEmpty();
    }
}
