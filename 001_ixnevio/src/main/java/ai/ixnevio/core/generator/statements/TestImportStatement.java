/*
 * Builds an import line from a class name, letting StatementUtil turn it into state data: the
 * one-argument form passes false and no function name, the two-argument form passes true and the
 * static function name.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.util.StatementUtil;

import java.util.Objects;

public class TestImportStatement extends TestStatement {

    public TestImportStatement(String classType) {
        super(StatementUtil.processFieldToMockForImportStatement(classType, false, null));
    }

    public TestImportStatement(String classType, String staticFunctionName) {
        super(StatementUtil.processFieldToMockForImportStatement(classType, true, staticFunctionName));
    }

    @Override
    public String render(AbstractTestRenderer testRenderer) {
        return testRenderer.renderImportStatements(stateData);
    }


    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both sides carry ImportStateData and agree on class type, static
        // function name, required flag and static flag; the comment is not compared, and any other
        // state data type gives false.
        if (o instanceof TestImportStatement tis
                && tis.getStateData() instanceof ImportStateData isd
                && stateData instanceof ImportStateData sd) {
            return Objects.equals(sd.getClassType(), isd.getClassType()) &&
                    Objects.equals(sd.getStaticFunctionName(), isd.getStaticFunctionName()) &&
                    sd.isRequired() == isd.isRequired() &&
                    sd.isStatic() == isd.isStatic();
        }
        return false;
    }
}
