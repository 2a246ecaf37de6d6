/*
 * Collects per-class context that expression handlers read and fill while rebuilding a method for
 * the LLM: enums, private and selected non-private method declarations, constructors, per-method
 * parameter scopes and fields. createLLMMethod passes this instance into the handler obtained from
 * ExpressionHandlerFactory, so all handlers share these maps during one traversal. Parameter scope
 * state is keyed by currentMethodSignature, which callers must set before addParameter,
 * getParameterType, removeParameter, getParameterListSizeOfCurrentMethod or
 * trimParameterListToSizeForCurrentMethod. Lookups of methods and constructors by argument types
 * treat an "UNKNOWN" argument type as matching any declared type.
 */
package ai.ixnevio.core.llm;

import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.data.MethodDeclAndParamInfo;
import ai.ixnevio.core.llm.data.ParameterInfo;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.MethodCallInfo;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates getters for every field, so callers get the live mutable maps and lists, not
 * copies.
 */
@Getter
public class LLMMethodCreator {
    private final String methodSignature;
    private final String constructorSignature;
    private final MethodCallInfo methodCallInfo;
    private final List<BranchExpression> constructorBranchExpressionList;
    /**
     * Declarations of non-private methods, rendered without modifiers or throws clause, that
     * addMethod may record; other non-private methods are dropped.
     */
    private final Set<String> publicMethodsEvaluated;
    private final List<String> enums;
    /**
     * Method name to its overloads in registration order; each entry keeps the declaration with
     * the parameter type strings supplied at registration, which are what matching compares.
     */
    private final Map<String, List<MethodDeclAndParamInfo>> privateMethods;
    private final Map<String, List<MethodDeclAndParamInfo>> nonPrivateMethods;
    private final Map<String, ConstructorDeclaration> constructors;
    /**
     * Parameters per method signature in insertion order; later entries shadow earlier ones with
     * the same name in getParameterType.
     */
    private final Map<String, List<ParameterInfo>> parameters;
    private final Map<String, String> fields;
    private final Map<String, Integer> processedMethods;
    private final Map<String, Set<String>> exceptionsThrown;
    @Setter
    private String currentTryBlock;
    @Setter
    private String currentMethodSignature;
    @Setter
    private String classOrInterfaceType;
    /**
     * Returned by getParameterType when a name can't be resolved; in matching, a query argument of
     * this value is a wildcard.
     */
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * All collections start empty; the passed branch list and method set are stored by reference,
     * so later changes by the caller are visible here.
     */
    LLMMethodCreator(String methodSignature, MethodCallInfo methodCallInfo,
                     String constructorSignature,
                     List<BranchExpression> branchExpressionList,
                     Set<String> publicMethodsEvaluated) {
        this.enums = new ArrayList<>();
        this.privateMethods = new HashMap<>();
        this.nonPrivateMethods = new HashMap<>();
        this.constructors = new HashMap<>();
        this.parameters = new HashMap<>();
        this.fields = new HashMap<>();
        this.processedMethods = new HashMap<>();
        this.exceptionsThrown = new HashMap<>();
        this.methodSignature = methodSignature;
        this.methodCallInfo = methodCallInfo;
        this.constructorSignature = constructorSignature;
        this.constructorBranchExpressionList = branchExpressionList;
        this.publicMethodsEvaluated = publicMethodsEvaluated;
    }

    public CompilationUnit createLLMMethod(CompilationUnit sourceCode,
                                           List<BranchExpression> branchExpressionList) {
        // The handler returns a list and only its first element is used, cast to CompilationUnit,
        // so that list must be non-empty and start with the rebuilt unit.
        return (CompilationUnit) ExpressionHandlerFactory.getExpressionHandler(sourceCode)
                .handleExpression(branchExpressionList, new ExpressionMetadata(0), null,
                        this)
                .get(0);
    }

