/*
 * Stores the booking links as database rows. Each server list replaces them all.
 */
package hk.ralteto.schoolinkdev.models.booking;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** A booking page (web link). */
@Table(name = "BookingPages")
public class BookingPages extends Model {
    @Column public int pageID;
    @Column public String title;
    @Column public String link;

    /** Replaces all stored pages. */
    public static void handleMultiplePages(JsonArray array) {
        // All rows are deleted first, so an empty array clears the booking pages.
        new Delete().from(BookingPages.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), BookingPages.class).save();
        }
    }
}
