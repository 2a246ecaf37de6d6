package ai.ixnevio.core.generator.template.bean;

import com.github.javaparser.ast.AccessSpecifier;
import com.github.javaparser.ast.Modifier;

public interface AccessModifierResolver {

    /**
     * Resolves to the modifier for the methods
     * For example: private
     *
     * @return {@link Modifier.Keyword}
     */
    default Modifier.Keyword getMethodAccessModifier() {

        // No modifier keyword by default; implementations that want one on generated methods must
        // override this, and callers get null otherwise.
        return null;
    }

    /**
     * Resolves to the modifier for the class
     * For example: public
     *
     * @return {@link AccessSpecifier}
     */
    AccessSpecifier getClassAccessModifier();

    String getName();
}
