/*
 * An ActiveAndroid row for one calendar: calendarID is text, and semesterID is set by
 * CourseSemesters.handleJson from the enclosing semester.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A calendar (term period) of a semester. */
@Table(name = "SemesterCalendars")
public class SemesterCalendars extends Model {
    @Column public String calendarID;
    @Column public int semesterID;
    @Column public String name;
}
