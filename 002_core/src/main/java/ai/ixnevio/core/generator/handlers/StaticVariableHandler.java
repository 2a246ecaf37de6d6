/*
 * Makes sure that each input returned by findStaticNotReal on every path has a named variable
 * registered in that path's scope, keyed by the input value's UUID. Registrations that already
 * exist are kept as they are, so repeated UUIDs or repeated runs register a name only once. A new
 * name is the decapitalized class name of the value type, made unique within the path by
 * VariableUtil. The value type is also imported into the shared test output.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.PathLevelData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.variables.ScopedGeneratorVariable;
import ai.ixnevio.core.generator.variables.ScopedVariableRegistry;
import ai.ixnevio.core.generator.variables.VariableUtil;

public class StaticVariableHandler extends AbstractHandler {

    public StaticVariableHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        VariableUtil variableUtil = new VariableUtil(this.classLoader);

        for (PathLevelData pathLevelData : testGenerationData.getPathLevelDataList()) {
            PathInputParameters pathInputParameters = pathLevelData.getPathInputParameters();
            pathInputParameters.findStaticNotReal().forEach((staticInput) -> {
                String staticValueParameterUuid = staticInput.getValue().getUuid();

                // This fetches the same path output for every input of the path; lookup and
                // registration both use it as their scope.
                PathOutputData pathOutputData = testOutputData.getPathOutputData(pathLevelData);
                ScopedGeneratorVariable scopedGeneratorVariable =
                        ScopedVariableRegistry.find(pathOutputData, staticValueParameterUuid);
                // A UUID that is already registered, from an earlier handler or an earlier input
                // here, is skipped, so neither a second name nor a second import is added.
                if (scopedGeneratorVariable == null) {
                    // For a value type whose extracted class name is Clock, the base name is
                    // clock; VariableUtil then adjusts it if that name is already taken in this
                    // path.
                    String variableId = variableUtil.createUniqueVariableName(pathOutputData,
                            StringUtils.decapitalize(ClassUtil.extractClassName(staticInput.getValue().getValueType())), null);
                    importManager.addImport(staticInput.getValue().getValueType(), testOutputData);
                    ScopedVariableRegistry.register(pathOutputData,
                            staticValueParameterUuid,
                            staticInput.getValue().getValueType(),
                            variableId,
                            variableId,
                            false,
                            false);
                }
            });
        }
    }
}
