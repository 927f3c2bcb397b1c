/*
 * Holds a category and whether it is ticked; the other fields are public and set directly.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/** A category the portfolio form offers as a tick box. */
public class PortfolioCategoryType {
    public int categoryID;
    public String name;
    public boolean ticked;

    public String getName() {
        return name;
    }

    public void setTicked(boolean ticked) {
        this.ticked = ticked;
    }
}
