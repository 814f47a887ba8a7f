/*
 * Integer arithmetic modulo 929 through log and antilog tables built per instance from the
 * generator 3; multiply and inverse work on logarithms, add works on residues.
 */
package app.field;

import common.FieldElement;

public final class Gf929Field {

    public static final Gf929Field INSTANCE = new Gf929Field();

    public final int[] powers = new int[929];
    public final int[] logs = new int[929];

    public final FieldElement zero;

    public final FieldElement one;

    public Gf929Field() {
        // powers of the generator 3 modulo 929 and their discrete logarithms
        int power = 1;
        for (int i = 0; i < 929; i++) {
            powers[i] = power;
            power = power * 3 % 929;
        }
        for (int i = 0; i < 928; i++) {
            logs[powers[i]] = i;
        }

        // constant polynomials 0 and 1
        zero = new FieldElement(this, new int[]{0});
        one = new FieldElement(this, new int[]{1});
    }

    public final int add(int a, int b) {
        return (a + b) % 929;
    }

    public final int inverse(int value) {
        if (value == 0) {
            throw new ArithmeticException();
        }
        // inverse(1) reads powers[928], so the table holds 929 entries; 3^928 mod 929 is 1 because
        // 929 is prime.
        return powers[928 - logs[value]];
    }

    public final int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        int logSum = logs[a] + logs[b];
        // Example: multiply(3, 9) gives logs 1 + 2 = 3 and returns powers[3] = 27; log sums reach
        // 1854 at most, and % 928 wraps them into the table.
        return powers[logSum % 928];
    }
}
