/*
 * Rebuilds the stored courses and their schedule maps from one server reply. Both tables are
 * emptied, then each course is parsed by Gson and saved, followed by its nested maps.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** A course; its schedule maps are stored as CourseScheduleMap. */
@Table(name = "Courses")
public class Courses extends Model {
    @Column public int courseID;
    @Column public String name;

    /** Replaces all courses and schedule maps with [{courseID, name, scheduleMaps: [..]}]. */
    public static void handleJson(JsonArray array) {
        new Delete().from(Courses.class).execute();
        new Delete().from(CourseScheduleMap.class).execute();
        for (int i = 0; i < array.size(); i++) {
            JsonObject json = array.get(i).getAsJsonObject();
            Courses course = APIHttpClient.parseObject(json, Courses.class);
            course.save();
            // A course with no scheduleMaps key simply has no maps.
            JsonArray maps = json.has("scheduleMaps") ? json.getAsJsonArray("scheduleMaps") : new JsonArray();
            for (int j = 0; j < maps.size(); j++) {
                CourseScheduleMap map = APIHttpClient.parseObject(maps.get(j), CourseScheduleMap.class);
                // The parent's courseID replaces whatever the map's JSON carried, so the link
                // always follows the nesting.
                map.courseID = course.courseID;
                map.save();
            }
        }
    }
}
