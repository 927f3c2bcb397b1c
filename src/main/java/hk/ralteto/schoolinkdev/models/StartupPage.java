/*
 * Stores the login screen's buttons as database rows, with each server list replacing them all.
 * Pages form a tree through parentPageID. The top level and each page's children are read back in
 * sortOrder.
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

/** A button on the login screen; top pages have parentPageID 0, the others are their sub pages. */
@Table(name = "StartupPage")
public class StartupPage extends Model {
    @Column public int pageID;
    @Column public int parentPageID;
    @Column public String pageTitle;
    @Column public String pageLink;
    @Column public String textColor;
    @Column public String buttonColor;
    @Column public boolean openInApp;
    @Column public int sortOrder;

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageLink() {
        return pageLink;
    }

    /** Replaces all stored pages. */
    public static void handleMultiplePages(JsonArray array) {
        // All rows are deleted first, including sub pages whose parents are absent from the array.
        new Delete().from(StartupPage.class).execute();
        for (int i = 0; i < array.size(); i++) {
            APIHttpClient.parseObject(array.get(i), StartupPage.class).save();
        }
    }

    public static List<StartupPage> findAllPages() {
        // The top level is simply the children of page 0.
        return findSubPages(0);
    }

    public static List<StartupPage> findSubPages(int parentPageID) {
        // Equal sortOrder values keep the order of the array they were saved from.
        return new Select().from(StartupPage.class).where("parentPageID = ?", parentPageID).orderBy("sortOrder ASC, Id ASC").execute();
    }

    public static StartupPage findPage(int pageID) {
        // Returns null when no stored page has this pageID.
        return new Select().from(StartupPage.class).where("pageID = ?", pageID).executeSingle();
    }
}
