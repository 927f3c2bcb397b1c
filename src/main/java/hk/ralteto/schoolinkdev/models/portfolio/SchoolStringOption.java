/*
 * Pairs a display text with an int value; toString shows only the text, which keeps value out of
 * the display.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/** A picker option whose value is sent instead of its text (inside or outside school). */
public class SchoolStringOption {
    public String text;
    public int value;

    public SchoolStringOption(String text, int value) {
        this.text = text;
        this.value = value;
    }

    @Override
    public String toString() {
        return text;
    }
}
