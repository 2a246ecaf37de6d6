/*
 * Turns recorded Value trees into Java source for generated tests: each value becomes either an
 * inline expression or a named local variable whose declaring statements are appended to a
 * PathOutputData's path-level statement list. Public entry points (generateValue,
 * generateTypedValue, generateValueOrVariable, generateArguments) dispatch on the value's content
 * class or IxnevioType to a specialised generator, and nested values are generated recursively
 * before the statement that uses them is appended, so declarations precede use. Every generated
 * name is registered in GeneratorVariables under the value's uuid for that path, and later
 * requests for the same uuid return the stored reference instead of emitting code again. Imports
 * needed by the emitted code are recorded in TestOutputData through ImportManager as each piece is
 * generated.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.BuilderContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContent;
import ai.ixnevio.core.extractor.input.value.content.InputStreamContentValue;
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
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.statements.MockVariableStatement;
import ai.ixnevio.core.generator.statements.NamedObjectCreationStatement;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.bean.CollectionInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.InputStreamInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.IteratorStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectBuilderStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCreationStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.template.language.level.Java9LanguageLevelTemplate;
import ai.ixnevio.core.generator.variables.ExistingVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.generator.variables.VariableNameGenerator;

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

/**
 * Utility class to generate Java code for values during test generation.
 * Supports arrays, collections, iterators, input streams, mocks, optionals, builders and return values of method calls.
 */
@Slf4j
public class ValueCodeGenerator {

    /**
     * Type name used both as the naming seed and as the declared type of the helper output-stream
     * variable that addByteArrayStreamStatements writes stream bytes into.
     */
    public static final String BYTE_ARRAY_OUTPUT_STREAM_TYPE = "ByteArrayOutputStream";
    /**
     * Declared type and naming seed for each byte array variable that holds one chunk of recorded
     * stream content before it is written into the output stream.
     */
    public static final String BYTE_ARRAY_TYPE = "byte[]";

    /**
     * Only state of the class; every helper (ImportManager, VariableNameGenerator,
     * TypeNameResolver, StatementCommentHelper, ClassUtil, TypeUtil) is built per call from it, so
     * all generation state lives in TestOutputData and PathOutputData.
     */
    private final ClassLoader classLoader;

    public ValueCodeGenerator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Generates an expression for the value according to its content
     */
    public String generateValue(String type, String target, Value value, TestOutputData testOutputData,
                                String scope, PathOutputData path) {
        // The declared type is imported before the cache lookup, so even a call that returns an
        // already generated reference still records the import it needs.
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addTypeIfNeeded(type, testOutputData);
        // Check memoization cache
        GeneratorVariable variable = GeneratorVariables.findByUuid(path, value.getUuid());
        // A cached ExistingVariable is returned as is; any other kind of cached entry is dropped
        // from the path's variables so the branch below regenerates the value and registers a
        // fresh name for the uuid.
        if (variable != null) {
            if (variable instanceof ExistingVariable) {
                return variable.getReferenceName();
            } else {
                GeneratorVariables.getVariables(path).remove(variable);
            }
        }
        // Branches are tested in order and the first content class that matches wins; anything not
        // listed falls through to the property-map object construction at the end.
        String generatedValue = null;
        if (value.getContent() instanceof NewInstanceContent) {
            NewInstanceContent newInstance = (NewInstanceContent) value.getContent();
            generatedValue = generateNewInstance(value.getUuid(),
                    newInstance, target, testOutputData, scope, path);
        } else if (value.getContent() instanceof MethodReturnContentFromNewInstance) {
            // For a call on a freshly constructed object, the receiver instance is generated first
            // with a null uuid, and only the call result is tied to this value's uuid.
            MethodReturnContentFromNewInstance methodReturnContentFromNewInstance = (MethodReturnContentFromNewInstance) value.getContent();
            // The target class and constructor arguments are rewrapped as a NewInstanceContent so
            // the shared constructor path emits the receiver's declaration and setters before the
            // call statement.
            String newInstance = generateNewInstance(null,
                    new NewInstanceContent(methodReturnContentFromNewInstance.getTarget(), methodReturnContentFromNewInstance.getConstructorParameters()),
                    null, testOutputData, scope, path);
            // The returned name is the variable holding the call result, not the receiver; the
            // receiver stays a separate local declared earlier in the same path.
            generatedValue = generateMethodCall(value.getUuid(),
                    newInstance, methodReturnContentFromNewInstance.getMethod(),
                    methodReturnContentFromNewInstance.getParameters(), type, target, testOutputData, scope, value.isExplicitCastNeeded());
        } else if (value.getContent() instanceof MethodReturnContentFromValue) {
            MethodReturnContentFromValue methodReturnContentFromValue = (MethodReturnContentFromValue) value.getContent();
            // The receiver of a chained call is itself a recorded Value, so it is generated
            // recursively before the call on it.
            generatedValue = generateChainedCall(methodReturnContentFromValue, type, target, value, testOutputData, scope, path);
        } else if (value.getContent() instanceof StaticMethodReturnContent) {
            StaticMethodReturnContent staticContent = (StaticMethodReturnContent) value.getContent();
            // Static call results carry the explicit-cast flag through, so the assignment may wrap
            // the call in a cast to the declared type.
            generatedValue = generateStaticCall(value.getUuid(), staticContent, type,
                    target, testOutputData, scope, value.isExplicitCastNeeded());
        } else if (value.getContent() instanceof StaticFieldReturnContent) {
            StaticFieldReturnContent staticContent = (StaticFieldReturnContent) value.getContent();
            // The static field's owning class comes from the content, while type and target
            // describe the declared type of the variable receiving the field value.
            generatedValue = generateStaticFieldCall(value.getUuid(), staticContent.getTarget(),
                    staticContent.getFieldName(), type, target, testOutputData, scope);
        } else if (value.getContent() instanceof BuilderContent) {
            // Builder values are emitted as a single builder statement; generateBuilder registers
            // the uuid itself.
            generatedValue = generateBuilder(value, testOutputData, path);
        } else {
            // Only a HashMap content value is treated as a property map; any other content value
            // leaves the map null, which yields a bare instance with no setter calls.
            Map mapObject = null;
            if (value.getContentValue() instanceof HashMap) {
                mapObject = (HashMap<String, Object>) value.getContentValue();
            }
            // Here the scope string is passed as the test case name that generateMapObject uses to
            // look up the output path.
            generatedValue = generateMapObject(value.getUuid(), type, mapObject, testOutputData, scope);
        }
        return generatedValue;
    }

    /**
     * Generates method call expression on an existing variable
     */
    private String generateMethodCall(String uuid, String testTargetName, String methodReturnContent,
                                      List<ParameterExercised> parameters, String type, String target,
                                      TestOutputData testOutputData, String scope, boolean explicitCast) {
        // Passes a null target class and null ObjectContent, so generateInvocation uses
        // testTargetName as the receiver and emits no follow-up setter statements.
        return generateInvocation(uuid, testTargetName, null, methodReturnContent,
                parameters, type, target, testOutputData, scope, explicitCast, null);
    }

    /**
     * Generates static call expression
     */
    private String generateStaticCall(String uuid, StaticMethodReturnContent staticMethodReturnContent,
                                      String type, String target, TestOutputData testOutputData,
                                      String scope, boolean explicitCast) {
        // A null receiver name makes generateInvocation resolve the target class name as the
        // receiver, and passing the content as ObjectContent lets its property map produce setter
        // calls on the returned object.
        return generateInvocation(uuid, null,
                staticMethodReturnContent.getTarget(), staticMethodReturnContent.getMethod(),
                staticMethodReturnContent.getParameters(),
                type, target, testOutputData, scope, explicitCast, staticMethodReturnContent);
    }

