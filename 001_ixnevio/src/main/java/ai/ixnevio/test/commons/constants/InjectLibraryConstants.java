/*
 * Holds the simple annotation name Autowired, with no package prefix.
 */
package ai.ixnevio.test.commons.constants;

import lombok.experimental.UtilityClass;

@UtilityClass
public class InjectLibraryConstants {

    public static final String AUTOWIRED = "Autowired";
}
