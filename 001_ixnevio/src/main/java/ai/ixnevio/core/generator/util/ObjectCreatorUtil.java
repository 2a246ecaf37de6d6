package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.ArrayReturnItemReflectionCallContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromNewInstance;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StringBuilderContent;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.StaticMethodStatement;
import ai.ixnevio.core.generator.statements.TestMockStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.ArrayItemStateData;
import ai.ixnevio.core.generator.statements.bean.CollectionInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.InputStreamInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.IteratorStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectBuilderStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCreationStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.generator.variables.ReturnedObjectVariable;
import ai.ixnevio.core.generator.variables.VariableUtil;
import ai.ixnevio.core.smt.z3.expression.RealMethodCallerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.ARRAY;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.THIS;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.isCollectionOrArray;
import static ai.ixnevio.core.generator.statements.bean.ObjectStateData.stateDataForNewObject;
import static ai.ixnevio.core.generator.statements.bean.ObjectStateData.stateDataForNewObjectWithImport;

/**
 * Builds the test-code statements that create objects, collections, arrays, streams, optionals and
 * builders for a path. Most creators first look up an existing variable by the value's uuid and
 * reuse its name. Otherwise they register the new name and append the creation statements to the
 * path-level statements. Nested values are converted while a creator runs, so their statements are
 * appended before the statement that uses them.
 */
@Slf4j
public final class ObjectCreatorUtil {

    /**
     * Serves both as the type name passed to the variable-name generator and as the declared type
     * in the generated stream statements.
     */
    public static final String BYTE_ARRAY_OUTPUT_STREAM = "ByteArrayOutputStream";
    /**
     * Used as both the variable-name base and the declared type of the byte array written into the
     * output stream.
     */
    public static final String BYTE_ARRAY = "byte[]";

    /**
     * <p>The parameters {@code returnClassType},{@code genericReturnClassType}, returnValue,
     * so that an object creation statement for the given type (moreover if the {@code returnValue} is a new instance value type) is added to the
     * {@code statement} list of the given path in {@code outputData}.</p>
     *
     * <p>{@code uuid} param is used to check test statements added until now
     * to decide if there's no need to re-add new statements of the same object creation.</p>
     *
     * @param returnClassType        The type of the return object.
     * @param genericReturnClassType The generic type of the return object.
     * @param returnValue            contains the new instance value type.
     * @param outputData             in {@link TestOutputData}.
     * @param pathIdentifier         Identifier of the path that the return variable belongs to.
     * @return The name of new variable reference to return that have been generated
     */
    public static String createObject(String returnClassType,
                                      String genericReturnClassType,
                                      Value returnValue,
                                      TestOutputData outputData,
                                      String pathIdentifier,
                                      PathOutputData pathOutputData) {

        ImportUtil.addImportStatement(returnClassType, outputData);
        // Only a ReturnedObjectVariable under this uuid is reused. Any other variable kind is
        // removed from the path's variables, so the object is built again and registered under the
        // uuid afresh.
        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, returnValue.getUuid());

