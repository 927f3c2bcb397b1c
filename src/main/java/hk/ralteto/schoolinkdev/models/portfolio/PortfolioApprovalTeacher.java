/*
 * A plain holder for a teacher; toString returns only the name, so anything that renders it as
 * text shows just that name.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/** A teacher who may approve a portfolio upload (read from the server). */
public class PortfolioApprovalTeacher {
    public int teacherID;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
