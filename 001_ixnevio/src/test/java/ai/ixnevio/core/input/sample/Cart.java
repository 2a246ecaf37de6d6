package ai.ixnevio.core.input.sample;

import java.util.List;

/**
 * The small class under test of the codeless YAML in the tests: one method with a branch, a
 * collection parameter and an object parameter, and one field.
 */
public class Cart {

    private Item lastItem;

    public int total(List<Integer> prices, Item item) {
        if (prices.isEmpty()) {
            return 0;
        }
        lastItem = item;
        return prices.stream().mapToInt(Integer::intValue).sum();
    }
}