        if (objectVariable != null) {
            if (objectVariable instanceof ReturnedObjectVariable) {
                return objectVariable.getReferenceName();
            }

            // The removal must happen before dispatch. The creators below look up the same uuid
            // and would otherwise return the stale variable's name.
            GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).remove(objectVariable);
        }

        String referenceName;

        if (returnValue.getContent() instanceof NewInstanceContent newInstanceContent) {
            referenceName = createObjectFromNewInstanceContent(returnValue.getUuid(), newInstanceContent, genericReturnClassType,
                outputData, pathIdentifier, pathOutputData);
        } else if (returnValue.getContent() instanceof MethodReturnContentFromNewInstance methodReturnContentFromNewInstance) {
            // The intermediate instance gets a null uuid, so the returned value's uuid is
            // registered only for the method-call result below. A later lookup of that uuid then
            // yields the result variable, not the receiver.
            String newInstanceVariable = createObjectFromNewInstanceContent(null, new NewInstanceContent(
                methodReturnContentFromNewInstance.getTarget(),
                methodReturnContentFromNewInstance.getConstructorParameters()), null, outputData,
                pathIdentifier, pathOutputData);
            referenceName = createObjectFromMethodCall(returnValue.getUuid(), newInstanceVariable,
                methodReturnContentFromNewInstance.getMethod(),
                methodReturnContentFromNewInstance.getParameters(), returnClassType, genericReturnClassType, outputData,
                pathIdentifier);

        } else if (returnValue.getContent() instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
            referenceName = createObjectFromMethodCallContent(methodReturnContentFromValue, returnClassType, genericReturnClassType,
                returnValue.getUuid(), outputData, pathIdentifier, pathOutputData);
        } else if (returnValue.getContent() instanceof StaticMethodReturnContent methodReturnContent) {
            referenceName = createObjectFromStaticMethodCall(returnValue.getUuid(), methodReturnContent, returnClassType,
                genericReturnClassType, outputData, pathIdentifier);
        } else if (returnValue.getContent() instanceof StaticFieldReturnContent staticFieldReturnContent) {
            referenceName = createObjectFromStaticFieldContent(returnValue.getUuid(), staticFieldReturnContent.getTarget(),
                staticFieldReturnContent.getFieldName(), returnClassType, genericReturnClassType, outputData,
                pathIdentifier);
        } else if (returnValue.getContent() instanceof BuilderContent) {
            // The builder branch ignores returnClassType and genericReturnClassType and takes both
            // types from returnValue itself.
            referenceName = createObjectFromBuilderContent(returnValue, outputData, pathOutputData);
        } else if (returnValue.getContent() instanceof ArrayReturnItemReflectionCallContent arrayReturnItemReflectionCallContent) {
            referenceName = createObjectFromArrayReturnItemContent(arrayReturnItemReflectionCallContent, returnClassType,
                genericReturnClassType, returnValue, outputData, pathIdentifier, pathOutputData);
        } else {

            // Fallback for contents not matched above: a content value that is a HashMap is read
            // as attribute name to value and becomes setters. Any other content value gives null
            // attributes, so only the constructor statement is generated.
            HashMap<String, Object> objectAttributes = null;

            if (returnValue.getContentValue() instanceof HashMap) {
                // Unchecked cast. Keys are taken as setter names, and values may be Value objects
                // or plain objects (see createObjectFromObjectAttributes).
                objectAttributes = (HashMap<String, Object>) returnValue.getContentValue();
            }

            referenceName = createObjectFromObjectAttributes(returnValue.getUuid(),
                    returnClassType,
                    objectAttributes,
                    outputData,
                    pathIdentifier);
        }

        return referenceName;
    }

    /**
     * <p>Creates an object by calling {@code method} on {@code newInstanceVariable} and adds the statements of creation
     * to the statement list of the given path in {@code outputData}.</p>
     *
     * <p>{@code uuid} is used to register the created variable for the path.</p>
     *
     * @param uuid                   An unique id for the created object.
     * @param newInstanceVariable    The variable by which a new instance is initiated.
     * @param method                 The method name.
     * @param methodParameters       The method parameters.
     * @param returnClassType        The type of the object to use as the method return.
     * @param genericReturnClassType The type of the object to use as the method generic return.
     * @param outputData             in {@link TestOutputData}.
     * @param pathIdentifier         Identifier of the path that the return variable belongs to.
     * @return The name of new variable reference to return that have been generated.
     */
    static String createObjectFromMethodCall(String uuid,
                                             String newInstanceVariable,
                                             String method,
                                             List<ParameterExercised> methodParameters,
                                             String returnClassType,
                                             String genericReturnClassType,
                                             TestOutputData outputData, String pathIdentifier) {
        // Instance form: staticClass and objectContent are null, so the call is made on
        // newInstanceVariable and no setters follow it.
        return createObjectFromMethodCallStatic(uuid, newInstanceVariable, null, method, methodParameters, returnClassType,
            genericReturnClassType, outputData, pathIdentifier, null);
    }

    static String createObjectFromStaticMethodCall(String uuid,
                                                   StaticMethodReturnContent methodReturnContent,
                                                   String returnClassType,
                                                   String genericReturnClassType,
                                                   TestOutputData outputData, String pathIdentifier) {
        String staticClass = methodReturnContent.getTarget();
        String method = methodReturnContent.getMethod();
        List<ParameterExercised> methodParameters = methodReturnContent.getParameters();
        // Static form: the content is passed as objectContent so that its properties map becomes
        // setters on the returned object.
        return createObjectFromMethodCallStatic(uuid, null, staticClass, method, methodParameters, returnClassType,
            genericReturnClassType, outputData, pathIdentifier, methodReturnContent);
    }

    /**
     * Generate method call statements on a new instance variable or, if there is none, on the static class.
     *
     * <p><strong>Example:</strong></p>
     * {@code className variableName = newInstanceName.method(methodParameters)}
     *
     * @param uuid                   An unique id for the created object.
     * @param newInstanceVariable    The variable the method is called on, or {@code null} for a static call.
     * @param staticClass            The class that the method is a member of.
     * @param method                 The method name.
     * @param methodParameters       The method parameters.
     * @param returnClassType        The type of the object to use as the method return.
     * @param genericReturnClassType The type of the object to use as the method generic return.
     * @param outputData             in {@link TestOutputData}.
     * @param pathIdentifier         Identifier of the path that the return variable belongs to.
     * @param objectContent          Content whose properties are set on the created object, may be {@code null}.
     * @return The name of new variable reference to return that have been generated.
     */
    static String createObjectFromMethodCallStatic(String uuid,
                                                   String newInstanceVariable,
                                                   String staticClass, String method,
                                                   List<ParameterExercised> methodParameters,
                                                   String returnClassType,
                                                   String genericReturnClassType,
                                                   TestOutputData outputData, String pathIdentifier, ObjectContent objectContent) {

        // Imports are added for both the owning class and the return type before any text is
        // generated, since the class names below are resolved against the imports.
        ImportUtil.addImportsForStaticCall(staticClass, returnClassType, outputData);

        if (genericReturnClassType != null) {
            // The generic is dropped when the return type takes no generic, or when it starts with
            // an extends or super bound as these helpers test. The declaration then uses the raw
            // return type.
            if (!ClassUtil.hasGeneric(returnClassType) || ClassUtil.isTypeStartsWithExtends(genericReturnClassType) || ClassUtil.isTypeStartsWithSuper(genericReturnClassType)) {
                genericReturnClassType = null;
            }
            ImportUtil.getGenericsListAndAddImports(genericReturnClassType, outputData, true);
        }

        PathOutputData pathOutputData = outputData.getPathOutputData(pathIdentifier);
        String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, returnClassType, genericReturnClassType, null);
        // Registration happens before the parameters are converted, so a parameter carrying the
        // same uuid resolves to this name instead of creating another object.
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);

        // Converting the parameters may append creation statements for argument objects. These are
        // added before the call statement below, so the generated test declares the arguments
        // before using them.
        String parameters = convertParametersToText(methodParameters, outputData, pathIdentifier, pathOutputData);
        String className = ClassUtil.typeToString(returnClassType, genericReturnClassType, new TestGeneratorClassNameExtractor(outputData));


        String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(returnClassType, genericReturnClassType,
            pathOutputData);

        // With no receiver variable, the call is made on the owning class by its import-resolved
        // name. With a receiver, the call is made on that variable.
        String newInstanceName = newInstanceVariable == null ?
            GeneratorClassUtil.extractClassNameForImport(staticClass, outputData)
            : newInstanceVariable;
        // Yields a statement of the form "ReturnType var = receiver.method(a,b)". The empty string
        // is passed as the fourth part unchanged.
        StaticMethodStateData staticMethodStateData = new StaticMethodStateData(null,
            className, variableName, "", newInstanceName,
            ".", method, "(", parameters, ")"
        );

        // Each property becomes a setter call on the returned variable with the key capitalized,
        // so key "name" gives setName(value). These setters are held inside the call statement and
        // emitted with it.
        if (objectContent != null && objectContent.getPropertiesMap() != null && !objectContent.getPropertiesMap().isEmpty()) {
            for (Map.Entry<String, Value> entry : objectContent.getPropertiesMap().entrySet()) {
                String valueStr = convertValue(entry.getValue(), false, outputData, pathOutputData);
                ObjectCreationTestStatement settingStatement = new ObjectCreationTestStatement(
                    ObjectStateData.stateDataForSetter(variableName, StringUtils.capitalize(entry.getKey()), valueStr));
                staticMethodStateData.getStms().add(settingStatement);
            }
        }
        pathOutputData.getPathLevelStatements().add(new StaticMethodStatement(staticMethodStateData, comment));

        return variableName;
    }

    /**
     * Creates the Java code representation for creating an object from a method call content.
     *
     * @param methodReturnContentFromValue The content containing information from values(local variables, collections, ...) about the method call.
     * @param returnClassType              The class type of the return object.
     * @param genericReturnClassType       The generic type of the return object.
     * @param uuid                         An unique id for the created object.
     * @param outputData                   in {@link TestOutputData}.
     * @param pathIdentifier               Identifier of the path that the return variable belongs to.
     * @return A string representing the Java code for creating the object from a method call content.
     */
    static String createObjectFromMethodCallContent(MethodReturnContentFromValue methodReturnContentFromValue,
                                                    String returnClassType,
                                                    String genericReturnClassType,
                                                    String uuid,
                                                    TestOutputData outputData,
                                                    String pathIdentifier,
                                                    PathOutputData pathOutputData) {
        // The receiver is converted with pairAsEntry false. If its uuid is already registered, the
        // existing name is used and no new statements are added.
        Value localVariableValue = methodReturnContentFromValue.getLocalVariableValue();
        String newInstanceVariable = convertValue(localVariableValue,
            false,
            outputData,
            pathOutputData);

        return createObjectFromMethodCall(uuid,
            newInstanceVariable,
            methodReturnContentFromValue.getMethodName(),
            methodReturnContentFromValue.getParameters(),
            returnClassType,
            genericReturnClassType,
            outputData,
            pathIdentifier);
    }

    /**
     * Creates an object using static field by generating a new variable name and adding a static method statement to the
     * path level statements of the given path.
     *
     * @param uuid                   An unique id for the created object.
     * @param staticClass            The canonical name of the static class.
     * @param fieldName              The name of the static field.
     * @param returnClassType        The return type of the static field.
     * @param genericReturnClassType The generic return type of the static field.
     * @param outputData             in {@link TestOutputData}.
     * @param pathIdentifier         Identifier of the path that the return variable belongs to.
     * @return The name of new variable reference to return that have been generated.
     */
    static String createObjectFromStaticFieldContent(String uuid,
                                                     String staticClass,
                                                     String fieldName,
                                                     String returnClassType,
                                                     String genericReturnClassType,
                                                     TestOutputData outputData,
                                                     String pathIdentifier) {

        // A generic is kept only if the declared return type takes one. Otherwise the variable is
        // declared with the raw type.
        if (genericReturnClassType != null && !ClassUtil.hasGeneric(returnClassType)) {
            genericReturnClassType = null;
        }
        ImportUtil.addImportsForStaticCall(staticClass, returnClassType, outputData);

        if (genericReturnClassType != null) {
            ImportUtil.getGenericsListAndAddImports(genericReturnClassType, outputData, true);
        }

        PathOutputData pathOutputData = outputData.getPathOutputData(pathIdentifier);
        String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, returnClassType, genericReturnClassType, null);

        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);

        String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(returnClassType, genericReturnClassType,
            pathOutputData);

        // Yields "ReturnType var = Owner.fieldName". The owner is written by its import-resolved
        // class name.
        TestStatement statement = new StaticMethodStatement(new StaticMethodStateData(null,
            ClassUtil.typeToString(returnClassType, genericReturnClassType, new TestGeneratorClassNameExtractor(outputData)),
            variableName,
            GeneratorClassUtil.extractClassNameForImport(staticClass, outputData), ".", fieldName),
            comment);

        pathOutputData.getPathLevelStatements().add(statement);

        return variableName;
    }

    /**
     * Creates a java constructor statement to an Object {@link ObjectCreationTestStatement} with the given type (with its import statement)
     * to a variable, generates a new {@link TestStatement} for it, then generates setter statements with the information provided in
     * {@code objectAttributes} map using a pair holds the name of the setter and it's value.
     * After creating the constructor statement and its setters, it will be added to the path level statements of the given path.
     *
     * @param uuid             An unique id for the created object.
     * @param returnClassType  The return type.
     * @param objectAttributes map object of field as {@code String} and its value which could be an object.
     * @param outputData       in {@link TestOutputData}.
     * @param pathIdentifier   Identifier of the path that the return variable belongs to.
     * @return The name of new variable reference to return that have been generated.
     */
    static String createObjectFromObjectAttributes(String uuid,
                                                   String returnClassType,
                                                   Map<String, Object> objectAttributes,
                                                   TestOutputData outputData,
                                                   String pathIdentifier) {

        PathOutputData pathOutputData = outputData.getPathOutputData(pathIdentifier);

        // Same reuse rule as createObject: a ReturnedObjectVariable is returned as is, while any
        // other kind under this uuid is removed before the object is built again.
        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid);

        if (objectVariable != null) {
            if (objectVariable instanceof ReturnedObjectVariable) {
                return objectVariable.getReferenceName();
            } else {
                GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).remove(objectVariable);
            }
        }

        // An empty parameter string yields a no-argument constructor call.
        ImmutablePair<String, ObjectStateData> objectCreation = createObjectFromParameters(returnClassType,
                "", null,
                pathOutputData, outputData);

        String variableName = objectCreation.getKey();

        // The uuid is registered before the setters are converted, so a nested attribute carrying
        // the same uuid resolves to this variable.
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);

        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        ObjectStateData objectStateData = objectCreation.getValue();

        String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(returnClassType, null,
                pathOutputData);
        objectCreationStateData.getStms().add(new ObjectCreationTestStatement(objectStateData, comment));

        if (objectAttributes != null) {
            // Value attributes are converted recursively. Any other object is passed through
            // escape, so plain strings and numbers appear as literals. Key "age" with 3 gives
            // setAge(3) after escaping.
            objectAttributes.forEach((key, object) -> {

                String valueStr = object instanceof Value value ? convertValue(value, false, outputData, pathOutputData)
                        : ai.ixnevio.core.common.util.StringUtils.escape(object);

                ObjectCreationTestStatement settingStatement =
                        new ObjectCreationTestStatement(ObjectStateData.stateDataForSetter(variableName,
                                StringUtils.capitalize(key), valueStr));

                objectCreationStateData.getStms().add(settingStatement);
            });
        }

        pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(objectCreationStateData));

        return variableName;
    }

    /**
     * Create an object using its parameters returns a pair of the variable name assigned to the object
     * and its {@link ObjectStateData} object.
     *
     * @param returnClassType  The object type to be created.
     * @param parameters       The object's parameters.
     * @param genericType      The generic type of the object, may be {@code null}.
     * @param outputData       in {@link TestOutputData}.
     * @return A pair of the variable name assigned to the object and its state data.
     */
    static ImmutablePair<String, ObjectStateData> createObjectFromParameters(String returnClassType,
                                                                             String parameters,
                                                                             String genericType,
                                                                             PathOutputData pathOutputData,
                                                                             TestOutputData outputData) {

        // The variable's base name is the simple class name with its first letter lowered, e.g.
        // com.x.UserAccount gives userAccount. The name generator receives it as the type
        // argument.
        String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData,
                ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(returnClassType)), null);
        // The return type serves as both the declared and the constructed type, and the import is
        // added for it.
        ObjectStateData objectStateData = stateDataForNewObjectWithImport(returnClassType, variableName, returnClassType,
                genericType, true, outputData, false, parameters);

        return new ImmutablePair<>(variableName, objectStateData);
    }

    /**
     * Creates an object using the given parameters and add the statements of creation to the path level statements of the given path.
     *
     * <p>If {@link NewInstanceContent#getPropertiesMap()} is not empty, setter statements will be added for its entries.</p>
     *
     * <p>{@code uuid} is used to check if the object was already created for the path,
     * so there's no need to re-add new statements of the same object creation.</p>
     *
     * @param uuid           unique id of the created object.
     * @param content        new instance content to create an object with its parameters.
     * @param genericType    The generic type of the object, may be {@code null}.
     * @param outputData     in {@link TestOutputData}.
     * @param pathIdentifier Identifier of the path that the return variable belongs to.
     * @return The name of the variable reference of the created object.
     */
    static String createObjectFromNewInstanceContent(String uuid, NewInstanceContent content, String genericType,
                                                     TestOutputData outputData, String pathIdentifier, PathOutputData pathOutputData) {

        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid);

        if (objectVariable != null) {
            if (objectVariable instanceof ReturnedObjectVariable) {
                return objectVariable.getReferenceName();
            } else {
                GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).remove(objectVariable);
            }
        }

        // Parameters are converted before the object's own statements, so any argument objects
        // they need are appended to the path ahead of the constructor call.
        String parameters = convertParametersToText(content.getParameters(), outputData, pathIdentifier, pathOutputData);
        // A generic is kept only if the target class takes one.
        if (genericType != null && !ClassUtil.hasGeneric(content.getTarget())) {
            genericType = null;
        }

        ImmutablePair<String, ObjectStateData> objectCreation = createObjectFromParameters(content.getTarget(),
            parameters, genericType, pathOutputData, outputData);

        // The uuid is registered before the properties are converted, so a property value carrying
        // the same uuid resolves to this variable.
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, objectCreation.getKey());

        ObjectStateData objectStateData = objectCreation.getValue();

        String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(content.getTarget(), null,
            pathOutputData);
        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();

        String todoCommentPrivateConstructor = notHasConstructorWithAccess(content, outputData.getClassBeingTest())
            ? ToDoComment.addToDoComment(ToDoComment.PRIVATE_CONSTRUCTOR_TODO_COMMENT, pathOutputData) : comment;

        objectCreationStateData.getStms().add(new ObjectCreationTestStatement(objectStateData,
            todoCommentPrivateConstructor));

        if (content.getPropertiesMap() != null && !content.getPropertiesMap().isEmpty()) {
            for (Map.Entry<String, Value> entry : content.getPropertiesMap().entrySet()) {
                // Property values use pairAsEntry true, so a pair-typed property is set as one
                // entry object.
                String valueStr = convertValue(entry.getValue(), true, outputData, pathOutputData);
                ObjectCreationTestStatement settingStatement = new ObjectCreationTestStatement(ObjectStateData.stateDataForSetter(objectStateData.getObjName(),
                    StringUtils.capitalize(entry.getKey()), valueStr));
                objectCreationStateData.getStms().add(settingStatement);
            }

        }
        pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(objectCreationStateData, todoCommentPrivateConstructor));

        return objectCreation.getKey();
    }

    /**
     * Checks whether the target of the given content lacks a constructor, matching its parameter values,
     * that is accessible from {@code targetClass}.
     *
     * @param newInstanceContent {@link NewInstanceContent}
     * @param targetClass        name of the class being tested
     * @return {@code true} if no accessible constructor was found, false otherwise.
     */
    public static boolean notHasConstructorWithAccess(NewInstanceContent newInstanceContent, String targetClass) {
        // Negates the accessibility check, so true means the generated constructor call is not
        // expected to compile from the class being tested.
        return !RealMethodCallerUtil.hasConstructorWithAccess(newInstanceContent.getTarget(), newInstanceContent.getParameterValues(), targetClass);
    }

    static String createObjectFromArrayReturnItemContent(ArrayReturnItemReflectionCallContent arrayReturnItemReflectionCallContent,
                                                         String returnClassType,
                                                         String genericReturnClassType,
                                                         Value returnValue,
                                                         TestOutputData outputData, String pathIdentifier, PathOutputData pathOutputData) {
        ImportUtil.addImportStatement(returnClassType, outputData);

        int index = arrayReturnItemReflectionCallContent.getIndex();

        MethodReturnContentFromValue arrayMethodReturnContent = arrayReturnItemReflectionCallContent.getArrayReturnReflectionCallContent();

        // The array variable is created or reused first, so its statements precede the element
        // extraction.
        String arrayVariableName = createArrayReturnObject(arrayMethodReturnContent, outputData, pathIdentifier, pathOutputData);

        String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, returnClassType, genericReturnClassType, null);

        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, returnValue.getUuid(), variableName);

        // Yields a statement that reads element index of the array into a variable of the simple
        // return type name. Index 2 of array arr gives the item at arr position 2.
        ArrayItemStateData arrayItemStateData = new ArrayItemStateData(ClassUtil.extractClassName(returnClassType), index, variableName,
            arrayVariableName);
        pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(arrayItemStateData));

        return variableName;
    }

    /**
     * Create an object from array reflection return. An already returned variable of the local variable value is reused,
     * otherwise {@link #createObjectFromMethodCallContent(MethodReturnContentFromValue, String, String, String, TestOutputData, String, PathOutputData)}
     * is used to add the statements.
     *
     * @param arrayMethodReturnContent array return content
     * @param outputData               in {@link TestOutputData}.
     * @param pathIdentifier           Identifier of the path that the return variable belongs to.
     * @return Name of the variable holding the array.
     */
    static String createArrayReturnObject(MethodReturnContentFromValue arrayMethodReturnContent,
                                          TestOutputData outputData,
                                          String pathIdentifier,
                                          PathOutputData pathOutputData) {

        ImportUtil.addImportStatement(arrayMethodReturnContent.getTarget(), outputData);

        // The lookup uses the local variable value's uuid, not the array content's own uuid.
        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData,
                arrayMethodReturnContent.getLocalVariableValue().getUuid());

        if (objectVariable != null) {
            if (objectVariable instanceof ReturnedObjectVariable) {
                return objectVariable.getReferenceName();
            } else {
                GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).remove(objectVariable);
            }
        }

        // The array variable ends up registered under that same local variable uuid. A second item
        // taken from the same reflective array call then finds it through the check above and
        // reuses the array.
        return createObjectFromMethodCallContent(arrayMethodReturnContent, arrayMethodReturnContent.getTarget(), null,
            arrayMethodReturnContent.getLocalVariableValue().getUuid(), outputData, pathIdentifier, pathOutputData);
    }

    /**
     * Generate a list of text representations of the list of {@link ParameterExercised}.
     *
     * @param parameters     The list of {@link ParameterExercised} to convert to their text representation.
     * @param outputData     in {@link TestOutputData}.
     * @param pathIdentifier Identifier of the path the parameters belong to.
     * @return The text representation of the list of {@link ParameterExercised}.
     */
    public static String convertParametersToText(List<ParameterExercised> parameters,
                                                 TestOutputData outputData, String pathIdentifier, PathOutputData pathOutputData) {
        // Parameters are joined with a bare comma, e.g. "a,(String) null,target". A null parameter
        // list throws, and an empty list gives "". A null element returned by the mapper is
        // written as the text null by the joining collector.
        return parameters.stream().map(parameter -> {

            Value parameterValue = parameter.getValue();
            String parameterValueType = parameterValue.getValueType();

            if (StringUtils.isNotBlank(parameterValueType)) {
                ImportUtil.addImportStatement(parameterValueType, outputData);
            }

            // A NULL parameter is cast to its type, which disambiguates overloaded constructors
            // and methods.
            if (parameterValue.getIxnevioType().equals(IxnevioType.NULL)) {
                return castForNullValue(parameterValue, outputData);
            }
            if (THIS == parameterValue.getIxnevioType()) {
                GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData,
                    parameterValue.getUuid());

                // A THIS parameter refers to the registered variable for its uuid, or to the
                // literal name target when none exists.
                return objectVariable == null ? "target" : objectVariable.getReferenceName();
            }
            else if (parameterValue.getIxnevioType().equals(IxnevioType.MOCK) || parameterValue.getIxnevioType().equals(IxnevioType.EXCEPTION)) {

                // Mocks and exceptions are reused by uuid. Otherwise a new mock is declared, named
                // after the decapitalized simple type name.
                GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, parameterValue.getUuid());

                if (objectVariable != null) {
                    return objectVariable.getReferenceName();
                }

                String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData,
                        ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(parameterValueType)), null);

                MockedVariable mockedReturn = InputParamUtil.mockAndGetVariable(variableName, parameterValue, false,
                        pathOutputData, outputData, false);

                return mockedReturn.getReferenceName();
            } else if (parameterValue.getIxnevioType().equals(IxnevioType.ENUM)) {
                ImportUtil.addImportStatement(parameterValueType, outputData);
                return parameterValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData));
            } else if (parameterValue.getContent() instanceof RegularContent) {
                return parameterValue
                    .toTextFormat(new TestGeneratorClassNameExtractor(outputData));
            } else {
                Content content = parameterValue.getContent();
                // Contents that need statements are dispatched here. The checks are ordered:
                // new-instance content wins over the collection, object, stream, pair and iterator
                // ixnevio types.
                if (content instanceof NewInstanceContent newInstanceContent) {
                    return createObjectFromNewInstanceContent(parameterValue.getUuid(), newInstanceContent, null, outputData,
                        pathIdentifier, pathOutputData);
                } else if (isCollectionOrArray(parameterValue.getIxnevioType())) {
                    return createObjectList(parameterValue, outputData, pathOutputData);
                } else if (parameterValue.getIxnevioType().equals(IxnevioType.OBJECT)) {
                    return ObjectCreatorUtil.createObject(parameterValueType,
                        parameterValue.getGenericValueType(),
                        parameterValue,
                        outputData,
                        pathIdentifier,
                        pathOutputData);
                } else if (parameterValue.getIxnevioType().equals(IxnevioType.INPUT_STREAM)) {
                    return createObjectListForInputStream(parameterValue, outputData, pathOutputData);
                } else if (parameterValue.getIxnevioType().equals(IxnevioType.PAIR)) {
                    // A pair parameter is passed as a single entry or immutable-pair object, since
                    // pairAsEntry is true here.
                    return convertValuePair(parameterValue, true, outputData, pathOutputData);
                } else if (parameterValue.getIxnevioType() == IxnevioType.ITERATOR) {
                    // The parameter's name is used as the suffix of the iterator variable name.
                    return createIteratorObjectForValue(parameterValue, parameter.getName(), outputData, pathOutputData);
                }
                // Unhandled kinds become a typed null when a type is known. Otherwise null is
                // returned, and the joining writes it as the text null.
                return parameterValueType != null ? castForNullValue(parameterValue, outputData) : null;
            }
        }).collect(Collectors.joining(","));
    }

    /**
     * Gets a nullString for the given value.
     * In case the value has a valueType, an import statement of this type will be generated and the null is cast to it.
     *
     * @param value      The value to get the null text representation for.
     * @param outputData in {@link TestOutputData}.
     * @return The text representation of the value.
     */
    static String castForNullValue(Value value, TestOutputData outputData) {
        // With a value type, the result is a cast such as "(Foo) null" for com.a.Foo, using the
        // import-resolved class name. Without one it is plain null.
        String nullString = "null";
        if (value.getValueType() != null) {
            ImportUtil.addImportStatement(value.getValueType(), outputData);
            String className = GeneratorClassUtil.extractClassNameForImport(value.getValueType(), outputData);
            nullString = "(" + className + ") null";
        }
        return nullString;
    }

    /**
     * Create an object list using {@link #createObjectListForValue(Value, String, TestOutputData, PathOutputData)} with {@link Value} object
     * and returns the variable name assigned to the object list.
     *
     * <p>Generated statements are added to the path level statements of {@code pathOutputData}.</p>
     *
     * @param value      in {@link Value} contain information about the object list so it can be created.
     * @param pathOutputData path output data
     * @param outputData in {@link TestOutputData}.
     * @return The variable name assigned to the object list.
     */
    public static String createObjectList(Value value, TestOutputData outputData, PathOutputData pathOutputData) {
        return createObjectListForValue(value, null, outputData, pathOutputData);
    }

    public static String createObjectListForInputStream(Value value, TestOutputData outputData, PathOutputData pathOutputData) {
        // A missing value or missing content yields the literal text null for the generated code,
        // not a Java null.
        if (checkValueIsNull(value)){
            return "null";
        }
        String uuid = value.getUuid();
        final String type = value.getValueType();
        final String genericType = value.getGenericValueType();
        final Content content = value.getContent();

        if (content instanceof InputStreamContent inputStreamContent) {
            // An existing variable of any kind is reused here; unlike createObject, non-returned
            // variables are not removed.
            GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid);
            if (objectVariable != null) {
                return objectVariable.getReferenceName();
            }
            String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, type, genericType, null);
            // Registered before the stream statements are generated, so content values carrying
            // this uuid resolve to the stream variable.
            GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);
            createObjectListFromInputStreamContent(variableName, value, inputStreamContent, outputData, pathOutputData);
            return variableName;
        }

        // Content other than InputStreamContent also yields the literal text null.
        return "null";
    }

    public static String createObjectForStringBuilder(Value value, TestOutputData outputData, PathOutputData pathOutputData) {
        ImportUtil.addImportStatement("java.lang.StringBuilder", outputData);
        return createStringBuilderFromValue(value, outputData, pathOutputData);
    }

    static boolean checkValueIsNull(Value value){
        // A value without content is treated as null by every creator that uses this check.
        return value == null || value.getContent() == null;
    }

    /**
     * Creates an object list using the given parameters and add the statements of creation to the path level statements of {@code pathOutputData}.
     * Method return, static method, static field and builder contents are created through their own statements;
     * any other content that is not {@link CollectionContent} or {@link ArrayContent} gives {@code "null"}.
     *
     * <p>{@code uuid} param in {@code value} is used to check
     * if there's no need to re-add new statements of the same object creation.</p>
     *
     * @param value      in {@link Value} contain information about the object so it can be created.
     * @param outputData in {@link TestOutputData}.
     * @return The name of new variable reference to return that have been generated.
     */
    public static String createObjectListForValue(Value value, String suffix, TestOutputData outputData, PathOutputData pathOutputData) {
        // Returns the text null for the generated code when there is no value or no content.
        if (checkValueIsNull(value)){
            return "null";
        }

        String uuid = value.getUuid();
        String type = value.getValueType();
        String genericType = value.getGenericValueType();

        // Generic imports are added up front, on every branch, including ones that then give
        // "null".
        ImportUtil.getGenericsListAndAddImports(genericType, outputData, false);

        Content content = value.getContent();

        // Non-collection contents are built through their own creators. Any content that is not
        // handled here gives the text null.
        if (!(content instanceof CollectionContent) && !(content instanceof ArrayContent)) {

            if (content instanceof MethodReturnContentFromNewInstance methodReturnContentFromNewInstance) {
                // The receiver instance is built with a null uuid so that the value's uuid goes to
                // the method-call result.
                String newInstanceVariable = createObjectFromNewInstanceContent(null, new NewInstanceContent(
                    methodReturnContentFromNewInstance.getTarget(),
                    methodReturnContentFromNewInstance.getConstructorParameters()), null, outputData,
                    pathOutputData.getPathIdentifier(), pathOutputData);
                String variableName = createObjectFromMethodCall(value.getUuid(), newInstanceVariable,
                    methodReturnContentFromNewInstance.getMethod(),
                    methodReturnContentFromNewInstance.getParameters(), value.getValueType(), value.getGenericValueType(),
                    outputData, pathOutputData.getPathIdentifier());

                GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);

                return variableName;

            } else if (content instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
                Value localVariableValue = methodReturnContentFromValue.getLocalVariableValue();
                // The receiver goes through createObject, so an existing ReturnedObjectVariable
                // for it is reused.
                String newInstanceVariable = createObject(localVariableValue.getValueType(),
                    localVariableValue.getGenericValueType(), localVariableValue, outputData,
                    pathOutputData.getPathIdentifier(), pathOutputData);
                String variableName = createObjectFromMethodCall(value.getUuid(), newInstanceVariable,
                    methodReturnContentFromValue.getMethodName(),
                    methodReturnContentFromValue.getParameters(), value.getValueType(), value.getGenericValueType(), outputData, pathOutputData.getPathIdentifier());
                GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);
                return variableName;

            } else if (content instanceof StaticMethodReturnContent methodReturnContent) {
                String variableName = createObjectFromStaticMethodCall(uuid, methodReturnContent, value.getValueType(),
                    value.getGenericValueType(), outputData, pathOutputData.getPathIdentifier());
                GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);
                return variableName;
            } else if (content instanceof BuilderContent) {
                return createObjectFromBuilderContent(value, outputData, pathOutputData);
            } else if (content instanceof StaticFieldReturnContent staticFieldReturnContent) {
                String variableName = createObjectFromStaticFieldContent(uuid,
                    staticFieldReturnContent.getTarget(),
                    staticFieldReturnContent.getFieldName(),
                    value.getValueType(),
                    value.getGenericValueType(),
                    outputData,
                    pathOutputData.getPathIdentifier());
                GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);
                return variableName;
            }

            return "null";
        }

        // Collections and arrays reuse any existing variable under the uuid.
        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid);

        if (objectVariable != null) {
            return objectVariable.getReferenceName();
        }

        // The suffix, when given, is passed to the name generator, e.g. a parameter name for
        // iterators.
        String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, type, genericType, suffix);

        // Registration precedes filling the collection, so an element carrying the collection's
        // own uuid resolves to the variable name instead of recursing.
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);

        if (content instanceof CollectionContent collectionContent) {
            createObjectListFromCollectionContent(variableName, value, collectionContent, outputData, pathOutputData);
        } else {
            createObjectListFromArrayContent(variableName, value, (ArrayContent) content,
                outputData, pathOutputData);
        }

        return variableName;
    }

    public static String createIteratorObjectForValue(Value value, String suffix, TestOutputData outputData,
                                                      PathOutputData pathOutputData) {

        if (checkValueIsNull(value)){
            // Unlike the list creators, this returns a Java null rather than the text null.
            return null;
        }

        String uuid = value.getUuid();
        String type = value.getValueType();
        String genericType = value.getGenericValueType();

        // The content must be an IteratorContent; any other content type throws
        // ClassCastException.
        IteratorContent content = (IteratorContent) value.getContent();

        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid);

        if (objectVariable != null) {
            return objectVariable.getReferenceName();
        }

        String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, type, genericType, suffix);

        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);

        createObjectListFromIteratorContent(variableName, value, content, outputData, pathOutputData);

        return variableName;
    }
    
    /**
     * Generates the {@link TestStatement} objects using {@code value} to be
     * used to create an input stream
     * and adds them to the path level statements of {@code pathOutputData}.
     *
     * <p>Uses {@link #addArrangeStatementsForInputStream(String, Value, InputStreamContent, TestOutputData, PathOutputData, String, boolean, ObjectCreationStateData)}
     * to generate statements.</p>
     *
     * @param variableName           The name of the variable reference for the input stream.
     * @param value                  in {@link Value} containing the variable information about a list representation of the input stream.
     * @param content                The content required to create an input stream.
     * @param outputData             in {@link TestOutputData}
     * @param pathOutputData         path output data
     */
    static void createObjectListFromInputStreamContent(String variableName,
                                                       Value value,
                                                       InputStreamContent content,
                                                       TestOutputData outputData, PathOutputData pathOutputData) {

        String inputStreamClass = content.getInputStreamClass();
        // Without a recorded stream class, the declared value type is used for the imports.
        if (inputStreamClass == null) {
            inputStreamClass = value.getValueType();
        }

        String genericValueType = value.getGenericValueType();
        if (genericValueType != null && !ClassUtil.hasGeneric(value.getValueType())) {
            genericValueType = null;
        }

        String typeDeclaration = ClassUtil.typeToString(value.getValueType(), genericValueType,
            new TestGeneratorClassNameExtractor(outputData));

        addImportsForInputStream(value, outputData, inputStreamClass);

        // hasGeneric is computed from the stream class, while the declaration uses the value type.
        boolean hasGeneric = ClassUtil.hasGeneric(inputStreamClass);

        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();

        addArrangeStatementsForInputStream(variableName, value, content, outputData, pathOutputData, typeDeclaration, hasGeneric,
            objectCreationStateData);

        String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(value.getValueType(), genericValueType,
                pathOutputData);

        ObjectCreationTestStatement statement = new ObjectCreationTestStatement(objectCreationStateData, comment);

        pathOutputData.getPathLevelStatements().add(statement);
    }

    /**
     * Adds arrange statement for input stream into {@code objectCreationStateData}.
     * <p>
     * An input stream class is built from a byte array output stream; any other type is mocked.
     * </p>
     *
     * @param variableName                   The variable name of the input stream.
     * @param value                          The {@link Value} of the input stream.
     * @param content                        The {@link InputStreamContent} containing the values to read from the input stream.
     * @param outputData                     The {@link TestOutputData} object containing the import statements.
     * @param typeDeclaration                The class type.
     * @param hasGeneric                     True if the class type has a generic type argument.
     * @param objectCreationStateData        The {@link ObjectCreationStateData} object to add the statements to.
     */
    static void addArrangeStatementsForInputStream(String variableName,
                                                   Value value,
                                                   InputStreamContent content,
                                                   TestOutputData outputData,
                                                   PathOutputData pathOutputData,
                                                   String typeDeclaration,
                                                   boolean hasGeneric,
                                                   ObjectCreationStateData objectCreationStateData) {

        // Only input stream classes are built from bytes. Any other type is declared as a mock,
        // and the content values are not used.
        if (TypeUtil.isInputStreamClass(value.getValueType())) {
            addArrangeStatementsForInputStreamClass(variableName, value, content, outputData, pathOutputData, typeDeclaration, hasGeneric,
                objectCreationStateData);
        } else {
            String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(value.getValueType(), value.getGenericValueType(),
                    pathOutputData);
            objectCreationStateData.getStms().add(
                    new TestMockStatement(MockStateData.createNewMockStateData(typeDeclaration, typeDeclaration, variableName, null,
                            outputData), comment));
        }
    }

    /**
     * Adds the arrange statements for an input stream class to {@code objectCreationStateData}:
     * the content is written to a byte array output stream whose bytes initialize the input stream.
     *
     * @param variableName                   The variable name of the input stream.
     * @param value                          The {@link Value} of the input stream.
     * @param content                        The {@link InputStreamContent} containing the values to read from the input stream.
     * @param outputData                     The {@link TestOutputData} object containing the import statements.
     * @param typeDeclaration                The class type.
     * @param hasGeneric                     True if the class type has a generic type argument.
     * @param objectCreationStateData        The {@link ObjectCreationStateData} object to add the statements to.
     */
    static void addArrangeStatementsForInputStreamClass(String variableName,
                                                        Value value,
                                                        InputStreamContent content,
                                                        TestOutputData outputData, PathOutputData pathOutputData,
                                                        String typeDeclaration,
                                                        boolean hasGeneric,
                                                        ObjectCreationStateData objectCreationStateData) {
        String outputStreamVariableName =
            VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, BYTE_ARRAY_OUTPUT_STREAM, null, null);

        // The output stream variable is registered under the stream value's uuid, the same uuid
        // the input stream variable was registered under by its caller.
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, value.getUuid(), outputStreamVariableName);

        // Yields "ByteArrayOutputStream out = new ByteArrayOutputStream()" using the
        // import-resolved class name.
        objectCreationStateData.getStms().add(new ObjectCreationTestStatement(new InputStreamInitTestStateData(
            BYTE_ARRAY_OUTPUT_STREAM, outputStreamVariableName, "",
            GeneratorClassUtil.extractClassNameForImport(ByteArrayOutputStream.class.getCanonicalName(), outputData), hasGeneric,
            "new")));

        // Array values are written as a declared byte[] through writeBytes. Other non-null content
        // values are written one by one through write. Values with null content are skipped.
        for (Value contentValue : content.getValues()) {
            if (contentValue.getContent() instanceof ArrayContent arrayContent) {
                Map<Integer, Value> arrayContentValues = arrayContent.getValues();
                // An empty array adds neither a byte[] variable nor a write statement.
                if (!arrayContentValues.isEmpty()) {
                    String byteArrayVariableName =
                        VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, BYTE_ARRAY, null, null);

                    GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, contentValue.getUuid(), byteArrayVariableName);

                    List<Value> values = arrayContentValues.values().stream().toList();

                    objectCreationStateData.getStms().add(
                            new ObjectCreationTestStatement(
                                stateDataForNewObject(BYTE_ARRAY, byteArrayVariableName, BYTE_ARRAY, true,
                                    " {" + convertListOfValues(values, outputData, pathOutputData) + "}")));

                    objectCreationStateData.getStms().add(
                            new ObjectCreationTestStatement(new InputStreamInitTestStateData(
                                BYTE_ARRAY_OUTPUT_STREAM, outputStreamVariableName, byteArrayVariableName, ByteArrayOutputStream.class, false,
                                "writeBytes", values != null ? values.size() : 0)));
                }

            } else if (Objects.nonNull(contentValue.getContentValue())) {
                        // The content value is inserted with String.valueOf, so it must already be
                        // valid Java source for write's argument.
                        objectCreationStateData.getStms().add(
                                new ObjectCreationTestStatement(new InputStreamInitTestStateData(
                                    BYTE_ARRAY_OUTPUT_STREAM, outputStreamVariableName, String.valueOf(contentValue.getContentValue()),
                                    ByteArrayOutputStream.class, false, "write", 0)));
            }
        }

        if (outputStreamVariableName != null) {
            // The input stream is constructed last, from out.toByteArray(), so it sees every byte
            // written above. The result is "T in = new ByteArrayInputStream(out.toByteArray())".
            objectCreationStateData.getStms().add(
                    new ObjectCreationTestStatement(new InputStreamInitTestStateData(typeDeclaration, variableName,
                            outputStreamVariableName.concat(".toByteArray()"),
                            GeneratorClassUtil.extractClassNameForImport(ByteArrayInputStream.class.getCanonicalName(),
                                outputData), hasGeneric, "new")));
        }
    }

    /**
     * Adds the import statements needed for the input stream to {@code outputData}
     * based on the provided {@link Value} and {@code inputStreamClass}.
     *
     * @param value             The value of the input stream.
     * @param outputData        The object to add the import statements to.
     * @param inputStreamClass  The class used to create the input stream for the value.
     */
    static void addImportsForInputStream(Value value,
                                         TestOutputData outputData,
                                         String inputStreamClass) {

        if (value.getGenericValueType() != null) {
            ImportUtil.getGenericsListAndAddImports(value.getGenericValueType(), outputData, false);
        }

        // Without a recorded stream class, the declared value type is imported.
        if (inputStreamClass == null) {
            inputStreamClass = value.getValueType();
        }

        // The byte-array stream imports are needed only when the stream is built from bytes, not
        // when it is mocked.
        if (TypeUtil.isInputStreamClass(value.getValueType())) {
            ImportUtil.addImportStatement(ByteArrayOutputStream.class.getCanonicalName(), outputData);
            ImportUtil.addImportStatement(ByteArrayInputStream.class.getCanonicalName(), outputData);
        }

        ImportUtil.addImportStatement(inputStreamClass, outputData);
    }


    public static String createOptionalFromValue(Value value, TestOutputData outputData, PathOutputData pathOutputData) {
        if (checkValueIsNull(value)) {
            // Returns a Java null when there is no value or no content, and also at the end when the
            // content is not OptionalContent.
            return null;
        }

        String genericType = value.getGenericValueType();
        ImportUtil.addImportStatement("java.util.Optional", outputData);
        ImportUtil.addImportStatement(genericType, outputData);

        List<String> parameters = new ArrayList<>();
        Content content = value.getContent();
        if (content instanceof OptionalContent optionalContent) {
            String methodName = "empty";
            Value optionalValue = optionalContent.getValue();
            // Optional.of is used when the wrapped value has content or is a mock. A wrapped value
            // without content is rendered as Optional.empty(), with no argument.
            if (optionalValue.getContent() != null || optionalValue.getIxnevioType() == IxnevioType.MOCK) {
                methodName = "of";
                parameters.add(ObjectCreatorUtil.convertValue(optionalValue, false, outputData, pathOutputData));
            }
            String optionalName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, value.getValueType(), value.getGenericValueType(), null);
            GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, value.getUuid(), optionalName);
            // The boolean passed here is true exactly when an argument is present, i.e. for "of".
            TestStatement statement = new ObjectCreationTestStatement(
                    new ObjectCallDefaultTestJunitStateData(
                            GeneratorClassUtil.extractClassNameForImport(value.getValueType(), outputData),
                            optionalName, "Optional", methodName,
                            parameters, !methodName.equals("empty"), value.getGenericValueType(), outputData));
            pathOutputData.getPathLevelStatements().add(statement);
            return optionalName;
        }

        return null;
    }

    /**
     * The object creation statement is generated from the builder properties of the value, followed by setter statements
     * for its properties if available.
     * The statements are added to the list which is used to hold all statements of the path.
     *
     * @param value      in {@link Value} contain information about the object so it can be created.
     * @param outputData in {@link TestOutputData}.
     * @return The name of new variable reference to return that have been generated.
     */
    public static String createObjectFromBuilderContent(Value value, TestOutputData outputData,
                                                        PathOutputData pathOutputData) {
        BuilderContent builderContent = (BuilderContent) value.getContent();

        // No uuid lookup happens here, so each call declares a new builder-built variable and
        // registers it.
        String builderValueName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, value.getValueType(), value.getGenericValueType(), null);
        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, value.getUuid(), builderValueName);

        // A HashMap holds the builder attributes, so their order in the generated builder chain is
        // not the source order.
        Map<String, String> attributeValueMap = new HashMap<>();

        // Process the attributes.
        for (Map.Entry<String, Value> entry : builderContent.getBuilderProperties().entrySet()) {
            // Builder attributes use pairAsEntry false, while the setters below use true, so a
            // pair converts differently in the two places.
            attributeValueMap.put(entry.getKey(),
                    convertValue(entry.getValue(), false, outputData, pathOutputData));
        }

        ObjectBuilderStateData objectBuilderStateData = new ObjectBuilderStateData(
                GeneratorClassUtil.extractClassNameForImport(value.getValueType(), outputData),
                attributeValueMap,
                builderValueName
        );

        // create the object from the builder object.
        TestStatement statement = new ObjectCreationTestStatement(objectBuilderStateData);

        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        objectCreationStateData.getStms().add(statement);

        // The properties map must not be null here, since isEmpty is called on it directly.
        if (!builderContent.getPropertiesMap().isEmpty()) {
            for (Map.Entry<String, Value> entry : builderContent.getPropertiesMap().entrySet()) {
                String valueStr = convertValue(entry.getValue(), true, outputData, pathOutputData);
                ObjectCreationTestStatement settingStatement = new ObjectCreationTestStatement(ObjectStateData.stateDataForSetter(builderValueName,
                    StringUtils.capitalize(entry.getKey()), valueStr));
                objectCreationStateData.getStms().add(settingStatement);
            }
        }

        pathOutputData.getPathLevelStatements().add(
                new ObjectCreationTestStatement(objectCreationStateData));

        return builderValueName;
    }

    /**
     * <p>Creates a string builder and adds the statements of creation
     * to the {@code statement} list of the given path.</p>
     *
     * <p>If the {@link StringBuilderContent} has an init value, it is passed to the constructor.</p>
     *
     * <p>{@code uuid} of the value is used to check in the list of
     * the path if there's no need to re-add new statements of the same object creation.</p>
     *
     * @param value      in {@link Value} contain information about the object so it can be created.
     * @param outputData in {@link TestOutputData}.
     * @return The name of new variable reference to return that have been generated.
     */
    public static String createStringBuilderFromValue(Value value, TestOutputData outputData, PathOutputData pathOutputData) {
        if (checkValueIsNull(value)){
            return null;
        }

        String uuid = value.getUuid();
        String type = value.getValueType();
        String genericType = value.getGenericValueType();

        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid);

        if (objectVariable != null) {
            return objectVariable.getReferenceName();
        }

        String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, type, genericType, null);

        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, uuid, variableName);

        StringBuilderContent stringBuilderContent = (StringBuilderContent) value.getContent();
        // The init value, when present, becomes the constructor argument, e.g. new
        // StringBuilder("abc"). Without it, a no-argument constructor is generated.
        Value initValue = stringBuilderContent != null ? stringBuilderContent.getInitValue() : null;
        String valuesList = "";
        if (initValue != null) {
            valuesList = convertValue(initValue, true, outputData, pathOutputData);
        }
        ObjectStateData objectStateData = stateDataForNewObjectWithImport(value.getValueType(),
            variableName, value.getValueType(), true, outputData, valuesList);

        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        objectCreationStateData.getStms().add(new ObjectCreationTestStatement(objectStateData));
        pathOutputData.getPathLevelStatements().add(new ObjectCreationTestStatement(objectCreationStateData));

        return variableName;
    }

    /**
     * <p>Creates an object list from the given collection content and adds the statements of creation
     * to the {@code statements} list of the given path.</p>
     *
     * <p>Adds the imports of the value type and its generics, then uses
     * {@link #processObjectListForCollection(String, Value, TestOutputData, PathOutputData, String, List, List)}.</p>
     *
     * @param variableName the name of the variable to generate the variable reference for
     * @param value        in {@link Value} contain information about the object so it can be created.
     * @param content      collection content values for the generation.
     * @param outputData   in {@link TestOutputData}.
     */
    static void createObjectListFromCollectionContent(String variableName, Value value,
                                                      CollectionContent content,
                                                      TestOutputData outputData, PathOutputData pathOutputData) {

        String collectionClass = content.getCollectionClass();
        List<ParameterExercised> parameters = content.getParameters();
        List<Value> values = content.getValues();
        // Imports are added for the declared type and its generics before the statements that name
        // them.
        ImportUtil.addImportStatement(value.getValueType(), outputData);
        ImportUtil.getGenericsListAndAddImports(value.getGenericValueType(), outputData, false);

        processObjectListForCollection(variableName, value, outputData, pathOutputData, collectionClass, parameters, values);
    }

    /**
     * <p>Process creating an object list using the given parameters and adds the statements of creation
     * to the {@code statements} list of the given path.</p>
     *
     * <p>The object list may be a {@link List}, {@link Set}, {@link Queue} or {@link Map}.
     * The collection class is chosen from {@code collectionClass}, the concrete value type or its default implementation;
     * if none remains, the collection is created from its values without a collection class.</p>
     *
     * @param variableName    the name of the variable to generate the variable reference for
     * @param value           in {@link Value} contain information about the object so it can be created.
     * @param outputData      in {@link TestOutputData}.
     * @param pathOutputData  path output data
     * @param collectionClass the name of the collection class.
     * @param parameters      The collection constructor parameters to use for the initialization.
     * @param values          contain information about the object so it can be created.
     */
    static void processObjectListForCollection(String variableName, Value value, TestOutputData outputData,
                                               PathOutputData pathOutputData, String collectionClass,
                                               List<ParameterExercised> parameters, List<Value> values) {

        String genericValueType = value.getGenericValueType();
        // A generic is kept only if the declared type takes one; otherwise the declaration uses
        // the raw type.
        if (genericValueType != null && !ClassUtil.hasGeneric(value.getValueType())) {
            genericValueType = null;
        }

        String typeDeclaration = ClassUtil.typeToString(
                value.getValueType(), genericValueType, new TestGeneratorClassNameExtractor(outputData)
        );

        // With no recorded collection class, a concrete subtype of List, Set, Queue or Map is
        // constructed as itself. For example, a value typed java.util.LinkedList gets
        // collectionClass java.util.LinkedList. The bare interfaces are excluded here, so they
        // fall through to the rules below.
        if (collectionClass == null && ((!TypeUtil.isListInterface(value.getValueType()) && TypeUtil.isListSubType(value.getValueType()))
                || (!TypeUtil.isSetInterface(value.getValueType()) && TypeUtil.isSetSubType(value.getValueType()))
                || (!TypeUtil.isQueueInterface(value.getValueType()) && TypeUtil.isQueueSubType(value.getValueType()))
                || (!TypeUtil.isMapInterface(value.getValueType()) && TypeUtil.isMapSubType(value.getValueType()))
        )) {
            collectionClass = value.getValueType();
        }

        // Null elements steer the choice between a concrete class and the null-class branch.
        // List.of, Set.of and Map.ofEntries throw NullPointerException on null elements, so a null
        // element must not reach that branch whenever a concrete class can be found.
        boolean isAnyValueNull = values.stream().anyMatch(val -> val.getIxnevioType() == IxnevioType.NULL);

        // This applies only while no class was chosen above. If getDefaultImplementation gives
        // null, the collection still goes to the null-class branch despite the null element.
        if (collectionClass == null && isAnyValueNull) {
            collectionClass = TypeUtil.getDefaultImplementation(value.getValueType());
        }

        // A List, Set or Queue interface whose recorded class is just its default implementation
        // is switched back to the factory form when the element type is basic and no element is
        // null. The result is a single List.of-style statement instead of a constructor followed
        // by add calls.
        if (!isAnyValueNull && (TypeUtil.isListInterface(value.getValueType()) ||
                TypeUtil.isSetInterface(value.getValueType()) ||
                TypeUtil.isQueueInterface(value.getValueType())) &&
                Objects.equals(collectionClass, TypeUtil.getDefaultImplementation(value.getValueType()))
                && TypeUtil.isBasicType(genericValueType)) {
            collectionClass = null;
        }

        // An Iterable-typed value recorded as java.util.ArrayList also goes to the null-class
        // branch. Every other non-null class is constructed explicitly.
        if (collectionClass != null &&
                (!TypeUtil.isIterableInterface(value.getValueType()) || !"java.util.ArrayList".equals(collectionClass))) {

            // A collection class that itself has a default implementation, such as an interface,
            // is replaced by it. A class with none is kept unchanged.
            collectionClass = Objects.requireNonNullElse(
                    TypeUtil.getDefaultImplementation(collectionClass),
                    collectionClass);

            String enumType = null;
            if ("java.util.EnumSet".equals(collectionClass) && genericValueType != null) {
                enumType = ClassUtil.extractGenericsFromString(genericValueType, false,
                        new TestGeneratorClassNameExtractor(outputData));
            } else if ("java.util.EnumMap".equals(collectionClass) && genericValueType != null) {
                List<String> genericList = ClassUtil.extractFullGenerics(genericValueType);
                if (!genericList.isEmpty()) {
                    enumType = new TestGeneratorClassNameExtractor(outputData).extractClassName(genericList.get(0));
                }
            }

            ImportUtil.addImportStatement(collectionClass, outputData);
            ObjectCreationTestStatement statement = createObjectListFromCollectionContentWhenCollectionClassIsNotNull(
                    variableName,
                    outputData,
                    pathOutputData,
                    collectionClass,
                    parameters,
                    values,
                    typeDeclaration,
                    enumType,
                    value
            );

            pathOutputData.getPathLevelStatements().add(statement);
        } else {
            TestStatement statement = createObjectListFromCollectionContentWhenCollectionClassIsNull(
                    variableName,
                    value,
                    outputData,
                    pathOutputData,
                    values,
                    typeDeclaration);

            pathOutputData.getPathLevelStatements().add(statement);
        }
    }



    /**
     * Create iterator object for the given value which contains information about the collection values so the iterator can be created.
     *
     * @param value           The iterator value that contains the information to create the iterator.
     * @param content         Iterator content which will be used to generate the variable reference for the iterator.
     * @param outputData      The output data to store the created objects and their references.
     * @param pathOutputData  path output data
     *
     */
    static void createObjectListFromIteratorContent(String variableName,
                                                    Value value,
                                                    IteratorContent content,
                                                    TestOutputData outputData, PathOutputData pathOutputData) {

        // The collection is declared as its own variable, registered under the collection value's
        // uuid, before the iterator statement that reads from it.
        Value collectionValue = ((IteratorContent) value.getContent()).getCollectionValue();

        String collectionVariable = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, collectionValue.getValueType(),
                collectionValue.getGenericValueType(), null);

        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, collectionValue.getUuid(), collectionVariable);

        String genericValueType = collectionValue.getGenericValueType();
        if (genericValueType != null && !ClassUtil.hasGeneric(collectionValue.getValueType())) {
            genericValueType = null;
        }

        String typeDeclaration = ClassUtil.typeToString(
                collectionValue.getValueType(), genericValueType, new TestGeneratorClassNameExtractor(outputData)
        );

        CollectionContent collectionContent = (CollectionContent) collectionValue.getContent();

        // A collection value without content gets no creation statement, but the iterator
        // statement below still refers to collectionVariable.
        if (collectionContent != null) {
            ObjectCreationTestStatement statement = ObjectCreatorUtil.createObjectListFromCollectionContentWhenCollectionClassIsNotNull(
                    collectionVariable,
                    outputData,
                    pathOutputData,
                    collectionValue.getValueType(),
                    collectionContent.getParameters() == null ? List.of() : collectionContent.getParameters(),
                    collectionContent.getValues(),
                    typeDeclaration,
                    null,
                    value
            );

            pathOutputData.getPathLevelStatements().add(statement);
        }

        String collectionClass = content.getType();
        ImportUtil.addImportStatement(value.getValueType(), outputData);
        ImportUtil.getGenericsListAndAddImports(genericValueType, outputData, false);
        ImportUtil.addImportStatement(collectionClass, outputData);


        String genericValueTypeIterator = value.getGenericValueType();
        if (genericValueTypeIterator != null && !ClassUtil.hasGeneric(value.getValueType())) {
            genericValueTypeIterator = null;
        }
        String iteratorTypeDeclaration = ClassUtil.typeToString(
                value.getValueType(), genericValueTypeIterator, new TestGeneratorClassNameExtractor(outputData)
        );

        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();

        // The iterator is declared from collectionVariable after the collection statement, so the
        // collection exists when the iterator is taken.
        objectCreationStateData.getStms().add(new ObjectCreationTestStatement(
                new IteratorStateData(iteratorTypeDeclaration, variableName, collectionVariable)));

        ObjectCreationTestStatement iteratorStatement = new ObjectCreationTestStatement(objectCreationStateData);
        pathOutputData.getPathLevelStatements().add(iteratorStatement);

    }

    /**
     * Creates an object list using the given parameters and returns a test statement of creation to be added into the list {@code statement}.
     *
     * <p>The collection is created from {@code collectionClass}, either with its constructor or with the content's factory method,
     * then its values are added with {@code put} for maps or {@code add} otherwise.</p>
     *
     * <p>If the {@code collectionClass} is Guava's {@code ImmutableList} or {@code ImmutableMap}, the values are
     * created with {@link #createObjectListFromValues(TestOutputData, PathOutputData, List, List)} and passed on creation
     * without using parameters.</p>
     *
     * @param variableName    the name of the variable to generate the variable reference for
     * @param outputData      in {@link TestOutputData}.
     * @param collectionClass the name of the collection class.
     * @param parameters      The collection constructor parameters to use for the initialization.
     * @param values          contain information about the object so it can be created.
     * @param typeDeclaration class type.
     * @return An {@link ObjectCreationTestStatement} object that contains statements about the object creation.
     */
    static ObjectCreationTestStatement createObjectListFromCollectionContentWhenCollectionClassIsNotNull(
            String variableName,
            TestOutputData outputData,
            PathOutputData pathOutputData,
            String collectionClass,
            List<ParameterExercised> parameters,
            List<Value> values,
            String typeDeclaration,
            String enumType,
            Value value) {

        boolean hasGeneric = ClassUtil.hasGeneric(collectionClass);
        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();

        ImportUtil.addImportStatement(collectionClass, outputData);

        if (TypeUtil.getDefaultImplementation(collectionClass) != null) {
            ImportUtil.addImportStatement(TypeUtil.getDefaultImplementation(collectionClass), outputData);
        }

        String comment;

        // Guava ImmutableList and ImmutableMap get no constructor or factory statement here. Their
        // values are passed in a single creation statement further down, and the constructor
        // parameters are not used.
        if (!"com.google.common.collect.ImmutableList".equals(collectionClass) &&
                !"com.google.common.collect.ImmutableMap".equals(collectionClass)) {

            comment = null;
            if (("java.util.EnumMap".equals(collectionClass) || "java.util.EnumSet".equals(collectionClass)) && enumType == null) {
                comment = ToDoComment.addToDoComment(ToDoComment.UNDEFINED_ENUM_IN_ENUMMAP_OR_ENUMSET, pathOutputData);
            }

            String factoryMethod = null;
            if (value.getContent() instanceof CollectionContent collectionContent) {
                factoryMethod = collectionContent.getFactoryMethod();
            }


            // An empty or null factory method gives "new collectionClass(params)". Otherwise the
            // content's factory method is called on collectionClass with the same converted
            // parameters.
            if (StringUtils.isEmpty(factoryMethod)) {
                objectCreationStateData.getStms().add(new ObjectCreationTestStatement(
                        new CollectionInitTestStateData(typeDeclaration, variableName,
                                convertParametersToText(parameters, outputData, pathOutputData.getPathIdentifier(), pathOutputData),
                                GeneratorClassUtil.extractClassNameForImport(collectionClass, outputData), hasGeneric,
                                "new", enumType, false), comment));
            } else {
                objectCreationStateData.getStms().add(new ObjectCreationTestStatement(
                        new CollectionInitTestStateData(typeDeclaration, variableName,
                                convertParametersToText(parameters, outputData, pathOutputData.getPathIdentifier(), pathOutputData),
                                GeneratorClassUtil.extractClassNameForImport(collectionClass, outputData), hasGeneric,
                                factoryMethod, enumType, true), comment));
            }
        }

        // For the Guava immutables, values are joined into one comma-separated argument list, e.g.
        // three values give "1,2,3"; an empty list gives "".
        if ("com.google.common.collect.ImmutableList".equals(collectionClass) ||
                "com.google.common.collect.ImmutableMap".equals(collectionClass)) {
            List<String> contentValues = new ArrayList<>();
            String valuesList = createObjectListFromValues(outputData, pathOutputData, values, contentValues);

            objectCreationStateData.getStms().add(new ObjectCreationTestStatement(
                    new CollectionInitTestStateData(typeDeclaration, variableName,
                            valuesList,
                            GeneratorClassUtil.extractClassNameForImport(collectionClass, outputData), hasGeneric,
                            "new", enumType, false)));
        } else {
            // Map entries use pairAsEntry false, so a pair converts to "key,value" and becomes the
            // two arguments of put. For example, key "a" and value 1 give put("a",1).
            if (TypeUtil.isMapSubType(collectionClass)) {
                for (Value contentValue : values) {
                    objectCreationStateData.getStms().add(new ObjectCreationTestStatement(
                            new CollectionInitTestStateData(null, variableName, convertValue(contentValue, false,
                                    outputData, pathOutputData), Map.class, false, "put", enumType)));
                }

            } else {
                // Elements of non-map collections use pairAsEntry true, so a pair element is added
                // as one entry object rather than as two arguments.
                for (Value contentValue : values) {
                    objectCreationStateData.getStms().add(new ObjectCreationTestStatement(
                            new CollectionInitTestStateData(null, variableName, convertValue(contentValue,
                                    true, outputData, pathOutputData), List.class, false, "add", enumType)));
                }
            }
        }

        String todoComment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(value.getValueType(), value.getGenericValueType(), pathOutputData);

        return new ObjectCreationTestStatement(objectCreationStateData, todoComment);

    }

    /**
     * Converts each value, appends the results to {@code contentValues} and joins them with commas.
     *
     * @param outputData    the test output data
     * @param pathOutputData path output data
     * @param values the values to convert.
     * @param contentValues list receiving the converted values.
     * @return The comma separated values ready to add in statement code.
     */
    static String createObjectListFromValues(TestOutputData outputData, PathOutputData pathOutputData, List<Value> values, List<String> contentValues) {
        // Converted values are appended to the caller's contentValues list, which therefore also
        // receives them.
        for (Value contectValue : values) {
            contentValues.add(ObjectCreatorUtil.convertValue(contectValue, true, outputData, pathOutputData));
        }

        String value = "";

        for (int i = 0; i < contentValues.size(); i++) {
            value = value.concat(contentValues.get(i));
            if (i != contentValues.size() - 1) {
                value = value.concat(",");
            }
        }
        return value;
    }

    /**
     * Creates an object list using the given parameters and returns a test statement of creation to be added into the list {@code statement}.
     *
     * <p>The object list may be an instance of {@link Set}, {@link Queue}, {@link Map} or otherwise {@link List}.</p>
     *
     * @param variableName    the name of the variable to generate the variable reference for
     * @param value           the value to use for the object creation
     * @param outputData      in {@link TestOutputData}.
     * @param pathOutputData  path output data
     * @param values          contain information about the object so it can be created
     * @param typeDeclaration class type
     * @return an {@link ObjectCreationTestStatement} object that contains statements about the object creation
     */
    static TestStatement createObjectListFromCollectionContentWhenCollectionClassIsNull(String variableName, Value value,
                                                                                        TestOutputData outputData,
                                                                                        PathOutputData pathOutputData,
                                                                                        List<Value> values,
                                                                                        String typeDeclaration) {

        TestStatement statement;

        // Set interfaces become Set.of, map interfaces Map.ofEntries, queues a constructor, and
        // anything else List.of. Set.of and Map.ofEntries throw on duplicate elements or keys, and
        // all three factories throw on null elements.
        if (TypeUtil.isSetInterface(value.getValueType())) {
            ImportUtil.addImportStatement(HashSet.class.getCanonicalName(), outputData);
            statement = new ObjectCreationTestStatement(new CollectionInitTestStateData(typeDeclaration, variableName,
                    convertListOfValues(values, outputData, pathOutputData),
                    Set.class, false, "of", null));
        } else if (TypeUtil.isQueueInterface(value.getValueType())) {
            statement = new ObjectCreationTestStatement(new CollectionInitTestStateData(typeDeclaration, variableName,
                    convertListOfValues(values, outputData, pathOutputData),
                    Queue.class, false, "new", null));
        } else if (TypeUtil.isMapInterface(value.getValueType())) {
            ImportUtil.addImportStatement(HashMap.class.getCanonicalName(), outputData);
            // Elements are converted with pairAsEntry true, so each pair becomes an entry argument
            // of Map.ofEntries.
            statement = new ObjectCreationTestStatement(new CollectionInitTestStateData(typeDeclaration, variableName,
                    convertListOfValues(values, outputData, pathOutputData),
                    Map.class, false, "ofEntries", null));
        } else {
            ImportUtil.addImportStatement(ArrayList.class.getCanonicalName(), outputData);
            statement = new ObjectCreationTestStatement(new CollectionInitTestStateData(typeDeclaration, variableName,
                    convertListOfValues(values, outputData, pathOutputData),
                    List.class, false, "of", null));
        }

        String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(value.getValueType(), value.getGenericValueType(),
                pathOutputData);

        statement.setComment(comment);
        return statement;
    }

    /**
     * <p>Creates an array from the given content and adds its creation statement
     * to the path level statements of {@code pathOutputData}.</p>
     *
     * @param variableName   the name of the variable to generate the variable reference for
     * @param value          the value to use for the object creation
     * @param content        array values for creation
     * @param outputData     in {@link TestOutputData}.
     * @param pathOutputData path output data
     */
    static void createObjectListFromArrayContent(String variableName,
                                                 Value value,
                                                 ArrayContent content,
                                                 TestOutputData outputData, PathOutputData pathOutputData) {

        String type = value.getValueType();

        // A value typed as ARRAY whose type lacks the brackets gets "[]" appended, e.g. int
        // becomes int[]. The value itself is updated so later readers see the array type.
        if (value.getIxnevioType().equals(ARRAY) && !type.endsWith("[]")) {
            type = type + "[]";
            value.setValueType(type);
        }

        // Elements follow the iteration order of the content's index map.
        List<Value> values = new ArrayList<>(content.getValues().values());

        TestStatement statement =  new ObjectCreationTestStatement(
                stateDataForNewObjectWithImport(type, variableName, type, value.getGenericValueType(),
                    true, outputData, true, " {" + convertListOfValues(values, outputData, pathOutputData) + "}"));

        pathOutputData.getPathLevelStatements().add(statement);
    }

    /**
     * Generate the text format values that are created using the list {@link Value} provided into
     * {@code objects}. These values are gotten using
     * {@link #convertValue(Value, boolean, TestOutputData, PathOutputData)} and joined with commas.
     *
     * @param objects        The list of {@link Value} to create the values from.
     * @param outputData     in {@link TestOutputData}.
     * @param pathOutputData path output data
     *
     * @return {@link String} of the values found in {@code objects}, or {@code null} if {@code objects} is {@code null}.
     */
    static String convertListOfValues(List<Value> objects, TestOutputData outputData, PathOutputData pathOutputData) {
        // A null list gives a Java null and an empty list gives "". Elements are converted with
        // pairAsEntry true and joined by bare commas.
        if (objects == null) {
            return null;
        }

        List<String> objectNamesAndValues = new ArrayList<>();

        for (int counter = 1; counter <= objects.size(); counter++) {
            Value value = objects.get(counter - 1);
            objectNamesAndValues.add(convertValue(value, true, outputData, pathOutputData));
        }

        return String.join(",", objectNamesAndValues);
    }

    /**
     * returns a formatted text representation of the given {@link Value} object, which may contain a complex object or a simple value.
     * @param value The Value object containing the object or value to convert to text format.
     * @param pairAsEntry Whether the Pair object should be converted to an entry object (true) or left as a string representation (false).
     * @param outputData in {@link TestOutputData} class.
     * @param pathOutputData path output data
     * @return The formatted text representation of the Value object.
     */
    public static String convertValue(Value value, boolean pairAsEntry, TestOutputData outputData, PathOutputData pathOutputData) {
        // A value already registered under its uuid, of any variable kind, is referenced by name
        // with no new statements.
        GeneratorVariable objectVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, value.getUuid());
        if (objectVariable != null) {
            return objectVariable.getReferenceName();
        }

        if (isCollectionOrArray(value.getIxnevioType())) {
            return createObjectList(value, outputData, pathOutputData);
        } else if (value.getIxnevioType() == IxnevioType.MOCK || (value.getIxnevioType() == IxnevioType.EXCEPTION && value.getContent() == null)) {
            ImmutablePair<String, String> pair = ClassUtil.extractClassAndGeneric(value.getValueType());
            String variableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, pair.getLeft(), pair.getRight(), null);
            MockedVariable variable = InputParamUtil.mockAndGetVariable(variableName, value, false, pathOutputData, outputData, false);
            return variable.getReferenceName();
        } else if (value.getIxnevioType() == IxnevioType.OBJECT || value.getIxnevioType() == IxnevioType.EXCEPTION) {
            return convertValueObject(value, outputData, pathOutputData);
        } else if (value.getIxnevioType() == IxnevioType.NULL) {
            return castForNullValue(value, outputData);
        } else if (value.getIxnevioType() == IxnevioType.OPTIONAL) {
            return createOptionalFromValue(value, outputData, pathOutputData);
        } else if (value.getIxnevioType() == IxnevioType.PAIR) {
            return convertValuePair(value, pairAsEntry, outputData, pathOutputData);
        } else if (value.getIxnevioType() == IxnevioType.INPUT_STREAM) {
            return createObjectListForInputStream(value, outputData, pathOutputData);
        } else if (value.getIxnevioType() == IxnevioType.STRING_BUILDER) {
            return createStringBuilderFromValue(value, outputData, pathOutputData);
        } else if (value.getIxnevioType() == IxnevioType.ITERATOR) {
            return createIteratorObjectForValue(value, null, outputData, pathOutputData);
        } else if(TypeUtil.isJavaMathType(value.getValueType())){
            ImportUtil.addImportStatement(value.getValueType(), outputData);
        }

        String valueTextFormat = value.toTextFormat(new TestGeneratorClassNameExtractor(outputData));

        // A null text form is written as the literal null so that the generated code stays valid.
        return valueTextFormat == null ? "null" : valueTextFormat;
    }

    static String convertValueObject(final Value value, TestOutputData outputData, PathOutputData pathOutputData) {
        Content content = value.getContent();
        String referenceName = null;

        // Only a RegularContent holding a HashMap is built from attributes; other regular contents
        // fall through and give null.
        if (content instanceof RegularContent regularContent && regularContent.getValue() instanceof HashMap) {
            referenceName = createObjectFromObjectAttributes(value.getUuid(),
                value.getValueType(),
                (HashMap<String, Object>) regularContent.getValue(),
                outputData,
                pathOutputData.getPathIdentifier());
        } else if (content instanceof NewInstanceContent newInstanceContent) {
            referenceName = createObjectFromNewInstanceContent(value.getUuid(),
                newInstanceContent, value.getGenericValueType(), outputData, pathOutputData.getPathIdentifier(),
                pathOutputData);
        } else if (content instanceof MethodReturnContentFromNewInstance methodReturnContentFromNewInstance) {
            String newInstanceVariable = createObjectFromNewInstanceContent(null,
                new NewInstanceContent(methodReturnContentFromNewInstance.getTarget(),
                    methodReturnContentFromNewInstance.getConstructorParameters()), null,
                outputData,
                pathOutputData.getPathIdentifier(), pathOutputData);
            referenceName = createObjectFromMethodCall(value.getUuid(), newInstanceVariable,
                methodReturnContentFromNewInstance.getMethod(),
                methodReturnContentFromNewInstance.getParameters(), value.getValueType(),
                value.getGenericValueType(),
                outputData, pathOutputData.getPathIdentifier());
        } else if (content instanceof MethodReturnContentFromValue methodReturnContentFromValue) {
            Value localVariableValue = methodReturnContentFromValue.getLocalVariableValue();
            String newInstanceVariable = createObject(localVariableValue.getValueType(),
                localVariableValue.getGenericValueType(), localVariableValue, outputData,
                pathOutputData.getPathIdentifier(), pathOutputData);
            referenceName = createObjectFromMethodCall(value.getUuid(), newInstanceVariable,
                methodReturnContentFromValue.getMethodName(),
                methodReturnContentFromValue.getParameters(), value.getValueType(), value.getGenericValueType(),
                outputData, pathOutputData.getPathIdentifier());
        } else if (content instanceof StaticMethodReturnContent methodReturnContent) {
            referenceName = createObjectFromStaticMethodCall(value.getUuid(), methodReturnContent,
                value.getValueType(),
                value.getGenericValueType(), outputData, pathOutputData.getPathIdentifier());
        } else if (content instanceof StaticFieldReturnContent staticFieldReturnContent) {
            referenceName = createObjectFromStaticFieldContent(value.getUuid(),
                staticFieldReturnContent.getTarget(),
                staticFieldReturnContent.getFieldName(),
                value.getValueType(),
                value.getGenericValueType(),
                outputData,
                pathOutputData.getPathIdentifier());
        } else if (content instanceof BuilderContent) {
            referenceName = createObjectFromBuilderContent(value, outputData, pathOutputData);
        } else if (content instanceof ArrayReturnItemReflectionCallContent arrayReturnItemReflectionCallContent) {
            referenceName = createObjectFromArrayReturnItemContent(arrayReturnItemReflectionCallContent,
                value.getValueType(), value.getGenericValueType(), value, outputData, pathOutputData.getPathIdentifier(),
                pathOutputData);
        }
        // Null when the content matches none of the branches above.
        return referenceName;
    }


    /**
     * Generate a pair of {@link Value} representation in text format.
     *
     * <p>If {@code pairAsEntry} is {@code true}, the representation is a map entry, or an immutable pair for pair types;
     * otherwise it is a simple {@code key,value} representation.</p>
     *
     * @param value      The value pair to use to create his representation.
     * @param outputData in {@link TestOutputData}.
     * @return Pair String Representation, or {@code null} if the content is not a {@link PairContent}.
     */
    public static String convertValuePair(Value value, boolean pairAsEntry,
                                          TestOutputData outputData, PathOutputData pathOutputData) {
        Content content = value.getContent();
        String entry = null;

        if (content instanceof PairContent pair) {
            String keyReference = convertValue(pair.getKey(), true, outputData, pathOutputData);
            String valueReference = convertValue(pair.getValue(), true, outputData, pathOutputData);

            // Missing references become the literal null, so the entry or pair text stays well
            // formed.
            if (keyReference == null) keyReference = "null";
            if (valueReference == null) valueReference = "null";

            if (pairAsEntry) {
                // Apache Commons and ImmutablePair types are rendered as immutable pairs; every
                // other type is rendered as a map entry through the language-level template.
                if (!TypeUtil.isImmutablePair(value.getValueType()) && !TypeUtil.isApacheCommonsPair(value.getValueType())) {
                    entry = outputData.getLanguageLevelTemplate().mapEntry(outputData, keyReference, valueReference);

                } else {
                    entry = outputData.getLanguageLevelTemplate().immutablePair(outputData, keyReference, valueReference);
                }
            } else {
                // Without entry form, key "a" and value 1 give "a",1, suitable as two arguments of
                // put.
                entry = keyReference + "," + valueReference;
            }
        }

        return entry;
    }

    private ObjectCreatorUtil() {
        // Throwing also blocks instantiation through reflection, not only through the private
        // access modifier.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