    /**
     * Generates a variable assigned from a call on a named instance or, if none is given, a static call on the target class
     */
    private String generateInvocation(String uuid, String targetName, String targetClass,
                                      String method, List<ParameterExercised> parameters,
                                      String type, String target, TestOutputData testOutputData,
                                      String scope, boolean explicitCast, ObjectContent objectContent) {
        // All helpers are created per call from the shared class loader; none of them keeps state
        // between calls of this class.
        ImportManager importManager = new ImportManager(classLoader);
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        // Imports both the class the call is made on and the declared result type.
        importManager.addTypePair(targetClass, type, testOutputData);
        // A generic target is kept only when the declared type has generics and the target is not
        // an upper-bounded wildcard; otherwise it is cleared, and the cleared value is what the
        // name generator, type string and comment helper receive below.
        if (target != null) {
            if (!new ClassUtil(classLoader).hasGeneric(type) || target.startsWith("? extends")) {
                target = null;
            }
            importManager.addGenericTypes(target, testOutputData, true);
        }
        // The scope string selects which path of the test output receives the declaration and the
        // variable registration.
        PathOutputData currentPathOutputData = testOutputData.findPathOutput(scope);
        String variableName = variableNameGenerator
                .generateName(currentPathOutputData, type, target, null);
        // The name is registered before the arguments are generated, so an argument that refers
        // back to the same uuid resolves to this variable name instead of recursing into it again.
        GeneratorVariables.addVariable(currentPathOutputData, uuid, variableName);
        // Argument generation appends the arguments' own declarations to the path now, ahead of
        // this call's statement which is added at the end, so every argument variable is declared
        // before it is used.
        String parametersDesugared = generateArguments(parameters, testOutputData, scope, currentPathOutputData);
        String typeName = ClassUtil.typeToString(type, target,
                new TestClassNameExtractor(classLoader, testOutputData));
        String comment = statementCommentHelper.addPrivateInnerClassComment(type, target, currentPathOutputData);

        // The statement is assembled from pieces: with explicitCast and a type name "Foo" the cast
        // piece is "(Foo)", otherwise empty; for receiver "builder", method "build" and arguments
        // "a,b" the remaining pieces are "builder", ".", "build", "(", "a,b", ")".
        StaticMethodStateData staticMethodStateData =
                new StaticMethodStateData(null, typeName, variableName,
                        (explicitCast ? "(" + typeName + ")" : ""),
                        targetName == null ? typeNameResolver.resolveTypeName(targetClass, testOutputData) : targetName, ".",
                        method, "(", parametersDesugared, ")");

        // Only static-call content carries an ObjectContent here; its recorded properties become
        // setter calls on the result variable, nested inside the same statement data.
        if (objectContent != null) {
            if (objectContent.getPropertiesMap() != null && !objectContent.getPropertiesMap().isEmpty()) {
                for (Map.Entry<String, Value> prop : objectContent.getPropertiesMap().entrySet()) {
                    // Property values are generated with isListOrSet false, so a pair value
                    // renders as "key,value" rather than a map-entry expression.
                    String valueName = generateValueOrVariable(prop.getValue(), false, testOutputData, currentPathOutputData);
                    String propertyName = prop.getKey();
                    // The setter name is built from the capitalised property key, so a property
                    // "name" yields a setter call on the "Name" suffix for the new variable.
                    ObjectCreationStatement setterStatement = new ObjectCreationStatement(ObjectStateData
                            .createSetter(variableName, StringUtils.capitalize(propertyName), valueName));
                    staticMethodStateData.getStatements().add(setterStatement);
                }
            }
        }
        // The call statement and its setters are added as one named statement after every nested
        // value has been emitted.
        currentPathOutputData.getPathLevelStatements()
                .add(new NamedObjectCreationStatement(staticMethodStateData, comment));
        return variableName;
    }

    /**
     * Generates chained call by creating the value of localVariableValue and calling the method on it
     */
    private String generateChainedCall(MethodReturnContentFromValue methodReturnContentFromValue,
                                       String type, String target, Value value,
                                       TestOutputData testOutputData, String scope,
                                       PathOutputData path) {
        // The receiver of the chained call is a recorded value of its own, held inside the
        // content.
        Value localVariableValue = methodReturnContentFromValue.getLocalVariableValue();
        // Generate invocation's local variable recursively
        String localVariable = generateValueOrVariable(localVariableValue, false, testOutputData, path);
        // The chained call result, not the receiver, is tied to this value's uuid; the receiver
        // keeps whatever name its own generation registered.
        return generateMethodCall(value.getUuid(), localVariable, methodReturnContentFromValue.getMethodName(),
                methodReturnContentFromValue.getParameters(), type, target,
                testOutputData, scope, value.isExplicitCastNeeded());
    }

    /**
     * Generates static field expression
     */
    private String generateStaticFieldCall(String uuid, String target, String field, String type, String target1, TestOutputData testOutputData, String scope) {
        // Static field access follows the same pattern as generateInvocation but without a cast,
        // arguments or setters, and without clearing the generic target.
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        // Imports the field's owning class and the declared type of the receiving variable.
        importManager.addTypePair(target, type, testOutputData);
        if (target1 != null) {
            importManager.addGenericTypes(target1, testOutputData, true);
        }
        PathOutputData currentPathOutputData = testOutputData.findPathOutput(scope);
        String variableName = variableNameGenerator
                .generateName(currentPathOutputData, type, target1, null);
        // Registering the uuid lets later references to the same value reuse this variable instead
        // of reading the field again.
        GeneratorVariables.addVariable(currentPathOutputData, uuid, variableName);
        String comment = statementCommentHelper.addPrivateInnerClassComment(type, target1, currentPathOutputData);
        // The state data holds the declared type string, the variable name, the resolved owner
        // class name, "." and the field name, giving an assignment from Owner.field.
        NamedObjectCreationStatement namedObjectCreationStatement =
                new NamedObjectCreationStatement(
                        new StaticMethodStateData(null,
                                ClassUtil.typeToString(type, target1, new TestClassNameExtractor(classLoader, testOutputData))
                                , variableName,
                                typeNameResolver.resolveTypeName(target, testOutputData), ".",
                                field), comment);

        currentPathOutputData.getPathLevelStatements().add(namedObjectCreationStatement);
        return variableName;
    }

    /**
     * Generates an object of the specified type by creating a variable and adding statements setting its properties from the map
     */
    private String generateMapObject(String uuid, String type, Map<String, Object> value,
                                     TestOutputData testOutputData, String testCaseName) {
        // Builds an object by calling its no-argument constructor and then one setter per recorded
        // property.
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);

        // The path is looked up by the test case name; the same path is used for caching, naming
        // and statement emission.
        PathOutputData currentPathOutputData = testOutputData.findPathOutput(testCaseName);
        // Check memoization cache
        GeneratorVariable variable = GeneratorVariables.findByUuid(currentPathOutputData, uuid);
        if (variable != null) {
            if (variable instanceof ExistingVariable) {
                return variable.getReferenceName();
            } else {
                GeneratorVariables.getVariables(currentPathOutputData).remove(variable);
            }
        }
        // Empty constructor arguments and a null uuid produce a plain "new Type()" assignment to a
        // freshly named variable.
        ImmutablePair<String, ObjectStateData> instance =
                createInstanceBean(type, "", null, currentPathOutputData, testOutputData);
        String variableName = instance.getKey();
        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        ObjectStateData objectStateData = instance.getValue();
        String comment = statementCommentHelper.addPrivateInnerClassComment(type, null, currentPathOutputData);
        // The assignment goes into the block first so the variable exists before any setter call
        // added after it.
        objectCreationStateData.getStatements().add(new ObjectCreationStatement(objectStateData, comment));

