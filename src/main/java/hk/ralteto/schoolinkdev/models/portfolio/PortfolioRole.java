/*
 * A plain holder for a role; toString returns only the name for display.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/** A participating role offered by the portfolio form (read from the server). */
public class PortfolioRole {
    public int roleID;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
