/*
 * Holds two mutable boolean flags: an active flag set at construction and changeable later, and an
 * enabled flag.
 */
package ai.ixnevio.core.smt.z3.expression;

public class CallStateFlags {
        private boolean active;
        /**
         * Starts true, so a new instance stays enabled until setEnabled(false) is called.
         */
        private boolean enabled = true;

        public CallStateFlags(boolean active) {
            this.active = active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean getActive() {
            return active;
        }

        public boolean getEnabled() {return enabled;}

        public void setEnabled(boolean enabled) {this.enabled = enabled;}
    }
