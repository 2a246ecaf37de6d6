/*
 * Fallback name "DefaultType" for any type kind the factory does not recognize.
 */
package ai.ixnevio.core.common.types;

public class DefaultTypeHandler implements TypeHandler {

	@Override
	public String getNamedExpression() {
		return "DefaultType";
	}

}
