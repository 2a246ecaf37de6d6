/*
 * Callback that InputParameter.valueUpdated invokes on each registered listener.
 */
package ai.ixnevio.core.extractor.input.parameter;

public interface InputParameterListener {
	void inputParameterChanged(InputParameter inputParameter);
}
