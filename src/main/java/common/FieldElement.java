package common;

import app.field.Gf929Field;

/**
 * A polynomial over a Gf929Field, by its coefficients.
 */
public final class FieldElement {

    public final Gf929Field field;
    public final int[] coefficients;

    public FieldElement(Gf929Field field, int[] coefficients) {
        this.field = field;
        this.coefficients = coefficients;
    }
}
