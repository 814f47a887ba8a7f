/*
 * Checks Gf929Field against plain integer arithmetic modulo 929, including that every nonzero
 * element has an inverse and that zero has none.
 */
package app.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Gf929FieldTest {
    private final Gf929Field field = Gf929Field.INSTANCE;

    @Test
    public void arithmeticModulo929() {
        // 900 + 100 = 1000, and 1000 − 929 = 71.
        assertEquals(71, field.add(900, 100));
        assertEquals(0, field.multiply(0, 5));
        for (int a = 1; a < 929; a++) {
            assertEquals(a * 2 % 929, field.multiply(a, 2));
            assertEquals(1, field.multiply(a, field.inverse(a)));
        }
        assertThrows(ArithmeticException.class, () -> field.inverse(0));
    }
}
