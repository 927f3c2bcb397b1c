/*
 * Rebuilds the stored semesters and their calendars from one server reply. handleJson clears both
 * tables, then saves each semester parsed by Gson, followed by that semester's nested calendars,
 * each tied back to it through semesterID.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** A semester; its calendars are stored as SemesterCalendars. */
@Table(name = "CourseSemesters")
public class CourseSemesters extends Model {
    @Column public int semesterID;
    @Column public String name;

    /** Replaces all semesters and calendars with data {semesters: [{semesterID, name, calendars: [..]}]}. */
    public static void handleJson(JsonObject data) {
        // Both tables are cleared first, so semesters or calendars that are missing from the reply
        // do not remain.
        new Delete().from(CourseSemesters.class).execute();
        new Delete().from(SemesterCalendars.class).execute();
        JsonArray semesters = data.getAsJsonArray("semesters");
        for (int i = 0; i < semesters.size(); i++) {
            JsonObject json = semesters.get(i).getAsJsonObject();
            CourseSemesters semester = APIHttpClient.parseObject(json, CourseSemesters.class);
            semester.save();
            // A semester without a calendars key simply gets no calendars and does not fail.
            JsonArray calendars = json.has("calendars") ? json.getAsJsonArray("calendars") : new JsonArray();
            for (int j = 0; j < calendars.size(); j++) {
                SemesterCalendars calendar = APIHttpClient.parseObject(calendars.get(j), SemesterCalendars.class);
                // This overwrites any semesterID in the calendar's own JSON, so a calendar always
                // points at the semester it was nested in.
                calendar.semesterID = semester.semesterID;
                calendar.save();
            }
        }
    }
}
