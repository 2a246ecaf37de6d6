package ai.ixnevio.core.input.sample;

/**
 * A small class the codeless YAML of the tests builds as a stub with one field.
 */
public class Item {

    private String name;

    public String getName() {
        return name;
    }
}
