/*
 * Holds a fixed, shared array of three car name strings.
 */
package unnamed;

public class CarNames {
    public static final String[] carNames = new String[]{"MONSTER", "THUNDER", "SPEEDER"};

}
