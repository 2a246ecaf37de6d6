/*
 * Manages the generator variables of one path, all kept in the list that the given PathOutputData
 * returns. Mocked and returned-object variables are appended straight onto that list, so a later
 * lookup on the same PathOutputData sees them. Lookups walk the list in order and return the first
 * match, or null when nothing matches.
 */
package ai.ixnevio.core.generator.variables;

import ai.ixnevio.core.generator.beans.PathOutputData;

import java.util.List;
import java.util.Objects;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public class GeneratorVariableHandlerUtil {
    public void addMockedVariable(PathOutputData pathOutputData, String uuid, String classType, String referenceName, boolean ignoreNumberOfCalls, boolean isStatic) {
        getGeneratorVariables(pathOutputData).add(createMockedVariable(classType, referenceName, uuid, ignoreNumberOfCalls, isStatic));
    }

    public MockedVariable createMockedVariable(String classType, String referenceName, String uuid, boolean ignoreNumberOfCalls, boolean isStatic) {
        return new MockedVariable(classType, referenceName, uuid, ignoreNumberOfCalls, isStatic);
    }

    public void addReturnedObjectVariable(PathOutputData pathOutputData, String uuid, String variableName) {
        getGeneratorVariables(pathOutputData).add(new ReturnedObjectVariable(variableName, uuid));
    }

    /**
     * Gives null both when the uuid is null and when no variable carries it, so a null result does
     * not tell the two cases apart.
     */
    public String getVariableName(PathOutputData variables, String uuid) {
        GeneratorVariable generatorVariable = getVariableByUuid(variables, uuid);
        return generatorVariable != null ? generatorVariable.getReferenceName() : null;
    }

    public GeneratorVariable getVariableByUuid(PathOutputData pathOutputData, String uuid) {
        return uuid == null ? null : getGeneratorVariables(pathOutputData).stream()
                .filter(v -> Objects.equals(v.getUuid(), uuid))
                .findFirst().orElse(null);
    }

    /**
     * Matches only mocked variables flagged static whose class type is exactly equal; a null or
     * empty type returns null without scanning the list.
     */
    public GeneratorVariable getVariableByTypeAndStatic(PathOutputData pathOutputData, String classType) {
        if (StringUtils.isEmpty(classType)) {
            return null;
        }
        return getGeneratorVariables(pathOutputData).stream()
                .filter(v -> v instanceof MockedVariable mockedVariable &&
                        (mockedVariable.isStatic() && Objects.equals(classType, mockedVariable.getClassType())))
                .findFirst()
                .orElse(null);
    }

    public List<GeneratorVariable> getGeneratorVariables(PathOutputData pathOutputData) {
        return pathOutputData.getGeneratorVariables();
    }
}