    /**
     * True only when a parameter in methodCallInfo has exactly this name and its value is typed
     * ENUM; a matching name with another type gives false.
     */
    public boolean isEnumParameter(String param) {
        return methodCallInfo.getParameters().stream()
                .anyMatch(parameter -> parameter.getName().equals(param)
                        && parameter.getValue().getIxnevioType().equals(IxnevioType.ENUM));
    }

    public void addEnum(String enumName) {
        enums.add(enumName);
    }

    public void addMethod(String methodName, List<String> parameterTypes, MethodDeclaration methodDeclaration) {
        Map<String, List<MethodDeclAndParamInfo>> methodMap;
        // Private methods are always recorded; a non-private one is kept only when its rendered
        // declaration is in publicMethodsEvaluated.
        if (methodDeclaration.getModifiers().contains(Modifier.privateModifier())) {
            methodMap = privateMethods;
        } else {
            if (!publicMethodsEvaluated.contains(methodDeclaration.getDeclarationAsString(false, false))) {
                return;
            }
            methodMap = nonPrivateMethods;
        }
        // Overloads accumulate under one name; registering the same declaration twice stores it
        // twice.
        if (methodMap.containsKey(methodName)) {
            methodMap.get(methodName).add(new MethodDeclAndParamInfo(methodDeclaration, parameterTypes));
        } else {
            List<MethodDeclAndParamInfo> methodDeclAndParamInfoList = new ArrayList<>();
            methodDeclAndParamInfoList.add(new MethodDeclAndParamInfo(methodDeclaration, parameterTypes));
            methodMap.put(methodName, methodDeclAndParamInfoList);
        }
    }

    public void addConstructor(String constructorSignature,
                               ConstructorDeclaration constructorDeclaration) {
        // The first declaration for a signature is kept; later ones with the same signature are
        // ignored.
        constructors.putIfAbsent(constructorSignature, constructorDeclaration);
    }

    public ConstructorDeclaration getConstructorDecl(String constructorSignature) {
        if (constructors.containsKey(constructorSignature)) {
            return constructors.get(constructorSignature);
        }
        return null;
    }

    /**
     * Private overloads are searched first and win over a compatible non-private one; if the name
     * exists privately but no overload matches, the non-private overloads are searched next. Null
     * when neither matches.
     */
    public MethodDeclaration getMethodDecl(String methodName, List<String> parameterTypes) {
        if (privateMethods.containsKey(methodName)) {
            MethodDeclaration methodDeclaration = getMatchedMethodDecl(methodName, parameterTypes, privateMethods);
            if (methodDeclaration != null) {
                return methodDeclaration;
            }
        }
        if (nonPrivateMethods.containsKey(methodName)) {
            return getMatchedMethodDecl(methodName, parameterTypes, nonPrivateMethods);
        }
        return null;
    }

    private MethodDeclaration getMatchedMethodDecl(String methodName, List<String> parameterTypes,
                                                   Map<String, List<MethodDeclAndParamInfo>> methodMap) {
        // Returns the first overload in registration order with the same arity where each query
        // type is UNKNOWN or equals the stored type string. Example: query ["UNKNOWN", "int"]
        // matches stored ["String", "int"] but not ["String", "long"].
        for (MethodDeclAndParamInfo methodDeclAndParamInfo : methodMap.get(methodName)) {
            List<String> methodParameters = methodDeclAndParamInfo.getParamTypes();
            if (methodParameters.size() == parameterTypes.size()) {
                boolean isParamMatched = true;
                for (int index = 0; index < parameterTypes.size(); index++) {
                    if (!Objects.equals(parameterTypes.get(index), UNKNOWN) && (!Objects.equals(methodParameters.get(index), parameterTypes.get(index)))) {
                        isParamMatched = false;
                        break;
                    }
                }
                if (isParamMatched) {
                    return methodDeclAndParamInfo.getMethodDeclaration();
                }
            }
        }
        return null;
    }

