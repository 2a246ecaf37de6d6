/*
 * Groups a parsed class's methods and constructors, each keyed by its signature, and gets its
 * name, package and generic type from ClassInformation. LinkedHashMaps keep the order of the lists
 * given to the constructor. The JSON property order is fixed, and the raw signature map and the
 * test type are left out of JSON.
 */
package ai.ixnevio.core.parser.model;

import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.model.dependency.Dependency;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@Getter
@JsonPropertyOrder({"name", "fullClassName", "packageName", "genericType", "fingerprint", "methods", "constructors"})
public class ClassModel {

    private final ClassInformation classInformation;

    private final Map<String, MethodWithPaths> methods = new LinkedHashMap<>();

    private final Map<String, MethodCallInfo> constructors = new LinkedHashMap<>();

    @JsonIgnore
    private final TestType testType;


    public ClassModel(ClassInformation classInformation,
            List<MethodCallInfo> constructors,
            List<MethodWithPaths> methods,
            TestType testType) {
       this.classInformation = classInformation;
       this.testType = testType;
       // If two entries share a signature, the later one replaces the earlier but keeps the
       // earlier one's position in the map.
       constructors.forEach(constructor -> {
           this.constructors.put(constructor.getSignature(), constructor);
       });
       methods.forEach(method -> {
           this.methods.put(method.getInfo().getSignature(), method);
       });
    }


    public String getName() {
        return this.classInformation.getSimpleName();
    }

    public String getFullClassName() {
        return this.classInformation.getCompleteName();
    }

    public String getGenericType() {
        return this.classInformation.getGenericType();
    }

    public String getPackageName() {
        return this.classInformation.getPackageName();
    }

    // Returns a new unmodifiable list in insertion order, separate from the backing map.
    public List<MethodWithPaths> getMethods() {
        return methods.values().stream().toList();
    }

    // Returns the backing map itself, so changes made through it alter this model.
    public Map<String, MethodCallInfo> getConstructorsBySignature() {
        return constructors;
    }

    @JsonIgnore
    public Map<String, MethodWithPaths> getMethodsSignatureMap() {
        return methods;
    }

    public List<MethodCallInfo> getConstructors() {
        return constructors.values().stream().toList();
    }


    @JsonIgnore
    public ClassInformation getClassInformation() {
        return classInformation;
    }

    @JsonIgnore
    public List<Dependency> getAllDependencies() {
        // Flattens each method's dependencies, in method order, into one unmodifiable list.
        return methods.values().stream().map(methodWithPaths -> methodWithPaths.getAllDependencies()).flatMap(Collection::stream).toList();
    }

    @Override
    public String toString() {
        // Lists only the package-qualified name and the methods; constructors are not printed.
        var description = "\nClassModel "+ getPackageName()+"."+getName()+"\n";
        description += "\n\n* Methods \n";
        description += this.methods.values().stream().map(Object::toString).collect(Collectors.joining("\n"));

        return description;
    }


}
