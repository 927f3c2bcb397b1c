/*
 * An ActiveAndroid row tying a schedule map entry to a course; Courses.handleJson sets courseID
 * from the enclosing course.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** A course's place in the schedule. */
@Table(name = "CourseScheduleMap")
public class CourseScheduleMap extends Model {
    @Column public int mapID;
    @Column public int courseID;
    @Column public String name;
}
