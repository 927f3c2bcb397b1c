/*
 * Pairs a text with an int value and has no constructor, so its fields are set directly; toString
 * shows only the text.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/** A school-year picker option; value is the year sent to the server. */
public class YearStringOption {
    public String text;
    public int value;

    @Override
    public String toString() {
        return text;
    }
}
