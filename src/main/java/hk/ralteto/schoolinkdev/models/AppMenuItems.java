/*
 * Stores the app menu entries as database rows. Each server list fully replaces the stored rows,
 * which are read back in menu order.
 */
package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

/**
 * An entry of the app menu. module names the screen it opens: "landing", "checkInRecords",
 * "portfolioForm" or "labelPrinter".
 */
@Table(name = "AppMenuItems")
public class AppMenuItems extends Model {
    @Column public int menuItemID;
    @Column public String title;
    @Column public String module;
    @Column public int sortOrder;

    /** Replaces all stored items. */
    public static void handleJsonArray(JsonArray array) {
        // Every stored row is deleted first, so entries missing from the new array disappear, and
        // an empty array clears the menu.
        new Delete().from(AppMenuItems.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), AppMenuItems.class).save();
        }
    }

    public static List<AppMenuItems> findAll() {
        // Rows with the same sortOrder keep the order they were saved in, which is the order of
        // the array.
        return new Select().from(AppMenuItems.class).orderBy("sortOrder ASC, Id ASC").execute();
    }
}