        if (value != null) {
            // Entries are emitted in the map's iteration order; nested Value entries are generated
            // recursively and their own statements land in the path before this block, other
            // entries become escaped literals.
            value.forEach((key, v) -> {
                String valueName = v instanceof Value ? generateValueOrVariable((Value) v, false, testOutputData, currentPathOutputData)
                        : ai.ixnevio.core.common.util.StringUtils.escape(v);
                String propertyName = key;
                ObjectCreationStatement setterStatement = new ObjectCreationStatement(ObjectStateData.createSetter(instance.getKey(), StringUtils.capitalize(propertyName), valueName));
                objectCreationStateData.getStatements().add(setterStatement);
            });
        }
        // The whole block, assignment plus setters, is added as a single statement after all
        // nested values.
        currentPathOutputData.getPathLevelStatements().add(new ObjectCreationStatement(objectCreationStateData));
        // Put in cache
        GeneratorVariables.addVariable(currentPathOutputData, uuid, instance.getKey());
        return variableName;
    }

    /**
     * Creates a variable name for the type and the ObjectStateData assigning a new instance to it
     */
    private ImmutablePair<String, ObjectStateData> createInstanceBean(String type, String parametersDesugared, String uuid,
                                                                      PathOutputData currentPathOutputData,
                                                                      TestOutputData testOutputData) {
        // Returns both the chosen variable name and the assignment data, so callers can attach
        // setters to the name and place the assignment in their own statement block.
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);

        // The name seed is the decapitalised result of ClassUtil.extractClassName on the type, and
        // the generator appends a suffix to keep it unique within the path.
        String variableName = variableNameGenerator.generateNameWithSuffix(currentPathOutputData,
                ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(type)), null);

        // The declared type and the instantiated type are the same here, and the parameter string
        // is placed inside the constructor call.
        ObjectStateData objectStateData = ObjectStateData
                .createAssignment(classLoader, type, variableName, type, uuid, true, testOutputData, false, parametersDesugared);

        return new ImmutablePair<>(variableName, objectStateData);
    }

    /**
     * Generates new instance expression
     */
    private String generateNewInstance(String testValueName, NewInstanceContent value, String scope,
                                       TestOutputData testOutputData, String testScope, PathOutputData path) {
        // The first parameter acts as the cache key; a found ExistingVariable short-circuits the
        // whole construction.
        GeneratorVariable variable = GeneratorVariables.findByUuid(path, testValueName);
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);

        // Existing instance passed as reference to generator
        if (variable != null) {
            if (variable instanceof ExistingVariable) {
                return variable.getReferenceName();
            } else {
                GeneratorVariables.getVariables(path).remove(variable);
            }
        }
        // Constructor arguments are generated before the instance so any variables they need are
        // declared earlier in the path.
        String parametersDesugared = generateArguments(value.getParameters(), testOutputData, testScope, path);
        ImmutablePair<String, ObjectStateData> instance =
                createInstanceBean(value.getTarget(), parametersDesugared, scope, path, testOutputData);
        ObjectStateData objectStateData = instance.getValue();
        // The comment is computed for the constructed type and attached both to the inner
        // assignment and to the outer block.
        String comment = statementCommentHelper.addPrivateInnerClassComment(value.getTarget(), null, path);


        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        // For a private constructor the helper's comment is replaced by the to-do comment, so the
        // emitted statement carries that note instead.
        if (value.isPrivateConstructor()) {
            comment = ToDoComment.addToDoComment(ToDoComment.PRIVATE_CONSTRUCTOR_TODO_COMMENT, path);
        }
        // Add statement
        objectCreationStateData.getStatements().add(new ObjectCreationStatement(objectStateData, comment));

        // Properties are generated with isListOrSet true, so a pair property renders through the
        // language template's map-entry form rather than "key,value".
        if (value.getPropertiesMap() != null && !value.getPropertiesMap().isEmpty()) {
            for (Map.Entry<String, Value> prop : value.getPropertiesMap().entrySet()) {
                String valueName = generateValueOrVariable(prop.getValue(), true, testOutputData, path);
                String propertyName = prop.getKey();
                // Setters target the variable name held by the assignment data, which is the same
                // name returned by createInstanceBean.
                ObjectCreationStatement setterStatement = new ObjectCreationStatement(ObjectStateData
                        .createSetter(objectStateData.getObjName(), StringUtils.capitalize(propertyName), valueName));
                objectCreationStateData.getStatements().add(setterStatement);
            }
        }
        // The block is appended only after its arguments and property values have emitted their
        // own statements.
        path.getPathLevelStatements().add(new ObjectCreationStatement(objectCreationStateData, comment));

        // Registration happens after generation, under the cache key passed in by the caller.
        GeneratorVariables.addVariable(path, testValueName, instance.getKey());
        return instance.getKey();
    }

    /**
     * Generates the comma separated argument list for the given parameters
     */
    public String generateArguments(List<ParameterExercised> parameters, TestOutputData testOutputData,
                                    String scope, PathOutputData pathOutputData) {
        // Each parameter is mapped in order to an expression and the results are joined with ","
        // and no spaces, for example "a,(String) null,list".
        ImportManager importManager = new ImportManager(classLoader);
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);

        return parameters.stream().map(p -> {
            // The parameter's value type is imported before any branch runs, so even an inline
            // literal or a cast gets its import.
            importManager.addTypeIfNeeded(p.getValue().getValueType(), testOutputData);
            // A recorded null becomes a typed null cast when the value type is known, keeping
            // calls to overloaded methods unambiguous.
            if (p.getValue().getIxnevioType().equals(IxnevioType.NULL)) {
                return generateNullCast(p.getValue(), testOutputData);
            } else if (IxnevioType.THIS == p.getValue().getIxnevioType()) {
                GeneratorVariable variable = GeneratorVariables.findByUuid(pathOutputData, p.getValue().getUuid());
                return variable == null ? "target" : variable.getReferenceName();
            } else if (p.getValue().getIxnevioType().equals(IxnevioType.MOCK) ||
                    p.getValue().getIxnevioType().equals(IxnevioType.EXCEPTION)) {
                GeneratorVariable variable = GeneratorVariables.findByUuid(pathOutputData, p.getValue().getUuid());
                if (variable != null) {
                    return variable.getReferenceName();
                }
                // The mock name seed is the decapitalised class name extracted from the value
                // type, suffixed by the generator to stay unique in the path.
                String mockVariableName = variableNameGenerator.generateNameWithSuffix(pathOutputData,
                        ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(p.getValue().getValueType())), null);
                return new MockStatementGenerator(classLoader).createMockVariable(mockVariableName, p.getValue(), false, pathOutputData, testOutputData).getReferenceName();
            } else if (p.getValue().getIxnevioType().equals(IxnevioType.ENUM)) {
                // Enum constants render inline through the value's own text format.
                importManager.addTypeIfNeeded(p.getValue().getValueType(), testOutputData);
                return p.getValue().toTextFormat(new TestClassNameExtractor(classLoader, testOutputData));
            } else if (p.getValue().getContent() instanceof RegularContent) {
                // Regular content needs no declaration and is written inline as text.
                return p.getValue().toTextFormat(new TestClassNameExtractor(classLoader, testOutputData));
            } else if (p.getValue().getContent() instanceof NewInstanceContent) {
                NewInstanceContent newInstanceContent = (NewInstanceContent) p.getValue().getContent();
                // A constructor-built argument becomes its own local variable; the null third
                // argument is forwarded unchanged into createInstanceBean.
                return generateNewInstance(p.getValue().getUuid(), newInstanceContent, null, testOutputData, scope, pathOutputData);
            } else if (p.getValue().getIxnevioType().isCollectionOrArray()) {
                // Collections and arrays go through generateTypedValue, which declares a local
                // variable and returns its name.
                return generateExpression(p.getValue(), testOutputData, pathOutputData);
            } else if (p.getValue().getIxnevioType().equals(IxnevioType.OBJECT)) {
                // Object arguments go through the content dispatch of generateValue, with the
                // value's own type and generic type as the declared type.
                return generateValue(p.getValue().getValueType(), p.getValue().getGenericValueType(), p.getValue(), testOutputData, scope, pathOutputData);
            } else if (p.getValue().getIxnevioType().equals(IxnevioType.EXCEPTION)) {
                return generateValue(p.getValue().getValueType(), p.getValue().getGenericValueType(), p.getValue(), testOutputData, scope, pathOutputData);
            } else if (p.getValue().getIxnevioType().equals(IxnevioType.INPUT_STREAM)) {
                // Input stream arguments are declared through a byte array or mock setup and
                // referenced by name.
                return generateInputStream(p.getValue(), testOutputData, pathOutputData);
            } else if (p.getValue() != null && p.getValue().getValueType() != null) {
                return generateNullCast(p.getValue(), testOutputData);
            } else {
                return null;
            }
        }).collect(Collectors.joining(","));
    }

    /**
     * Produces "(Type) null" with the resolved type name, for example "(String) null", or plain
     * "null" when the value has no type.
     */
    String generateNullCast(Value value, TestOutputData testOutputData) {
        String result = "null";
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        if (value.getValueType() != null) {
            // The type is imported before its name is resolved, so the emitted cast can use the
            // resolved name.
            importManager.addTypeIfNeeded(value.getValueType(), testOutputData);
            result = "(" + typeNameResolver.resolveTypeName(value.getValueType(), testOutputData) + ") " + "null";
        }
        return result;
    }

    /**
     * Same as generateTypedValue with no test name passed to the variable name generator.
     */
    public String generateExpression(Value value, TestOutputData testOutputData,
                                     PathOutputData pathOutputData) {
        return generateTypedValue(value, null, testOutputData, pathOutputData);
    }

    /**
     * Generates input stream value using generator variable names (ByteArrayOutputStream, InputStream)
     */

    public String generateInputStream(Value value, TestOutputData testOutputData,
                                      PathOutputData pathOutputData) {
        // A null value or a value without content produces no declaration and a null result.
        if (isNullValue(value)) {
            return null;
        }
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        String valueName = value.getUuid();
        String typeValue = value.getValueType();
        String genericValue = value.getGenericValueType();
        Content content = value.getContent();
        // Only InputStreamContent is handled; a cached variable for the uuid is returned before
        // any code is emitted, and any other content returns null.
        if (content instanceof InputStreamContent) {
            GeneratorVariable variable = GeneratorVariables.findByUuid(pathOutputData, valueName);
            if (variable != null) {
                return variable.getReferenceName();
            }
            InputStreamContent inputStreamContent = (InputStreamContent) content;
            // The name is registered before the statements are built, so nested lookups of this
            // uuid within them resolve to this variable.
            String variableName = variableNameGenerator.generateName(pathOutputData, typeValue, genericValue, null);
            // Add variable name and generated code
            GeneratorVariables.addVariable(pathOutputData, valueName, variableName);
            addInputStreamStatements(variableName, value, inputStreamContent, testOutputData, pathOutputData);
            return variableName;
        }
        return null;
    }

    /**
     * Imports StringBuilder and declares it through the plain new-instance path; the value's
     * content is not read.
     */
    public String generateStringBuilder(Value value, TestOutputData testOutputData, PathOutputData pathOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addTypeIfNeeded("java.lang.StringBuilder", testOutputData);
        return generateObjectVariable(value, testOutputData, pathOutputData);
    }

    /**
     * A value counts as null when it is missing or carries no content; callers return null in that
     * case instead of emitting code.
     */
    private boolean isNullValue(Value value) {
        return value == null || value.getContent() == null;
    }

    /**
     * Generates value according to its content
     */

    public String generateTypedValue(Value value, String testName, TestOutputData testOutputData,
                                     PathOutputData pathOutputData) {
        if (isNullValue(value)) {
            return null;
        }
        ImportManager importManager = new ImportManager(classLoader);
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        String valueName = value.getUuid();
        String typeValue = value.getValueType();
        String genericValue = value.getGenericValueType();
        // Generic argument types are imported up front for every content kind handled below.
        importManager.addGenericTypes(genericValue, testOutputData, false);
        Content content = value.getContent();

        // Collections and arrays share the cache check and naming; only the statement builder
        // differs afterwards.
        if (content instanceof CollectionContent || content instanceof ArrayContent) {
            GeneratorVariable variable = GeneratorVariables.findByUuid(pathOutputData, valueName);
            if (variable != null) {
                return variable.getReferenceName();
            }
            // The optional test name is passed to the name generator as an extra input for this
            // declaration.
            String variableName = variableNameGenerator.generateName(pathOutputData, typeValue, genericValue, testName);
            // Add variable name and generated code
            GeneratorVariables.addVariable(pathOutputData, valueName, variableName);
            if (content instanceof CollectionContent) {
                CollectionContent collectionContent = (CollectionContent) content;
                addCollectionStatements(variableName, value, collectionContent, testOutputData, pathOutputData);
            } else if (content instanceof ArrayContent) {
                ArrayContent arrayContent = (ArrayContent) content;
                addArrayStatement(variableName, value, arrayContent, testOutputData, pathOutputData);
            }
            return variableName;
        } else if (content instanceof MethodReturnContentFromNewInstance) {
            MethodReturnContentFromNewInstance methodReturnContentFromNewInstance = (MethodReturnContentFromNewInstance) value.getContent();
            // The receiver object is constructed first, in the path identified by this path's own
            // identifier.
            String instanceVariable = generateNewInstance(null,
                    new NewInstanceContent(methodReturnContentFromNewInstance.getTarget(), methodReturnContentFromNewInstance.getConstructorParameters()),
                    null, testOutputData, pathOutputData.getPathIdentifier(), pathOutputData);
            // The call result is declared as a separate variable using the value's declared and
            // generic types.
            String methodResultVariable = generateMethodCall(value.getUuid(), instanceVariable, methodReturnContentFromNewInstance.getMethod(),
                    methodReturnContentFromNewInstance.getParameters(), value.getValueType(), value.getGenericValueType(),
                    testOutputData, pathOutputData.getPathIdentifier(), value.isExplicitCastNeeded());
            // The result is also registered under this path so later lookups here return the call
            // result variable.
            GeneratorVariables.addVariable(pathOutputData, valueName, methodResultVariable);
            return methodResultVariable;
        } else if (content instanceof MethodReturnContentFromValue) {
            MethodReturnContentFromValue methodReturnContentFromValue = (MethodReturnContentFromValue) value.getContent();
            // Recursion
            Value localVariableValue = methodReturnContentFromValue.getLocalVariableValue();
            // The receiver of the chained call is generated through generateValue, so it can
            // itself be any supported content, including another chained call.
            String recursionResultVariableName = generateValue(localVariableValue.getValueType(),
                    localVariableValue.getGenericValueType(), localVariableValue,
                    testOutputData, pathOutputData.getPathIdentifier(), pathOutputData);
            String methodVariableName = generateMethodCall(value.getUuid(), recursionResultVariableName,
                    methodReturnContentFromValue.getMethodName(),
                    methodReturnContentFromValue.getParameters(), value.getValueType(), value.getGenericValueType(), testOutputData, pathOutputData.getPathIdentifier(), value.isExplicitCastNeeded());
            // Only the final call result is tied to this value's uuid; the receiver keeps its own
            // registration.
            GeneratorVariables.addVariable(pathOutputData, valueName, methodVariableName);
            return methodVariableName;
        } else if (content instanceof StaticMethodReturnContent) {
            StaticMethodReturnContent staticMethodReturnContent = (StaticMethodReturnContent) content;
            String methodVariableName = generateStaticCall(valueName, staticMethodReturnContent,
                    value.getValueType(), value.getGenericValueType(), testOutputData,
                    pathOutputData.getPathIdentifier(), value.isExplicitCastNeeded());
            GeneratorVariables.addVariable(pathOutputData, valueName, methodVariableName);
            return methodVariableName;
        } else if (content instanceof BuilderContent) {
            // generateBuilder registers the uuid itself, so no extra registration is needed here.
            return generateBuilder(value, testOutputData, pathOutputData);
        } else if (content instanceof StaticFieldReturnContent) {
            StaticFieldReturnContent staticFieldReturnContentContent = (StaticFieldReturnContent) content;
            String staticFieldVariableName = generateStaticFieldCall(valueName, staticFieldReturnContentContent.getTarget(),
                    staticFieldReturnContentContent.getFieldName(), value.getValueType(), value.getGenericValueType(), testOutputData,
                    pathOutputData.getPathIdentifier());
            GeneratorVariables.addVariable(pathOutputData, valueName, staticFieldVariableName);
            return staticFieldVariableName;
        } else {
            // Other content kinds are not handled here and yield null with no statements emitted.
            return null;
        }
    }

    /**
     * Declares an iterator variable taken from a freshly declared backing collection; the content
     * is cast to IteratorContent, so any other content class throws ClassCastException.
     */
    public String generateIteratorValue(Value value, String testName, TestOutputData testOutputData,
                                        PathOutputData pathOutputData) {
        if (isNullValue(value)) {
            return null;
        }
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        String valueName = value.getUuid();
        String typeValue = value.getValueType();
        String genericValue = value.getGenericValueType();
        // Content is a collection whose iterator is returned
        IteratorContent iteratorContent = (IteratorContent) value.getContent();
        // A previously generated iterator for the same uuid is reused instead of declaring a
        // second backing collection.
        GeneratorVariable variable = GeneratorVariables.findByUuid(pathOutputData, valueName);
        if (variable != null) {
            return variable.getReferenceName();
        }
        String variableName = variableNameGenerator.generateName(pathOutputData, typeValue, genericValue, testName);
        // Add variable name and generated code
        GeneratorVariables.addVariable(pathOutputData, valueName, variableName);
        // Registration happens before the statements so the iterator name is already taken when
        // the collection name is generated.
        addIteratorStatements(variableName, value, iteratorContent, testOutputData, pathOutputData);
        return variableName;
    }

    /**
     * Generates statements and variables needed for input stream content
     */
    private void addInputStreamStatements(String variableName, Value value,
                                          InputStreamContent inputStreamContent,
                                          TestOutputData testOutputData, PathOutputData pathOutputData) {
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);
        // The recorded concrete stream class is preferred; the declared value type is used when
        // none was recorded.
        String valueClass = inputStreamContent.getInputStreamClass();
        if (valueClass == null) {
            valueClass = value.getValueType();
        }
        String typeName = ClassUtil.typeToString(value.getValueType(), value.getGenericValueType(),
                new TestClassNameExtractor(classLoader, testOutputData));
        addValueTypeImports(value, testOutputData, valueClass);
        // The generic flag is computed on the concrete stream class and passed to both stream
        // construction statements.
        boolean labelUse = new ClassUtil(classLoader).hasGeneric(valueClass);
        // All stream statements collect in this one block, which is added to the path as a single
        // statement at the end.
        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        addInputStreamInitialization(variableName, value, inputStreamContent, testOutputData, pathOutputData, typeName, labelUse,
                objectCreationStateData);
        String comment = statementCommentHelper.addPrivateInnerClassComment(value.getValueType(), value.getGenericValueType(), pathOutputData);
        ObjectCreationStatement statement =
                new ObjectCreationStatement(objectCreationStateData, comment);
        pathOutputData.getPathLevelStatements().add(statement);
    }

    /**
     * Initializes input streams: byte array streams for input stream classes, mocks otherwise
     */

    private void addInputStreamInitialization(String variableName, Value value,
                                              InputStreamContent inputStreamContent, TestOutputData testOutputData,
                                              PathOutputData pathOutputData, String typeName, boolean labelUse,
                                              ObjectCreationStateData objectCreationStateData) {
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);
        // Value types recognised by TypeUtil.isInputStreamClass are rebuilt from their recorded
        // bytes; every other stream type is declared as a mock.
        if (TypeUtil.isInputStreamClass(value.getValueType())) {
            addByteArrayStreamStatements(variableName, value, inputStreamContent, testOutputData, pathOutputData, typeName, labelUse,
                    objectCreationStateData);
        } else {
            // The mock statement carries the same comment the enclosing block receives from the
            // comment helper.
            String comment = statementCommentHelper.addPrivateInnerClassComment(value.getValueType(), value.getGenericValueType(), pathOutputData);
            // Mock declaration for the stream
            MockVariableStatement mockVariableStatement = new MockVariableStatement(
                    MockStateData.create(classLoader, typeName, typeName,
                            variableName, null, testOutputData),
                    comment);
            objectCreationStateData.getStatements()
                    .add(mockVariableStatement);
        }
    }

    /**
     * Adds byte array output stream declaration and values
     */

    private void addByteArrayStreamStatements(String variableName, Value value,
                                              InputStreamContent inputStreamContent,
                                              TestOutputData testOutputData, PathOutputData pathOutputData,
                                              String typeName, boolean labelUse,
                                              ObjectCreationStateData objectCreationStateData) {
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        // A byte array output stream variable accumulates the recorded bytes before the input
        // stream is created from them.
        String outputStreamName = variableNameGenerator
                .generateName(pathOutputData, BYTE_ARRAY_OUTPUT_STREAM_TYPE, null, null);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        // The output stream name is registered under the stream value's uuid in this path.
        GeneratorVariables
                .addVariable(pathOutputData, value.getUuid(),
                        outputStreamName);
        // Declares the output stream with an empty argument list and the "new" keyword, using the
        // resolved ByteArrayOutputStream name.
        objectCreationStateData.getStatements()
                .add(new ObjectCreationStatement(new InputStreamInitTestStateData(BYTE_ARRAY_OUTPUT_STREAM_TYPE,
                        outputStreamName, "", typeNameResolver.resolveTypeName(ByteArrayOutputStream.class.getCanonicalName(), testOutputData), labelUse,
                        "new")));
        // Each recorded chunk is unwrapped from its InputStreamContentValue wrapper if present,
        // then written in recorded order: arrays as a byte array variable plus writeBytes, other
        // non-null contents as a single write call.
        for (Value streamValue : inputStreamContent.getValues()) {
            Value realValue = streamValue;
            // Get value from wrapper
            if (streamValue.getContent() instanceof InputStreamContentValue) {
                realValue = ((InputStreamContentValue) streamValue.getContent()).getValue();
            }
            if (realValue.getContent() instanceof ArrayContent) {
                Map<String, Value> byteContentValues = ((ArrayContent) realValue.getContent()).getValues();
                // An empty byte array emits nothing: no variable, no registration and no write
                // statement.
                if (!byteContentValues.isEmpty()) {
                    // Add byte array declaration
                    String byteArrayName = variableNameGenerator.generateName(pathOutputData, BYTE_ARRAY_TYPE, null, null);
                    // Add byte array into generator context
                    GeneratorVariables.addVariable(pathOutputData, streamValue.getUuid(), byteArrayName);
                    // Bytes keep the iteration order of the array content's value map.
                    List<Value> byteArrayValues = byteContentValues.values().stream().toList();
                    // Add byte array statement
                    objectCreationStateData.getStatements()
                            .add(new ObjectCreationStatement(ObjectStateData.createAssignment(BYTE_ARRAY_TYPE,
                                    byteArrayName, BYTE_ARRAY_TYPE, true, " {" + generateArgumentsList(byteArrayValues, testOutputData, pathOutputData) + "}")));
                    // Add write bytes statement
                    objectCreationStateData.getStatements()
                            .add(new ObjectCreationStatement(new InputStreamInitTestStateData(BYTE_ARRAY_OUTPUT_STREAM_TYPE,
                                    outputStreamName, byteArrayName, ByteArrayOutputStream.class,
                                    false, "writeBytes", byteArrayValues != null ? byteArrayValues.size() : 0)));
                }
            } else if (Objects.nonNull(realValue.getContentValue())) {
                // Write single byte
                objectCreationStateData.getStatements()
                        .add(new ObjectCreationStatement(new InputStreamInitTestStateData(BYTE_ARRAY_OUTPUT_STREAM_TYPE,
                                outputStreamName, String.valueOf(realValue.getContentValue()), ByteArrayOutputStream.class,
                                false, "write", 0)));
            }
        }
        // Input stream statement set up
        if (outputStreamName != null) {
            // The input stream is constructed last from the accumulated bytes, for example with
            // the argument "byteArrayOutputStream.toByteArray()".
            objectCreationStateData.getStatements()
                    .add(new ObjectCreationStatement(new InputStreamInitTestStateData(typeName,
                            variableName, outputStreamName.concat(".toByteArray()"), typeNameResolver.resolveTypeName(ByteArrayInputStream.class.getCanonicalName(),
                            testOutputData), labelUse, "new")));
        }
    }

    /**
     * Adds imports to construct input stream
     */

    private void addValueTypeImports(Value value, TestOutputData testOutputData, String valueClass) {
        // Collects every import needed to construct the stream: generic arguments, the concrete
        // stream class and, for byte-based rebuilding, both byte array stream classes.
        ImportManager importManager = new ImportManager(classLoader);
        if (value.getGenericValueType() != null) {
            importManager.addGenericTypes(value.getGenericValueType(), testOutputData, false);
        }
        if (valueClass == null) {
            valueClass = value.getValueType();
        }
        // Both byte array stream classes are imported only when the stream will be rebuilt from
        // bytes, matching the branch in addInputStreamInitialization.
        if (TypeUtil.isInputStreamClass(value.getValueType())) {
            importManager.addTypeIfNeeded(ByteArrayOutputStream.class.getCanonicalName(), testOutputData);
            importManager.addTypeIfNeeded(ByteArrayInputStream.class.getCanonicalName(), testOutputData);
        }
        importManager.addTypeIfNeeded(valueClass, testOutputData);
    }

    /**
     * Generates an Optional variable using `empty` or `of` with the element's code
     */
    public String generateOptional(Value value, TestOutputData testOutputData,
                                   PathOutputData pathOutputData) {
        // Declares an Optional variable holding either Optional.empty() or Optional.of(element)
        // with the element generated first.
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        if (isNullValue(value)) {
            return null;
        }
        String genericValue = value.getGenericValueType();
        // Optional itself and the element type are imported before the content is checked.
        importManager.addTypeIfNeeded("java.util.Optional", testOutputData);
        importManager.addTypeIfNeeded(genericValue, testOutputData);
        List<String> _argument = new ArrayList<>();
        if (value.getContent() instanceof OptionalContent) {
            OptionalContent content = (OptionalContent) value.getContent();
            String optionalMethod = "empty";
            Value content1 = content.getValue();
            // "of" is chosen when the wrapped value has content or is a mock; otherwise "empty" is
            // used with no argument, for example Optional.empty() for a recorded empty optional.
            if (content1.getContent() != null || content1.getIxnevioType() == IxnevioType.MOCK) {
                optionalMethod = "of";
                // The element is generated before the optional's own statement is added, so its
                // variable is declared first.
                _argument.add(generateValueOrVariable(content1, false, testOutputData, pathOutputData));
            }
            String generatedOptionalVariable = variableNameGenerator.generateName(pathOutputData,
                    value.getValueType(), value.getGenericValueType(), null);
            // The optional's variable is registered under its uuid so repeated references reuse
            // it.
            GeneratorVariables.addVariable(pathOutputData, value.getUuid(), generatedOptionalVariable);
            ObjectCreationStatement objectCreationStatement =
                    new ObjectCreationStatement(new ObjectCallDefaultTestJunitStateData(typeNameResolver
                            .resolveTypeName(value.getValueType(), testOutputData),
                            generatedOptionalVariable, "Optional",
                            optionalMethod, _argument, !optionalMethod.equals("empty"), value.getGenericValueType()));
            pathOutputData.getPathLevelStatements().add(objectCreationStatement);
            return generatedOptionalVariable;
        }
        // Values whose content is not OptionalContent produce no statement and a null result.
        return null;
    }

    /**
     * Generates a builder based object creation statement in path level statements and returns its variable name
     */
    public String generateBuilder(Value value, TestOutputData testOutputData, PathOutputData pathOutputData) {
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        // The content is cast directly, so a value without BuilderContent throws
        // ClassCastException here.
        BuilderContent content = (BuilderContent) value.getContent();
        String builderVariable = variableNameGenerator.generateName(pathOutputData,
                value.getValueType(), value.getGenericValueType(), null);
        // The uuid is registered before properties are generated, so a property that refers back
        // to this value resolves to the builder variable.
        GeneratorVariables.addVariable(pathOutputData, value.getUuid(), builderVariable);
        // Fill properties substituting variable names for values
        Map<String, String> filledProperties = new HashMap<>();
        for (Map.Entry<String, Value> entry : content.getPropertiesMap().entrySet()) {
            String key = entry.getKey();
            Value value1 = entry.getValue();
            // Property values use isListOrSet false, so a pair property renders as "key,value".
            String generateValueOrVariable = generateValueOrVariable(value1, false, testOutputData, pathOutputData);
            filledProperties.put(key, generateValueOrVariable);
        }
        ObjectCreationStatement statement = new ObjectCreationStatement(new ObjectBuilderStateData(
                typeNameResolver.resolveTypeName(value.getValueType(), testOutputData), filledProperties,
                builderVariable));
        pathOutputData.getPathLevelStatements().add(statement);
        return builderVariable;
    }

    /**
     * Generates a variable assigned with a new instance of the value's type
     */
    public String generateObjectVariable(Value value, TestOutputData testOutputData, PathOutputData pathOutputData) {
        // Declares a variable with a no-argument constructor of the value's type; no content is
        // read beyond the null check.
        if (isNullValue(value)) {
            return null;
        }
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        String valueName = value.getUuid();
        String typeValue = value.getValueType();
        String genericValue = value.getGenericValueType();
        // Returns an already registered variable for the uuid instead of declaring a second
        // instance.
        GeneratorVariable variable = GeneratorVariables.findByUuid(pathOutputData, valueName);
        if (variable != null) {
            return variable.getReferenceName();
        }
        String objectVariable = variableNameGenerator.generateName(pathOutputData, typeValue, genericValue, null);
        GeneratorVariables.addVariable(pathOutputData, valueName, objectVariable);
        // Declared and instantiated types are both the value type, with an empty constructor
        // argument string.
        ObjectStateData objectStateData = ObjectStateData.createAssignment(classLoader, value.getValueType(),
                objectVariable, value.getValueType(), true, testOutputData, "");
        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        objectCreationStateData.getStatements().add(new ObjectCreationStatement(objectStateData));
        pathOutputData.getPathLevelStatements()
                .add(new ObjectCreationStatement(objectCreationStateData));
        return objectVariable;
    }


    // Generating statements


    /**
     * Adds statements for collections, such as Lists, Sets, etc.
     */
    private void addCollectionStatements(String varName, Value value,
                                         CollectionContent collectionContent,
                                         TestOutputData testOutputData, PathOutputData pathOutputData) {
        // The content's target class and constructor parameters may be null;
        // addCollectionInitialization decides from them between a factory call and a constructor.
        String tupleTarget = collectionContent.getTarget();
        List<ParameterExercised> parameters = collectionContent.getParameters();
        List<Value> values = collectionContent.getValues();
        ImportManager importManager = new ImportManager(classLoader);
        // Add collection interface or superclass
        importManager.addTypeIfNeeded(value.getValueType(), testOutputData);
        // Add collection generic
        importManager.addGenericTypes(value.getGenericValueType(), testOutputData, false);

        addCollectionInitialization(varName, value, testOutputData, pathOutputData,
                tupleTarget, parameters, values);
    }

    /**
     * Adds collection initialization statement
     */

    private void addCollectionInitialization(String varName,
                                             Value value, TestOutputData testOutputData, PathOutputData pathOutputData,
                                             String tupleTarget, List<ParameterExercised> parameters, List<Value> values) {
        ImportManager importManager = new ImportManager(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // The full declared type string, including generics, is built once and reused as the
        // left-hand type of the declaration.
        String typeName = ClassUtil.typeToString(value.getValueType(), value.getGenericValueType(), new TestClassNameExtractor(classLoader, testOutputData));

        // Use the value type as target when it is a concrete list, set, queue or map type
        if (tupleTarget == null && ((!TypeUtil.isListInterface(value.getValueType()) && typeUtil.isListSubType(value.getValueType())) ||
                (!TypeUtil.isSetInterface(value.getValueType()) && typeUtil.isSetSubType(value.getValueType())) ||
                (!TypeUtil.isQueueInterface(value.getValueType()) && typeUtil.isQueueSubType(value.getValueType())) ||
                (!TypeUtil.isMapInterface(value.getValueType()) && typeUtil.isMapSubType(value.getValueType())))) {
            tupleTarget = value.getValueType();
        }
        // Without any target the collection is created through a factory method chosen from the
        // declared interface.
        if (tupleTarget == null) {
            Statement createCollectionStatement = createCollectionOfStatement(varName,
                    value, testOutputData, pathOutputData, values, typeName);

            pathOutputData.getPathLevelStatements().add(createCollectionStatement);
        } else {
            // Use the default implementation if there is one
            String newInstanceType = Objects.requireNonNullElse(TypeUtil.getDefaultImplementation(tupleTarget), tupleTarget);
            String genericValueForNewInstance = null;
            // For EnumSet the generic arguments are extracted from the declared generic type and
            // passed on to the creation statement.
            if ("java.util.EnumSet".equals(newInstanceType) && value.getGenericValueType() != null) {
                TestClassNameExtractor testClassNameExtractor = new TestClassNameExtractor(classLoader, testOutputData);
                genericValueForNewInstance = ClassUtil.extractGenericsFromString(value.getGenericValueType(), false, testClassNameExtractor);
            }
            importManager.addTypeIfNeeded(newInstanceType, testOutputData);
            ObjectCreationStatement creationStateData = createCollectionInitStatement(varName, testOutputData,
                    pathOutputData, newInstanceType, parameters, values, typeName, genericValueForNewInstance, value);
            pathOutputData.getPathLevelStatements().add(creationStateData);
        }
    }

    /**
     * Declares the collection the iterator comes from, then declares the iterator itself taken
     * from that collection variable.
     */
    private void addIteratorStatements(String varName, Value value,
                                       IteratorContent iteratorContent,
                                       TestOutputData testOutputData, PathOutputData pathOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        // Declare the collection the iterator is taken from
        Value collection = ((IteratorContent) value.getContent()).getCollectionValue();
        // The backing collection gets its own name and is registered under the collection value's
        // uuid.
        String variableName = variableNameGenerator.generateName(pathOutputData,
                collection.getValueType(), collection.getGenericValueType(), null);
        GeneratorVariables.addVariable(pathOutputData, collection.getUuid(), variableName);

        // Collection content
        String collectionTypeName = ClassUtil.typeToString(collection.getValueType(), collection.getGenericValueType(),
                new TestClassNameExtractor(classLoader, testOutputData));
        // Init statement
        CollectionContent collectionContent = (CollectionContent) collection.getContent();
        // When the collection has no content, no init statement is emitted even though its name
        // was registered; the iterator statement still refers to that name.
        if (collectionContent != null) {
            ObjectCreationStatement creationStateData = createCollectionInitStatement(variableName, testOutputData,
                    pathOutputData, collection.getValueType(),
                    collectionContent.getParameters() == null ? List.of() : collectionContent.getParameters(),
                    collectionContent.getValues(), collectionTypeName, null, value);
            pathOutputData.getPathLevelStatements().add(creationStateData);
        }
        // The iterator's declared type, generic arguments and recorded iterator class are all
        // imported before the iterator statement is built.
        String iteratorClass = iteratorContent.getType();
        importManager.addTypeIfNeeded(value.getValueType(), testOutputData);
        importManager.addGenericTypes(value.getGenericValueType(), testOutputData, false);
        importManager.addTypeIfNeeded(iteratorClass, testOutputData);
        String typeName = ClassUtil.typeToString(value.getValueType(), value.getGenericValueType(),
                new TestClassNameExtractor(classLoader, testOutputData));
        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        // Add iterator statement
        objectCreationStateData.getStatements().add(new ObjectCreationStatement(new IteratorStateData(typeName, varName, variableName)));
        ObjectCreationStatement statement =
                new ObjectCreationStatement(objectCreationStateData);
        pathOutputData.getPathLevelStatements().add(statement);
    }

    /**
     * Creates the statement that initializes a collection and adds its elements
     */
    private ObjectCreationStatement createCollectionInitStatement(String varName, TestOutputData testOutputData,
                                                                  PathOutputData pathOutputData, String tupleTarget,
                                                                  List<ParameterExercised> parameters, List<Value> values,
                                                                  String typeName, String _argument, Value value) {
        ImportManager importManager = new ImportManager(classLoader);
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);
        ClassUtil classUtil = new ClassUtil(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        // Whether the instantiated type takes generics is passed to every init statement so the
        // constructor can be written with type arguments.
        boolean genericUse = classUtil.hasGeneric(tupleTarget);
        ObjectCreationStateData objectCreationStateData = new ObjectCreationStateData();
        importManager.addTypeIfNeeded(tupleTarget, testOutputData);
        // The default implementation, when one exists, is imported along with the target.
        if (TypeUtil.getDefaultImplementation(tupleTarget) != null) {
            importManager.addTypeIfNeeded(TypeUtil.getDefaultImplementation(tupleTarget), testOutputData);
        }
        // Init statement
        if (!"com.google.common.collect.ImmutableList".equals(tupleTarget) &&
                !"com.google.common.collect.ImmutableMap".equals(tupleTarget)) {
            objectCreationStateData.getStatements().add(new ObjectCreationStatement(new CollectionInitTestStateData(typeName, varName,
                    generateArguments(parameters, testOutputData, pathOutputData.getPathIdentifier(), pathOutputData),
                    typeNameResolver.resolveTypeName(tupleTarget, testOutputData), genericUse, "new", _argument)));
        }
        // The two immutable types take all elements as constructor arguments in a single statement
        // instead of later add or put calls.
        if (("com.google.common.collect.ImmutableList".equals(tupleTarget) ||
                "com.google.common.collect.ImmutableMap".equals(tupleTarget))) {
            // Pass the elements as constructor arguments for immutable list or map
            String _argument1 = joinValues(testOutputData, pathOutputData, values, new ArrayList<>());
            objectCreationStateData.getStatements().add(new ObjectCreationStatement(new CollectionInitTestStateData(typeName, varName, _argument1,
                    typeNameResolver.resolveTypeName(tupleTarget, testOutputData), genericUse, "new", _argument)));
        } else {
            // List, set and queue subtypes receive one add call per element; elements are
            // generated with isListOrSet true, so pairs render as map entries.
            if (typeUtil.isListSubType(tupleTarget) || typeUtil.isSetSubType(tupleTarget) || typeUtil.isQueueSubType(tupleTarget)) {
                // Add statements for list, set and queue elements
                for (Value value1 : values) {
                    String itemName = generateValueOrVariable(value1, true, testOutputData, pathOutputData);
                    objectCreationStateData.getStatements().add(new ObjectCreationStatement(new CollectionInitTestStateData(null, varName, itemName, List.class,
                            false, "add", _argument)));
                }
            } else {
                // All other targets are treated as maps: elements are generated with isListOrSet
                // false, so a pair with key variable k and value variable v becomes the arguments
                // "k,v" of a put call.
                for (Value v : values) {
                    String itemName = generateValueOrVariable(v, false, testOutputData, pathOutputData);
                    objectCreationStateData.getStatements().add(new ObjectCreationStatement(new CollectionInitTestStateData(null, varName, itemName, Map.class,
                            false, "put", _argument)));
                }
            }
        }
        // The comment is based on the declared value type, not on the instantiated target type.
        String comment = statementCommentHelper.addPrivateInnerClassComment(value.getValueType(), value.getGenericValueType(), pathOutputData);
        ObjectCreationStatement objectCreationStatement = new ObjectCreationStatement(objectCreationStateData, comment);
        return objectCreationStatement;
    }

    /**
     * Generates each value in order into the given list and joins them with commas, for example a,
     * b and c become "a,b,c"; an empty values list yields "".
     */
    private String joinValues(TestOutputData testOutputData, PathOutputData pathOutputData, List<Value> values, List<String> list) {
        for (Value value : values) {
            String itemName = generateValueOrVariable(value, true, testOutputData, pathOutputData);
            list.add(itemName);
        }
        String _argument = "";
        for (int i = 0; i < list.size(); i++) {
            _argument = _argument.concat(list.get(i));
            if (i != list.size() - 1) {
                _argument = _argument.concat(",");
            }
        }
        return _argument;
    }

    /**
     * Adds statement that creates collection using a factory method of the collection interface
     */
    private Statement createCollectionOfStatement(String varName,
                                                  Value value, TestOutputData testOutputData, PathOutputData pathOutputData,
                                                  List<Value> values, String typeName) {
        // Picks a factory statement from the declared interface: Set uses of, Queue uses new, Map
        // uses ofEntries, and anything else uses List.of.
        Statement createCollectionStatement;
        StatementCommentHelper statementCommentHelper = new StatementCommentHelper(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        // The Set branch imports HashSet alongside the Set.of statement; elements are generated
        // with isListOrSet true.
        if (TypeUtil.isSetInterface(value.getValueType())) {
            importManager.addTypeIfNeeded(HashSet.class.getCanonicalName(), testOutputData);
            createCollectionStatement = new ObjectCreationStatement(new CollectionInitTestStateData(typeName, varName,
                    generateArgumentsList(values, testOutputData, pathOutputData), Set.class,
                    false, "of", null));
        } else if (TypeUtil.isQueueInterface(value.getValueType())) {
            // Queue is the only branch here that uses new and adds no extra import.
            createCollectionStatement = new ObjectCreationStatement(new CollectionInitTestStateData(typeName, varName,
                    generateArgumentsList(values, testOutputData, pathOutputData), Queue.class,
                    false, "new", null));
        } else if (TypeUtil.isMapInterface(value.getValueType())) {
            // Map elements are generated as pairs with isListOrSet true, so they render through
            // the language template's map-entry form as ofEntries arguments.
            importManager.addTypeIfNeeded(HashMap.class.getCanonicalName(), testOutputData);
            createCollectionStatement = new ObjectCreationStatement(new CollectionInitTestStateData(typeName, varName,
                    generateArgumentsList(values, testOutputData, pathOutputData), Map.class,
                    false, "ofEntries", null));
        } else {
            // Any other declared type falls back to List.of with ArrayList imported.
            importManager.addTypeIfNeeded(ArrayList.class.getCanonicalName(), testOutputData);
            createCollectionStatement = new ObjectCreationStatement(new CollectionInitTestStateData(typeName, varName,
                    generateArgumentsList(values, testOutputData, pathOutputData), List.class,
                    false, "of", null));
        }
        // The comment is set on the finished statement after creation, since the factory statement
        // is built without one.
        String comment = statementCommentHelper.addPrivateInnerClassComment(value.getValueType(), value.getGenericValueType(), pathOutputData);
        createCollectionStatement.setComment(comment);
        return createCollectionStatement;
    }

    /**
     * Adds statement that initializes array with values
     */
    private void addArrayStatement(String varName, Value value, ArrayContent arrayContent,
                                   TestOutputData testOutputData, PathOutputData pathOutputData) {

        // An ARRAY value whose type lacks brackets has "[]" appended, for example "int" becomes
        // "int[]", and the value's own type is updated to match.
        String typeName = value.getValueType();
        if (value.getIxnevioType().equals(IxnevioType.ARRAY) && !typeName.endsWith("[]")) {
            typeName = typeName + "[]";
            value.setValueType(classLoader, typeName);
        }
        Map<String, Value> arrayValues = arrayContent.getValues();
        // Elements are taken in the iteration order of the array content's value map.
        List<Value> values = new ArrayList<>(arrayValues.values());
        ObjectCreationStatement arrayCreationStatement = new ObjectCreationStatement(ObjectStateData
                .createAssignment(classLoader, typeName, varName, typeName, value.getGenericValueType(), true,
                        testOutputData, true, " {" + generateArgumentsList(values, testOutputData, pathOutputData) + "}"));
        pathOutputData.getPathLevelStatements().add(arrayCreationStatement);
    }

    /**
     * Generates each element in order and joins them with "," and no spaces; a null list returns
     * null and an empty list returns "".
     */
    private String generateArgumentsList(List<Value> values, TestOutputData testOutputData, PathOutputData pathOutputData) {
        if (values == null) {
            return null;
        }
        List<String> elements = new ArrayList<>();
        for (int i = 1; i <= values.size(); i++) {
            Value value = values.get(i - 1);
            String valueName = generateValueOrVariable(value, true, testOutputData, pathOutputData);
            elements.add(valueName);
        }
        return String.join(",", elements);
    }

    /**
     * Generates values, variables or expressions for arguments
     */
    public String generateValueOrVariable(Value value, boolean isListOrSet,
                                          TestOutputData testOutputData, PathOutputData pathOutputData) {
        // Central dispatcher for nested values: returns a cached reference, an inline literal or
        // the name of a newly declared variable according to the value's IxnevioType.
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        // Check if value already exists in generator variables
        GeneratorVariable previousVariable = GeneratorVariables.findByUuid(pathOutputData, value.getUuid());
        if (previousVariable != null) {
            return previousVariable.getReferenceName();
        }
        // Collections and arrays become declared variables through generateExpression.
        if (value.getIxnevioType().isCollectionOrArray()) {
            return generateExpression(value, testOutputData, pathOutputData);
        } else if (value.getIxnevioType().equals(IxnevioType.MOCK)) {
            // The value type is split into class and generic parts so the mock name is derived
            // from the raw class.
            ImmutablePair<String, String> extractedClassAndGeneric = ClassUtil.extractClassAndGeneric(value.getValueType());
            String valueName = variableNameGenerator.generateName(pathOutputData, extractedClassAndGeneric.getLeft(),
                    extractedClassAndGeneric.getRight(), null);
            return new MockStatementGenerator(classLoader).createMockVariable(valueName, value, false, pathOutputData, testOutputData).getReferenceName();
        } else if (value.getIxnevioType().equals(IxnevioType.OBJECT)) {
            // Objects dispatch further on their content class in generateByContent.
            return generateByContent(value, testOutputData, pathOutputData);
        } else if (value.getIxnevioType().equals(IxnevioType.NULL)) {
            return generateNullCast(value, testOutputData);
        } else if (IxnevioType.OPTIONAL.equals(value.getIxnevioType())) {
            return generateOptional(value, testOutputData, pathOutputData);
        } else if (value.getIxnevioType().equals(IxnevioType.PAIR)) {
            // The isListOrSet flag matters only here: it decides between a map-entry expression
            // and a plain "key,value" pair.
            return generatePair(value, isListOrSet, testOutputData, pathOutputData);
        } else {
            // Every remaining type is written inline through the value's own text format.
            return value.toTextFormat(new TestClassNameExtractor(classLoader, testOutputData));
        }
    }

    /**
     * Generates values according to content types
     *
     * @return name of the variable holding the value or null if the content type is not handled
     */
    private String generateByContent(Value value, TestOutputData testOutputData, PathOutputData path) {
        // Stays null when the content class matches none of the branches, so the caller receives
        // null.
        String resultName = null;
        String typeValue = value.getValueType();
        Content content = value.getContent();
        if (content instanceof RegularContent) {
            // RegularContent is cast to a HashMap of properties; any other map class throws
            // ClassCastException here.
            return generateMapObject(value.getUuid(), typeValue, (HashMap<String, Object>) ((RegularContent) content).getValue(),
                    testOutputData, path.getPathIdentifier());
        } else if (content instanceof NewInstanceContent) {
            NewInstanceContent newInstanceContent = (NewInstanceContent) content;
            resultName = generateNewInstance(value.getUuid(), newInstanceContent, value.getGenericValueType(),
                    testOutputData, path.getPathIdentifier(), path);
        } else if (content instanceof MethodReturnContentFromNewInstance) {
            MethodReturnContentFromNewInstance methodReturnContentFromNewInstance = (MethodReturnContentFromNewInstance) content;
            // The receiver instance is generated with a null uuid, and only the method result is
            // tied to this value.
            String newInstanceName = generateNewInstance(null,
                    new NewInstanceContent(methodReturnContentFromNewInstance.getTarget(), methodReturnContentFromNewInstance.getConstructorParameters()),
                    null, testOutputData, path.getPathIdentifier(), path);
            resultName = generateMethodCall(value.getUuid(), newInstanceName, methodReturnContentFromNewInstance.getMethod(),
                    methodReturnContentFromNewInstance.getParameters(), value.getValueType(), value.getGenericValueType(),
                    testOutputData, path.getPathIdentifier(), value.isExplicitCastNeeded());
        } else if (content instanceof MethodReturnContentFromValue) {
            MethodReturnContentFromValue methodReturnContentFromValue = (MethodReturnContentFromValue) value.getContent();
            // Recursion
            Value localVariableValue = methodReturnContentFromValue.getLocalVariableValue();
            // The receiver value is generated through generateValue, so any content kind it
            // supports can serve as the receiver.
            String recursionResultVariableName = generateValue(localVariableValue.getValueType(),
                    localVariableValue.getGenericValueType(), localVariableValue, testOutputData, path.getPathIdentifier(), path);
            resultName = generateMethodCall(value.getUuid(), recursionResultVariableName, methodReturnContentFromValue.getMethodName(),
                    methodReturnContentFromValue.getParameters(), value.getValueType(), value.getGenericValueType(), testOutputData, path.getPathIdentifier(), value.isExplicitCastNeeded());
        } else if (content instanceof StaticMethodReturnContent) {
            StaticMethodReturnContent staticMethodReturnContent = (StaticMethodReturnContent) content;
            resultName = generateStaticCall(value.getUuid(), staticMethodReturnContent,
                    value.getValueType(), value.getGenericValueType(), testOutputData,
                    path.getPathIdentifier(), value.isExplicitCastNeeded());
        } else if (content instanceof StaticFieldReturnContent) {
            StaticFieldReturnContent staticFieldReturnContentContent = (StaticFieldReturnContent) content;
            resultName = generateStaticFieldCall(value.getUuid(), staticFieldReturnContentContent.getTarget(),
                    staticFieldReturnContentContent.getFieldName(),
                    value.getValueType(), value.getGenericValueType(), testOutputData, path.getPathIdentifier());
        } else if (content instanceof BuilderContent) {
            resultName = generateBuilder(value, testOutputData, path);
        }
        return resultName;
    }

    /**
     * Generates a map entry for pairs, or the key and value separated by a comma
     */
    public String generatePair(Value value, boolean isListOrSet, TestOutputData testOutputData,
                               PathOutputData pathOutputData) {
        // Renders a pair either as a template-specific map entry or as "key,value" for put-style
        // calls; values whose content is not PairContent yield null.
        ImportManager importManager = new ImportManager(classLoader);
        Content content = value.getContent();
        String entryVariableName = null;
        if (content instanceof PairContent) {
            PairContent pairContent = (PairContent) content;
            Value keyValue = pairContent.getKey();
            Value valueValue = pairContent.getValue();
            // The key is generated before the value, so any key declarations precede the value's
            // declarations in the path.
            String keyVariableName = generateValueOrVariable(keyValue, true, testOutputData, pathOutputData);
            String valueVariableName = generateValueOrVariable(valueValue, true, testOutputData, pathOutputData);
            // With the Java 9 language template, an import for the entry member of java.util.Map
            // is recorded so the entry expression can use it.
            if (testOutputData.getLanguageLevelTemplate() instanceof Java9LanguageLevelTemplate) {
                importManager.addStatement("java.util.Map", "entry", testOutputData);
            }
            if (isListOrSet) {
                // The map-entry form is delegated to the test's language level template, giving an
                // expression usable inside Map.ofEntries or a list of entries.
                entryVariableName = testOutputData.getLanguageLevelTemplate().mapEntry(testOutputData, keyVariableName, valueVariableName);
            } else {
                // Without the map-entry form the pair becomes two comma-separated arguments, for
                // example "k,v" for a put call.
                entryVariableName = keyVariableName + "," + valueVariableName;
            }

        }
        return entryVariableName;
    }

}
