/*
 * Turns statement state data into Java source text for generated tests, and adds fields, imports
 * and set-up and tear-down methods to the JavaParser class held by TestOutputData. Mockito
 * stubbing and verification lines, assertAll and assertThrows blocks and jsonPath matchers are
 * built as strings. renderStatement and renderTestStatement dispatch on the runtime type of the
 * state data. collectParameterValues turns input parameters into argument expressions, sometimes
 * adding declaration statements to the path output and registering variables by UUID. Each method
 * creates its own helpers from the shared class loader, which is the only state the class keeps.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.bean.AssertAllStateData;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownJunit4StateData;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownSpringWebMvcStateData;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.statements.bean.JsonPathIsStatementStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.statements.bean.TargetStateData;
import ai.ixnevio.core.generator.statements.bean.VerifiedDependencyStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.generator.variables.VariableNameGenerator;
import ai.ixnevio.core.smt.z3.expression.FunctionsToSkipUtil;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Strings;

/**
 * Builds the body of a generated unit test method: field declarations, imports,
 * statements (stubbing, verification, static mocks, etc.) and before/after methods.
 */
public class TestBodyGenerator {

  /**
   * Class loader handed to each helper (TypeNameResolver, ImportManager, ClassUtil and others)
   * that the methods create on every call.
   */
  private final ClassLoader classLoader;

