/*
 * Sample class whose one method returns the sum of two doubles.
 */
package ai.ixnevio.test.commons.samples;

public class TestCommonsExample {

    public double add(double a, double b) {
        return a + b;
    }
}
