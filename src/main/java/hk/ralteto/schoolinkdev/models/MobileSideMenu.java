/*
 * Stores the side menu links as database rows. Each server list replaces them all.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/** A link of the side menu. */
@Table(name = "MobileSideMenu")
public class MobileSideMenu extends Model {
    @Column public int menuID;
    @Column public String title;
    @Column public String link;

    /** Replaces all stored entries. */
    public static void handleJsonArray(JsonArray array) {
        // All rows are deleted first, so an empty array leaves the menu empty.
        new Delete().from(MobileSideMenu.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), MobileSideMenu.class).save();
        }
    }
}
