/*
 * Statement data that owns a list of test statements, which starts empty and is filled through its
 * getter.
 */
package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.generator.statements.TestStatement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@ToString
public class ObjectCreationStateData extends StateData {

    /**
     * The field is final, so Lombok generates no setter, and the list object is never replaced.
     */
    private final List<TestStatement> stms = new ArrayList<>();
}
