/*
 * Immutable StateData subtype holding seven values a renderer reads for one statement: a count
 * kept as text, a static flag, object, method, parameters, class name and path identifier, all set
 * once in the constructor. Lombok adds getters and toString, and its equals and hashCode also take
 * in the StateData fields.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@ToString
public class VerifiedDependencyStateData extends StateData {
    private final String timesStr;
    private final boolean isStatic;
    private final String object;
    private final String method;
    private final String parameters;
    private final String className;
    private final String pathIdentifier;

    public VerifiedDependencyStateData(final String timesStr, final boolean isStatic,
            final String object, final String method, final String parameters, final String className,
            final String pathIdentifier) {
        this.timesStr = timesStr;
        this.isStatic = isStatic;
        this.object = object;
        this.method = method;
        this.parameters = parameters;
        this.className = className;
        this.pathIdentifier = pathIdentifier;
    }

}