  public TestBodyGenerator(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Returns null for ImportStateData whether or not an import was added, and an empty string for
   * any other state data.
   */
  public String addTypeImports(TestOutputData testOutputData, StateData importStatement) {
    if (importStatement instanceof ImportStateData) {
      ImportStateData importImportStateData = (ImportStateData) importStatement;
      String classType = importImportStateData.getClassType();

      // A missing or empty class type adds no import.
      if (classType == null || classType.isEmpty()) {
        return null;
      }
      // For a nested class written with '$', only the outer class is imported, e.g.
      // "a.b.Outer$Inner" imports "a.b.Outer".
      if (classType.contains("$")) {
        String parentClass = classType.substring(0, classType.indexOf("$"));
        classType = parentClass;
      }
      // Generic or wildcard types import each class found in the generic text. A bare "?" imports
      // nothing.
      if (classType.contains("?") || classType.contains("<")) {
        if (!classType.equals("?")) {
          List<String> requiredClasses = ClassUtil.extractGenericsClasses(classType);
          requiredClasses.forEach(
              className -> {
                testOutputData
                    .getCompilationUnit()
                    .addImport(className, importImportStateData.isStatic(), false);
              });
        }
      } else if (TypeUtil.isInLangJavaPackage(classType)) {
        // java.lang types need no import
      } else if (!importImportStateData.isStatic()) {
        testOutputData.getCompilationUnit().addImport(classType, false, false);
      } else {
        // A static import joins the class and the member name, e.g. "a.b.Util" with "run" becomes
        // a static import of "a.b.Util.run". A null member name becomes empty through
        // stripToEmpty.
        testOutputData
            .getCompilationUnit()
            .addImport(
                Strings.concat(
                    classType, ".", StringUtils.stripToEmpty(importImportStateData.getStaticFunctionName())),
                true,
                false);
      }
      return null;
    }
    return "";
  }

  public void addFieldDeclaration(
      StateData fieldStateData, TestOutputData testOutputData, String mockAnnotation) {
    // State data of any other type is ignored.
    if (fieldStateData instanceof FieldStateData) {
      FieldStateData fieldStateData1 = (FieldStateData) fieldStateData;
      TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
      // When a mock name is present it becomes the field name, and the original field name then
      // appears only inside the annotation.
      String fieldName =
          (fieldStateData1.getMockName() == null)
              ? fieldStateData1.getFieldName()
              : fieldStateData1.getMockName();
      String fieldType =
          typeNameResolver.resolveTypeName(fieldStateData1.getType(), testOutputData);
      // A non-blank generic type replaces the resolved name with a full generic type string built
      // by typeToString.
      if (StringUtils.isNotBlank(fieldStateData1.getGenericType())) {
        fieldType = ClassUtil.typeToString(fieldStateData1.getType(), fieldStateData1.getGenericType(),
            new TestClassNameExtractor(classLoader, testOutputData));
      }
      FieldDeclaration field = testOutputData.getClassOrInterfaceDeclaration().addField(
          fieldType,
          fieldName, Modifier.Keyword.PRIVATE);
      // The mock annotation is added only when class-level mock fields are needed and a mock name
      // is set. For example, field "repo" with mock name "repoMock" gives a private field repoMock
      // annotated with name = "repo".
      if (fieldStateData1.isNecessaryMockFieldsAtClassLevel()
          && fieldStateData1.getMockName() != null) {

        // The import is registered before the annotation name is resolved against the same test
        // output.
        ImportManager.addImportIfNeeded(mockAnnotation, testOutputData);
        NormalAnnotationExpr mockAnnotationExpr = field.addAndGetAnnotation(typeNameResolver.resolveTypeName(mockAnnotation, testOutputData));
        mockAnnotationExpr
            .addPair("name", "\"" + fieldStateData1.getFieldName() + "\"");

      }
    }
  }


  public void addInjectedField(
      StateData fieldStateData, TestOutputData testOutputData, String injectAnnotation) {
    // Only TargetStateData is handled. The target becomes a private field carrying the given
    // injection annotation, and the annotation's import is registered before its name is resolved.
    if (fieldStateData instanceof TargetStateData) {
      TargetStateData targetStateData = (TargetStateData) fieldStateData;
      TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
      FieldDeclaration field = testOutputData.getClassOrInterfaceDeclaration()
          .addField(typeNameResolver.resolveTypeName(
              targetStateData.getType(), testOutputData),
              targetStateData.getTargetName(), Modifier.Keyword.PRIVATE);
      ImportManager.addImportIfNeeded(injectAnnotation, testOutputData);
      field.addAndGetAnnotation(typeNameResolver.resolveTypeName(injectAnnotation, testOutputData));

    }
  }

  /**
   * Callers add statements to the returned block. A method with no body fails with
   * IllegalStateException.
   */
  public static BlockStmt getMethodBody(MethodDeclaration methodDeclaration) {
    Optional<BlockStmt> optionalBody = methodDeclaration.getBody();
    if (optionalBody.isPresent()) {
      return optionalBody.get();
    }
    throw new IllegalStateException("Method without body");
  }

  public static String joinArguments(List<String> argumentsList) {
    // A null list gives an empty string. Arguments are joined with bare commas, and only the two
    // ends of the result are trimmed.
    if (argumentsList == null) {
        return "";
    }
    return String.join(",", argumentsList).trim();
  }

  /**
   * Picks the stubbing form from the when-statement type string. A type not listed leaves the
   * result null, and "EmptyWhen" gives an empty string.
   */
  public String buildStubbing(WhenStatementStateData whenStatementStateData, TestOutputData testOutputData) {
    String whenStatementStr = null;
    TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
    switch (whenStatementStateData.getWhenStatementType()){
      case "WhenThenReturn":
        whenStatementStr = buildWhenThen(whenStatementStateData);
        break;
      case "WhenThenDoReturn":
        whenStatementStr = buildDoReturn(whenStatementStateData);
        break;
      case "EmptyWhen":
        whenStatementStr = "";
        break;
      case "WhenThenReturnStatic":
        // Static stubbing calls the method through the resolved class name on the static-mock
        // reference, e.g. ms.when(() -> Util.f(x)).thenReturn(v);.
        whenStatementStr = Strings.concat(
            whenStatementStateData.getReferenceName(), ".when(", "() -> ",
            typeNameResolver.resolveTypeName(whenStatementStateData.getInputParameter().getValue().getValueType(), testOutputData), ".",
            whenStatementStateData.getMethodExercised().getName(), "(",
            whenStatementStateData.getParameters(), ")",
            ")",
            buildThenReturnChain(whenStatementStateData)
        );
        break;
      case "WhenThenThrowDoAnswer":
        // Throwing through doAnswer gives e.g. doAnswer(i -> { throw ex; }).when(m).f(x);.
        whenStatementStr = Strings.concat(
            "doAnswer",
            "(i -> { throw ", whenStatementStateData.getReturnObject(), "; }).when(",
            whenStatementStateData.getReferenceName(), ").",
            whenStatementStateData.getMethodExercised().getName(), "(",
            whenStatementStateData.getParameters(), ");"
        );
        break;
      case "WhenThenThrowStatic":
        // The closing ");" is attached to the return object text, which gives ms.when(() ->
        // Util.f(x)).thenThrow(ex);.
        whenStatementStr = Strings.concat(
            whenStatementStateData.getReferenceName(),
            ".when(", "() -> ",
            typeNameResolver.resolveTypeName(whenStatementStateData.getInputParameter().getValue().getValueType(), testOutputData), ".",
            whenStatementStateData.getMethodExercised().getName(), "(",
            whenStatementStateData.getParameters(), "))",
            ".thenThrow(",
            whenStatementStateData.getReturnObject() + ");"
        );
        break;
      case "WhenThenDoThrow":
        // Gives e.g. doThrow(ex).when(m).f(x);.
        whenStatementStr = Strings.concat(
            "doThrow",
            "(", whenStatementStateData.getReturnObject(), ")",
            ".when(", whenStatementStateData.getReferenceName(),
            ").", whenStatementStateData.getMethodExercised().getName(),
            "(", whenStatementStateData.getParameters(),
            ");"
        );
        break;
      case "doNothingWhen":
        // Gives e.g. doNothing().when(m).f(x);.
        whenStatementStr = Strings.concat(
            "doNothing", "()", ".when(", whenStatementStateData.getReferenceName(), ")",
            ".", whenStatementStateData.getMethodExercised().getName(), "(",
            whenStatementStateData.getParameters(), ");"
        );
        break;
      case "doNothingWhenStatic":
        // A void static method is stubbed with an answer that returns null, so the generated code
        // refers to Answer<Void>.
        whenStatementStr = Strings.concat(
            whenStatementStateData.getReferenceName(),
            ".when(", "() -> ",
            typeNameResolver.resolveTypeName(whenStatementStateData.getInputParameter().getValue().getValueType(), testOutputData), ".",
            whenStatementStateData.getMethodExercised().getName(),
            "(", whenStatementStateData.getParameters(), ")",
            ")", ".thenAnswer((Answer<Void>) invocation -> null);"
        );
        break;
    }

    return whenStatementStr;
  }

  private String buildWhenThen(WhenStatementStateData whenStatementStateData){
    // A skipped stub yields an empty string instead of a when line.
    if(whenStatementStateData.isSkip()){
      return "";
    } else {
      return Strings.concat("when(",
          whenStatementStateData.getReferenceName(),
          ".",
          whenStatementStateData.getMethodExercised().getName(),
          "(",
          whenStatementStateData.getParameters(),
          ")",
          ")",
          buildThenReturnChain(whenStatementStateData));
    }
  }

  private String buildDoReturn(WhenStatementStateData whenStatementStateData){
    if(whenStatementStateData.isSkip()){
      return "";
    } else {
      // All return values go into one doReturn call, separated by ", ". Quoted string literals
      // stay as they are, and other values have '$' changed to '.', so "Outer$Inner.X" becomes
      // "Outer.Inner.X". A null value is joined as the text null.
      String returnValues = whenStatementStateData.getMultipleReturn().stream()
          .map(value -> {
            if (value == null) {
              return null;
            } else if(value.startsWith("\"") && value.endsWith("\"")){
              return value;
            } else {
              return value.replace('$', '.');
            }
          })
          .collect(Collectors.joining(", "));
      return
          Strings.concat("doReturn",
              "(",
              returnValues,
              ")",
              ".when(",
              whenStatementStateData.getReferenceName(),
              ")",
              ".",
              whenStatementStateData.getMethodExercised().getName(),
              "(",
              whenStatementStateData.getParameters(),
              ");");
    }
  }

  private String buildThenReturnChain(WhenStatementStateData whenStatementStateData){
    StringBuilder returnChain = new StringBuilder();
    // Each return value adds its own .thenReturn(...), so successive calls return the values in
    // list order. Quoted literals are kept, '$' is turned into '.' elsewhere, and a null value is
    // appended as the text null.
    whenStatementStateData.getMultipleReturn().forEach(value ->
        returnChain.append(".thenReturn(")
            .append(value == null || (value.startsWith("\"") && value.endsWith("\""))
                ? value : value.replace('$', '.'))
            .append(")")
    );
    // The chain always ends with the statement's semicolon, even when there are no return values.
    returnChain.append(";");
    return returnChain.toString();
  }

  public static String buildAssertAll(List<Statement2> assertAllStatements,
                                      AbstractRenderer renderer) {
    // An empty list yields null rather than an empty assertAll.
    if (assertAllStatements.isEmpty()) {
      return null;
    }
    StringBuilder assertAllStringBuilder = new StringBuilder("assertAll(\"result\", () -> ");
    // Several assertions get a block lambda, while a single one becomes an expression lambda and
    // loses its trailing semicolon below. For example, one "assertEquals(a, b);" gives
    // assertAll("result", () -> assertEquals(a, b));.
    if(assertAllStatements.size() > 1){
      assertAllStringBuilder.append("{ \n");
    }
    StringJoiner joiner = new StringJoiner("\n");
    for (Statement2 assertStatement : assertAllStatements) {
      String line = assertStatement.render(renderer);
      joiner.add(line);
    }
    String statements = joiner.toString();
    if(assertAllStatements.size() == 1 && statements.endsWith(";")) {
      statements = statements.substring(0, statements.length() - 1);
    }
    assertAllStringBuilder.append(statements);
    // The block lambda is closed on its own line before the final ");".
    if(assertAllStatements.size() > 1) {
      assertAllStringBuilder.append("\n}");
    }
    assertAllStringBuilder.append(");\n");
    return assertAllStringBuilder.toString();
  }


  public static Statement2 removeThrowingStatement(PathLevelDataForHandlers pathLevelData){
    // Keeps the last ObjectCreationStatement whose state data is
    // ObjectCallDefaultTestJunitStateData. Only that one is removed from the path-level statements
    // and returned; if none matches, the result is null.
    Statement2 exceptionThrowingStatement = null;
    for(Statement2 statement : pathLevelData.getPathOutputData().getPathLevelStatements()){
      if(statement instanceof ObjectCreationStatement){
        ObjectCreationStatement objectCreationStatement = (ObjectCreationStatement) statement;
        if(objectCreationStatement.getStateData() instanceof ObjectCallDefaultTestJunitStateData){
          exceptionThrowingStatement = statement;
        }
      }
    }
    if(exceptionThrowingStatement!=null) {
      pathLevelData.getPathOutputData().getPathLevelStatements()
          .remove(exceptionThrowingStatement);
    }
    return exceptionThrowingStatement;
  }

  public String renderStatement(StateData statementStateData, AbstractRenderer renderer,
                                    TestOutputData testOutputData) {
    // Checks run in order and the first matching type wins. Unmatched types, and ObjectStateData
    // that has arguments, give null.
    if (statementStateData instanceof AssertExceptionThrownSpringWebMvcStateData) {
      return renderAssertThrows((AssertExceptionThrownSpringWebMvcStateData) statementStateData, renderer,
          testOutputData);
    } else if (statementStateData instanceof AssertStateData) {
      return Strings.concat(
          ((AssertStateData) statementStateData).getAssertFunctionName(),
          "(",
          joinArguments(((AssertStateData) statementStateData).getVarArgs()),
          ");");
    } else if (statementStateData instanceof JsonPathIsStatementStateData) {
      return renderJsonPath((JsonPathIsStatementStateData) statementStateData);
    } else if (statementStateData instanceof AssertAllStateData) {
      return buildAssertAll(((AssertAllStateData) statementStateData).getStatements(), renderer);
    } else if (statementStateData instanceof VerifiedDependencyStateData) {
      return buildVerify((VerifiedDependencyStateData) statementStateData, testOutputData);
    } else if (statementStateData instanceof ObjectStateData) {
      // Only object data without arguments is rendered, as class, name, operator or setter, and
      // value separated by spaces, e.g. "Foo foo = bar;".
      if (((ObjectStateData) statementStateData).getVarArgs().isEmpty()) {
        return Strings.concat(
            ((ObjectStateData) statementStateData).getObjClass(),
            " ",
            ((ObjectStateData) statementStateData).getObjName(),
            " ",
            ((ObjectStateData) statementStateData).getOperatorOrSetterName(),
            " ",
            ((ObjectStateData) statementStateData).getClassNameOrValue(),
            ";");
      }
    }
    return null;
  }

  public String renderTestStatement(
      StateData statementStateData, AbstractRenderer renderer, TestOutputData testOutputData) {
    // Same dispatch as renderStatement, but it also handles JUnit 4 exception assertions and has
    // no assertAll branch. It also returns null for unmatched data.
    if (statementStateData instanceof AssertExceptionThrownSpringWebMvcStateData) {
      return renderAssertThrows((AssertExceptionThrownSpringWebMvcStateData) statementStateData, renderer,
          testOutputData);
    } else if (statementStateData instanceof AssertExceptionThrownJunit4StateData) {
      return Strings.concat(
          ((AssertExceptionThrownJunit4StateData) statementStateData).getFunctionName(),
          "(",
          ((AssertExceptionThrownJunit4StateData) statementStateData).getInfo(),
          ");");
    } else if (statementStateData instanceof AssertStateData) {
      return Strings.concat(
          ((AssertStateData) statementStateData).getAssertFunctionName(),
          "(",
          joinArguments(((AssertStateData) statementStateData).getVarArgs()),
          ");");
    } else if (statementStateData instanceof VerifiedDependencyStateData) {
      return buildVerify((VerifiedDependencyStateData) statementStateData, testOutputData);
    } else if (statementStateData instanceof JsonPathIsStatementStateData) {
      return renderJsonPath((JsonPathIsStatementStateData) statementStateData);
    } else if (statementStateData instanceof ObjectStateData) {
      if (((ObjectStateData) statementStateData).getVarArgs().isEmpty()) {
        return Strings.concat(
            ((ObjectStateData) statementStateData).getObjClass(),
            " ",
            ((ObjectStateData) statementStateData).getObjName(),
            " ",
            ((ObjectStateData) statementStateData).getOperatorOrSetterName(),
            " ",
            ((ObjectStateData) statementStateData).getClassNameOrValue(),
            ";");
      }
    }
    return null;
  }

  private String renderAssertThrows(AssertExceptionThrownSpringWebMvcStateData stateData, AbstractRenderer renderer,
                                    TestOutputData testOutputData) {
    TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
    // Produces e.g. final X ex = assertThrows(X.class, () -> { ... }); and resolves the exception
    // type once for the declaration and once for the class literal.
    StringBuilder lambdaBody =
        new StringBuilder().append("final ")
            .append(typeNameResolver.resolveTypeName(stateData.getExceptionClass(), testOutputData))
            .append(" ").append(stateData.getExceptionName()).append(" = ").append("assertThrows(")
            .append(typeNameResolver.resolveTypeName(stateData.getExceptionClass(), testOutputData)).append(".class, () -> { ");
    StringBuilder comment = new StringBuilder();
    // append statements to lambdaBody
    stateData.getStatement().forEach(lambdaStatementStateData -> {
      String lambdaStatement = String.join("", lambdaStatementStateData.render(renderer));
      String statementComment = lambdaStatementStateData.getComment();
      if(Objects.nonNull(statementComment)){
        comment.append(statementComment);
      }
      lambdaBody.append(lambdaStatement);
    });
    lambdaBody.append("});");
    // The collected comments come first, then a line break with indentation, then the assertThrows
    // statement.
    return new StringBuilder(comment.toString()).append("\n        ").append(lambdaBody.toString()).toString();
  }

  private String renderJsonPath(JsonPathIsStatementStateData stateData) {
    // With expression "e", prefix "p", key "k" and value v this gives e(jsonPath("pk", is(v)));.
    // Prefix and key are joined directly, and the value is inserted unquoted.
    return Strings.concat(
        stateData.getAssertExpression(),
        "(", "jsonPath(\"" + stateData.getJsonPathPrefix() + stateData.getJsonKey() + "\""
            + ", is("
            + stateData.getValueToMatch() + ")",
        "));");
  }

  public static String buildVerify(VerifiedDependencyStateData stateData, TestOutputData testOutputData) {

    // An explicit times string wins. Otherwise atLeast(1) is used only when the path identifier
    // maps to true in the needs-real-call map, and a null test output skips this check.
    String times = stateData.getTimesStr();

    if (times == null && testOutputData != null &&
        testOutputData.getNeedsRealCallByPathIdentifierMap().containsKey(stateData.getPathIdentifier())
        && testOutputData.getNeedsRealCallByPathIdentifierMap().get(stateData.getPathIdentifier())) {
      times = "atLeast(1)";
    }
    // Instance verification gives verify(m).f(x); or, with a times value,
    // verify(m,atLeast(1)).f(x);. Static verification calls verify on the object with a lambda,
    // e.g. ms.verify(() -> Util.f(x)); or ms.verify(() -> Util.f(x),atLeast(1));.
    if (!stateData.isStatic()) {
      if (times == null) {
        return Strings.concat(
            "verify", "(", stateData.getObject(), ")." + stateData.getMethod(), "(", stateData.getParameters(), ");"
        );
      } else {
        return Strings.concat(
            "verify", "(", stateData.getObject(), "," + times + ")." + stateData.getMethod(), "(",
            stateData.getParameters(), ");"
        );
      }
    } else {
      if (times == null) {
        return Strings.concat(
            stateData.getObject(), ".", "verify", "(", "() -> ",
            stateData.getClassName(), "." + stateData.getMethod(), "(", stateData.getParameters(),
            "));"
        );
      } else {
        return Strings.concat(
            stateData.getObject(), ".", "verify", "(", "() -> ",
            stateData.getClassName(), "." + stateData.getMethod(), "(", stateData.getParameters(),
            "),", times,
            ");"
        );
      }
    }
  }

  public boolean shouldAssertReturn(MethodLevelGenerationData methodLevelGenerationData, boolean isAssertAllAsserts, TestOutputData testOutputData) {
    // Return-type imports are registered only for assertAll-style asserts. The result is true only
    // when the generic return type yields at least one class and the return type does not end in
    // "[]".
    ImportManager importManager = new ImportManager(classLoader);
    if (isAssertAllAsserts) {
      importManager.addTypeIfNeeded(methodLevelGenerationData.getMethod().getInfo().getReturnType(), testOutputData);
      boolean isArray = methodLevelGenerationData.getMethod().getInfo().getReturnType().endsWith("[]");
      List<String> genericTypes =
          importManager.addGenericTypes(methodLevelGenerationData.getMethod().getInfo().getGenericReturnType(), testOutputData, false);
      return !genericTypes.isEmpty() && !isArray;
    }
    return false;
  }

  public void collectParameterValues(PathInputParameters inputParameters,
                                     PathOutputData pathOutputData,
                                     List<InputParameter> inputParams,
                                     List<String> parameterValues, TestOutputData testOutputData) {
    ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(classLoader);
    TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
    MockStatementGenerator mockStatementGenerator = new MockStatementGenerator(classLoader);
    ClassUtil classUtil = new ClassUtil(classLoader);
    ImportManager importManager = new ImportManager(classLoader);
    VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
    // True if any parameter is a NULL value whose type is a number wrapper. This flag puts a
    // "(Type)" cast before every number-wrapper argument in the literal branch, and it turns off
    // explicit overload casts for all parameters.
    final boolean checkForObjectNumberTypes = inputParams.stream().anyMatch(
        inputParam -> inputParam != null && inputParam.getValue() != null &&
            IxnevioType.NULL == inputParam.getValue().getIxnevioType() &&
            TypeUtil.isNumberObjectTypes(inputParam.getValue().getValueType()));
    inputParams.forEach(inputParam -> {
      // Null entries add nothing, so the output list can be shorter than the input list.
      if (inputParam != null) {
        String valueExpression;
        if (inputParam.getValue().getIxnevioType().isCollectionOrArray()) {
          // A collection or array already registered on this path is reused by its variable name
          // instead of being built again.
          if (GeneratorVariables.findByUuid(pathOutputData, inputParam.getValue().getUuid()) != null) {
            valueExpression = GeneratorVariables.findByUuid(pathOutputData, inputParam.getValue().getUuid()).getReferenceName();
          } else {
            valueExpression = valueCodeGenerator.generateExpression(inputParam.getValue(), testOutputData, pathOutputData);
          }
        } else if (inputParam.getValue().getIxnevioType() == IxnevioType.INPUT_STREAM) {
          valueExpression = valueCodeGenerator.generateInputStream(inputParam.getValue(), testOutputData,
              pathOutputData);
        } else if (inputParam.getValue().getIxnevioType() == IxnevioType.OPTIONAL) {
          valueExpression = valueCodeGenerator.generateOptional(inputParam.getValue(), testOutputData, pathOutputData);
        } else if (inputParam.getValue().getIxnevioType() == IxnevioType.STRING_BUILDER) {
          valueExpression = valueCodeGenerator.generateStringBuilder(inputParam.getValue(), testOutputData,
              pathOutputData);
        } else if (inputParam.getValue().getIxnevioType() == IxnevioType.PAIR) {
          valueExpression = valueCodeGenerator.generatePair(inputParam.getValue(), true, testOutputData,
              pathOutputData);
        } else if (inputParam.getValue().getIxnevioType() == IxnevioType.MOCK) {
          // A mock parameter gets a mock variable named after the decapitalized simple class name,
          // and that variable's reference name becomes the argument.
          valueExpression = mockStatementGenerator.createMockVariable(
              ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(
                  inputParam.getValue().getValueType())), inputParam.getValue(),
              false, pathOutputData, testOutputData).getReferenceName();
        }
        //MOCK ENDS
        else if (inputParam.getValue().getIxnevioType() == IxnevioType.ITERATOR) {
          valueExpression = valueCodeGenerator.generateIteratorValue(inputParam.getValue(), inputParam.getName(), testOutputData,
              pathOutputData);
        } else if (inputParam.getValue().getIxnevioType() == IxnevioType.OBJECT) {
          valueExpression = valueCodeGenerator.generateValue(
              inputParam.getValue().getValueType(),
              inputParam.getValue().getGenericValueType(),
              inputParam.getValue(),
              testOutputData,
              inputParameters.getUuid(),
              pathOutputData);
        } else if (inputParam.getValue().getIxnevioType().equals(IxnevioType.THIS)) {
          GeneratorVariable thisGeneratorVariable = GeneratorVariables.findByUuid(pathOutputData, inputParam.getValue().getUuid());
          // If no variable is registered for this value's UUID, the argument is the literal name
          // "target".
          if(thisGeneratorVariable == null){
            valueExpression = "target";
          } else {
            valueExpression = thisGeneratorVariable.getReferenceName();
          }
        } else if(inputParam.getValue().getIxnevioType() == IxnevioType.NULL && inputParam.getValue().getValueType() != null) {
          String valueType = inputParam.getValue().getValueType();
          // Basic types get a null cast expression. Other types get a declared variable assigned
          // "NULL", registered under the value's UUID so later lookups find it, and the argument
          // is that variable's name.
          if(TypeUtil.isBasicType(valueType)) {
            String nullCastResult = valueCodeGenerator.generateNullCast(inputParam.getValue(), testOutputData);
            valueExpression = nullCastResult;
          } else {
            String className = ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(valueType));
            String varName = variableNameGenerator.generateNameWithSuffix(pathOutputData, className, null);
            GeneratorVariables.addVariable(pathOutputData, inputParam.getValue().getUuid(), varName);
            String genericValueType = inputParam.getValue().getGenericValueType();
            // The generic text is dropped when the class has no generic parameters, so the
            // variable is declared with the plain type.
            if(!classUtil.hasGeneric(valueType)) {
              genericValueType = null;
            }
            String line = ClassUtil.typeToString(valueType, genericValueType,
                new TestClassNameExtractor(classLoader, testOutputData));
            ObjectStateData objectStateData = ObjectStateData.createAssignment(line, varName, "NULL", false,
                new String[0]);
            String isTodoNeeded = null;
            // A to-do comment is attached only for platform classes whose value has suggested
            // content.
            if (FunctionsToSkipUtil.isPlatformClass(valueType)) {
              if(Objects.nonNull(inputParam.getValue().getSuggestedContent())) {
                isTodoNeeded = ToDoComment.addToDoComment(
                    ToDoComment.REAL_METHOD_TODO_COMMENT, pathOutputData);
              }
            }
            ObjectCreationStatement objectCreationStatement = new ObjectCreationStatement(objectStateData,isTodoNeeded);
            // The declaration is appended to the path-level statements, and the type's import is
            // registered.
            pathOutputData.getPathLevelStatements().add(objectCreationStatement);
            importManager.addTypeIfNeeded(valueType, testOutputData);
            valueExpression = varName;
          }
        } else {
          // Enums import their type. Class literals also import each class named in their generic
          // type, before the value type itself is imported.
          if(inputParam.getValue().getIxnevioType() == IxnevioType.ENUM) {
            importManager.addTypeIfNeeded(inputParam.getValue().getValueType(), testOutputData);
          } else if(inputParam.getValue().getIxnevioType() == IxnevioType.CLASS) {
            ClassUtil.extractGenericsClasses(inputParam.getValue().getGenericValueType())
                .forEach(generic -> {
                  importManager.addTypeIfNeeded(generic, testOutputData);
                });
          }
          importManager.addTypeIfNeeded(inputParam.getValue().getValueType(), testOutputData);

          // All remaining kinds use the value's text form. A number wrapper gets a "(Type)" cast
          // prefix when the flag above is set.
          String goldenInputTextValue = inputParam.getValue().toTextFormat(new TestClassNameExtractor(classLoader, testOutputData));
          if (checkForObjectNumberTypes && TypeUtil.isNumberObjectTypes(inputParam.getValue().getValueType())) {
            goldenInputTextValue =
                "(" + typeNameResolver.resolveTypeName(inputParam.getValue().getValueType(),
                    testOutputData) + ")"
                    + goldenInputTextValue;
          }
          valueExpression = goldenInputTextValue;
        }
        final String explicitCast = inputParam.getValue().getExplicitCastForOverloadedMethods();
        // An explicit cast for overloaded methods is applied after whichever branch ran, unless
        // the number flag is set.
        if (explicitCast != null
            && !checkForObjectNumberTypes) {
          valueExpression =
              "(" + typeNameResolver.resolveTypeName(explicitCast, testOutputData) + ")"
                  + valueExpression;
        }
        parameterValues.add(valueExpression);
      }
    });
  }

  public void addBeforeEachMethod(AbstractRenderer renderer, TestOutputData testOutputData) {
    TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
    String beforeEach = "org.junit.jupiter.api.BeforeEach";
    // Adds a public method named beforeTest with the JUnit 5 BeforeEach annotation, holding one
    // statement for each before-each statement, rendered in list order.
    MethodDeclaration beforeMethod = testOutputData.getClassOrInterfaceDeclaration().addMethod("beforeTest",
        Modifier.Keyword.PUBLIC);
    ImportManager.addImportIfNeeded(beforeEach, testOutputData);
    beforeMethod.addAnnotation(typeNameResolver.resolveTypeName(beforeEach, testOutputData));
    BlockStmt methodBody = getMethodBody(beforeMethod);
    for (Statement2 stmt : testOutputData.getBeforeEachStatements()) {
      methodBody.addStatement(stmt.render(renderer));
    }
  }

  public void addBeforeMethod(AbstractRenderer renderer, TestOutputData testOutputData) {
    TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
    // JUnit 4 counterpart of the method above: same name and same before-each statements,
    // annotated with Before.
    MethodDeclaration beforeMethod = testOutputData.getClassOrInterfaceDeclaration().addMethod("beforeTest",
        Modifier.Keyword.PUBLIC);
    String beforeClass = "org.junit.Before";
    ImportManager.addImportIfNeeded(beforeClass, testOutputData);
    beforeMethod.addAnnotation(typeNameResolver.resolveTypeName(beforeClass, testOutputData));
    BlockStmt methodBody = getMethodBody(beforeMethod);
    for (Statement2 stmt : testOutputData.getBeforeEachStatements()) {
      methodBody.addStatement(stmt.render(renderer));
    }
  }

  public void addAfterEachMethod(AbstractRenderer renderer, TestOutputData testOutputData) {
    TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
    String afterEach = "org.junit.jupiter.api.AfterEach";
    // Adds a public method named afterTest with the JUnit 5 AfterEach annotation, holding the
    // rendered after-each statements in list order.
    MethodDeclaration afterMethod = testOutputData.getClassOrInterfaceDeclaration().addMethod("afterTest",
        Modifier.Keyword.PUBLIC);
    // The method declares throws Exception, so the rendered clean-up statements may throw checked
    // exceptions.
    afterMethod.addThrownException(Exception.class);
    ImportManager.addImportIfNeeded(afterEach, testOutputData);
    afterMethod.addAnnotation(typeNameResolver.resolveTypeName(afterEach, testOutputData));
    BlockStmt methodBody = getMethodBody(afterMethod);
    for (Statement2 stmt : testOutputData.getAfterEachStatements()) {
      methodBody.addStatement(stmt.render(renderer));
    }
  }

  public void addAfterMethod(AbstractRenderer renderer, TestOutputData testOutputData) {
    TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
    // JUnit 4 counterpart of the method above: same name and same throws clause, annotated with
    // After.
    MethodDeclaration afterMethod = testOutputData.getClassOrInterfaceDeclaration().addMethod("afterTest",
        Modifier.Keyword.PUBLIC);
    afterMethod.addThrownException(Exception.class);
    String after = "org.junit.After";
    ImportManager.addImportIfNeeded(after, testOutputData);
    afterMethod.addAnnotation(typeNameResolver.resolveTypeName(after, testOutputData));
    BlockStmt methodBody = getMethodBody(afterMethod);
    for (Statement2 stmt : testOutputData.getAfterEachStatements()) {
      methodBody.addStatement(stmt.render(renderer));
    }
  }
}