    /**
     * Every constructor is tested; matches are collected into a HashMap, so with several matches
     * the one returned follows map iteration order, not declaration order. Null when none match.
     */
    public ConstructorDeclaration getConstructorDecl(List<String> parameterTypes) {
        Map<String, ConstructorDeclaration> constructorsList = constructors.entrySet()
                .stream()
                .filter(entry -> isMatchedConstructorDecl(entry.getValue(), parameterTypes))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        if (constructorsList.isEmpty()) {
            return null;
        }
        return constructorsList.values().iterator().next();
    }

    private boolean isMatchedConstructorDecl(
            ConstructorDeclaration constructorDeclaration, List<String> parameterTypes) {
        NodeList<Parameter> methodParameters = constructorDeclaration.getParameters();

        if (methodParameters.size() == parameterTypes.size()) {
            boolean isParamMatched = true;
            for (int index = 0; index < parameterTypes.size(); index++) {
                // Compares against the parameter type's toString, so generics must be written the
                // same way as in the source, e.g. "List<String>".
                if (!Objects.equals(parameterTypes.get(index), UNKNOWN) && (!Objects.equals(methodParameters.get(index).getType().toString(), parameterTypes.get(index)))) {
                    isParamMatched = false;
                    break;
                }
            }
            return isParamMatched;
        }
        return false;
    }

    public void addParameter(String parameterName, String parameterType) {
        // First parameter for a signature creates its list; afterwards entries are appended, so
        // the list order records declaration order within the method.
        if (parameters.containsKey(currentMethodSignature)) {
            parameters.get(currentMethodSignature).add(new ParameterInfo(parameterName, parameterType));
        } else {
            List<ParameterInfo> parameterInfoList = new ArrayList<>();
            parameterInfoList.add(new ParameterInfo(parameterName, parameterType));
            parameters.put(currentMethodSignature, parameterInfoList);
        }
    }

    public String getParameterType(String parameterName) {
        if (parameters.containsKey(currentMethodSignature)) {
            List<ParameterInfo> parameterList = parameters.get(currentMethodSignature);
            // Walks from the end so the most recently added parameter with this name wins; falls
            // back to fields, then to UNKNOWN.
            for (int index = parameterList.size() - 1; index >= 0; index--) {
                ParameterInfo paramInfo = parameterList.get(index);
                if (Objects.equals(paramInfo.getParamName(), parameterName)) {
                    return paramInfo.getParamType();
                }
            }
        }
        if (fields.containsKey(parameterName)) {
            return fields.get(parameterName);
        }
        return UNKNOWN;
    }

    public void removeParameter(String parameterName, String parameterType) {
        if (parameters.containsKey(currentMethodSignature)) {
            // List.remove drops the first entry equal to the given name and type, which with
            // duplicates is the earliest one, not the latest.
            parameters.get(currentMethodSignature).remove(new ParameterInfo(parameterName, parameterType));
        }
    }

    public void addField(String parameterName, String parameterType) {
        // A second call for the same name replaces the stored type.
        fields.put(parameterName, parameterType);
    }

    public boolean isMethodProcessed(String methodDeclaration) {
        return processedMethods.containsKey(methodDeclaration);
    }

    /**
     * A size read here can later be passed to trimParameterListToSizeForCurrentMethod to drop
     * parameters added since; 0 when the method has no entries.
     */
    public int getParameterListSizeOfCurrentMethod() {
        if (parameters.containsKey(currentMethodSignature)) {
            return parameters.get(currentMethodSignature).size();
        }
        return 0;
    }

    /**
     * Reduce the size of the parameter list of the current method to the specified size.
     *
     * @param newSize size to reduce to
     */
    public void trimParameterListToSizeForCurrentMethod(int newSize) {
        if (parameters.containsKey(currentMethodSignature)) {
            List<ParameterInfo> parameterList = parameters.get(currentMethodSignature);
            // A newSize at or above the current size leaves the list unchanged.
            if (parameterList.size() > newSize) {
                // The subList is a view, so clearing it removes those entries from the stored list
                // in place. Example: size 5 with newSize 3 removes the entries at indexes 3 and 4.
                List<ParameterInfo> elementsToRemove = parameterList.subList(newSize, parameterList.size());
                elementsToRemove.clear();;
            }
        }
    }
}
