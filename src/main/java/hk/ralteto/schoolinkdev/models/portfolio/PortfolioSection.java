/*
 * A plain holder: an ID, a name and an int flag.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

/** A portfolio section; isStudentUpload is 1 for the one students upload to. */
public class PortfolioSection {
    public int sectionID;
    public int isStudentUpload;
    public String name;
}
