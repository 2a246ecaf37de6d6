/*
 * Shifts link ranges when a code fragment is embedded at some offset within a larger string.
 */
package ai.ixnevio.core.input.codeless.converter;

import ai.ixnevio.core.input.codeless.form.CodelessClassLink;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LinksUtil {

    /**
     * Each link is copied via copy() and shifted by offset, so a link 0 to 3 with offset 10
     * becomes 10 to 13. The result is collected with Collectors.toSet, so its iteration order is
     * not the input order.
     */
    public static Set<CodelessClassLink> adjustLinks(Set<CodelessClassLink> links, int offset) {
        return new LinkedHashSet<>(links).stream()
                .map(link -> {
                    CodelessClassLink newLink = link.copy();
                    newLink.setStart(link.getStart() + offset);
                    newLink.setEnd(link.getEnd() + offset);
                    return newLink;
                })
                .collect(Collectors.toSet());
    }

}
