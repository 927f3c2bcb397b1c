/*
 * Stores the pages offered to the user as database rows. Each server list replaces them all.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** A page (app module) offered to the user. */
@Table(name = "Pages")
public class Pages extends Model {
    @Column public int pageID;
    @Column public String title;
    @Column public String content;
    @Column public String link;

    /** Replaces all stored pages. */
    public static void handleMultiplePages(JsonArray array) {
        // All rows are deleted before saving, so pages missing from the array are removed.
        new Delete().from(Pages.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), Pages.class).save();
        }
    }
}
