/*
 * Import statement whose state data StatementCommentHelper builds from a class name with the given
 * class loader, either as a plain import or as a static import of one function. Rendering goes to
 * the renderer's import method. Equality is redefined so two instances match on their import
 * details alone, even when their comments differ.
 */
package ai.ixnevio.core.generator.statements;

import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.util.StatementCommentHelper;

import java.util.Objects;

public class ImportStatement extends Statement2 {

	/**
	 * Plain import: the static flag is false and no function name is given.
	 */
	public ImportStatement(ClassLoader classLoader, String className) {
		super(new StatementCommentHelper(classLoader).createTypeBean(className, false, null));
	}

	public ImportStatement(ClassLoader classLoader, String className, String staticFunctionName) {
		super(new StatementCommentHelper(classLoader).createTypeBean(className, true, staticFunctionName));
	}

	@Override
	public String render(AbstractRenderer renderer) {
		return renderer.renderImportStatements(stateData);
	}

	/**
	 * Reuses the Lombok hash over comment and state data from Statement2.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Returns false for other types or when either side's state data is not ImportStateData;
		// otherwise compares only class type, static function name, required flag and static flag,
		// through Objects.equals so two nulls match.
		if (obj instanceof ImportStatement) {
			ImportStatement input = (ImportStatement) obj;
			if (input.getStateData() instanceof ImportStateData && stateData instanceof ImportStateData) {
				ImportStateData otherStateData = (ImportStateData) input.stateData;
				ImportStateData stateImportData = (ImportStateData) stateData;
				return Objects.equals(stateImportData.getClassType(), otherStateData.getClassType())
						&& Objects.equals(stateImportData.getStaticFunctionName(), otherStateData.getStaticFunctionName())
						&& stateImportData.isRequired() == otherStateData.isRequired()
						&& stateImportData.isStatic() == otherStateData.isStatic();
			}

		}
		return false;
	}

}
