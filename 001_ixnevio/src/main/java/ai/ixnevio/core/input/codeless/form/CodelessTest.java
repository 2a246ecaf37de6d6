/*
 * Holds one codeless test definition: a name, a disabled flag, an optional method call and sets of
 * input and output entries. Fields are set only by the two constructors and read back through
 * getters, with no setters.
 */
package ai.ixnevio.core.input.codeless.form;

import java.util.Set;

public class CodelessTest {
    private String name;
    /**
     * Boxed Boolean, so it can be null; getDisabled returns it unchanged.
     */
    private Boolean disabled;
    /**
     * The call of the method under test, e.g. "target.run(a,b)".
     */
    private CodelessInputOutput methodCall;
    /**
     * The sets are stored as passed, not copied, so later changes by the caller show through the
     * getters.
     */
    private Set<CodelessInputOutput> inputs;
    private Set<CodelessInputOutput> outputs;

    /**
     * Leaves methodCall unset, so getMethodCall returns null for tests built this way.
     */
    public CodelessTest(final String name, final Boolean disabled, final Set<CodelessInputOutput> inputs, final Set<CodelessInputOutput> outputs) {
        this.name = name;
        this.disabled = disabled;
        this.inputs = inputs;
        this.outputs = outputs;
    }

    public CodelessTest(final String name, final CodelessInputOutput methodCall, final Boolean disabled, final Set<CodelessInputOutput> inputs, final Set<CodelessInputOutput> outputs) {
        // Delegates shared assignments first, then adds the method call.
        this(name, disabled, inputs, outputs);
        this.methodCall = methodCall;
    }

    public String getName() {
        return this.name;
    }

    public Boolean getDisabled() {
        return this.disabled;
    }

    public CodelessInputOutput getMethodCall() {
        return this.methodCall;
    }

    public Set<CodelessInputOutput> getInputs() {
        return this.inputs;
    }

    public Set<CodelessInputOutput> getOutputs() {
        return this.outputs;
    }

    @Override
    public String toString() {
        // Null fields render as "null".
        return "CodelessTest(name=" + this.getName() + ", disabled=" + this.getDisabled() + ", methodCall=" + this.getMethodCall() + ", inputs=" + this.getInputs() + ", outputs=" + this.getOutputs() + ")";
    }
}
