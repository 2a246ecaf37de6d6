/*
 * Declares an interface whose implementers supply a name through getName.
 */
package ai.ixnevio.core.generator.template.bean;

public interface AnnotationResolver {

    String getName();
}
