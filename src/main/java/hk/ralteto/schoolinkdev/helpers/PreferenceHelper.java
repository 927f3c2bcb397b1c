/*
 * Opens the app's one private preference file, which the other helpers and the models read and
 * write.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("SchooLinkPreferences", Context.MODE_PRIVATE);
    }
}
