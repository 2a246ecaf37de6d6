/*
 * Callback that ImportsHandler invokes once per newly registered non-primitive type.
 */
package ai.ixnevio.core.input.translator.internal.imports;

@FunctionalInterface
public interface ImportListener {

    void newImportAdded(Import anImport);
}
