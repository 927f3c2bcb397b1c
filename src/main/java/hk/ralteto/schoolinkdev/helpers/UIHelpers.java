/*
 * Shows alert dialogs, password prompts and toasts, and works out colours and sizes for the views.
 * Each dialog method returns at once when the activity is null; otherwise it builds and shows its
 * dialog inside runOnUiThread. The top bar colours come from the default customer's stored
 * settings, and setButtonStyle applies both of them to a button. The message password dialog also
 * writes the encoded password into the shared preferences before handing it on.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * Dialogs, toasts and colours. The dialog and toast calls may come from any thread; they show on
 * the activity's UI thread, and do nothing without an activity.
 */
public class UIHelpers {
    /**
     * confirm receives the password field itself, not its text, so the caller reads or clears the
     * field after OK.
     */
    public interface ConfirmPasswordInterface extends Runnable {
        void confirm(EditText input);
    }

    /**
     * onVerified receives the encoded password wrapped as a JsonPrimitive; onCancel receives the
     * dialog the Cancel button closed.
     */
    public interface MessageListTabInputPasswordInterface extends Runnable {
        void onCancel(Dialog dialog);

        void onVerified(JsonElement result);
    }

    /**
     * Because the dialog can't be cancelled, OK is the only way to close it, and a non-null
     * callback runs exactly when OK is pressed.
     */
    public static void showMessageDialog(final Activity activity, final int title, final int message, final Runnable callback) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            if (callback != null) {
                                callback.run();
                            }
                        }).show();
            }
        });
    }

    /**
     * Passes a null cancel, so Cancel only closes the dialog.
     */
    public static void showConfirmDialog(Activity activity, int title, int message, Runnable confirm) {
        showConfirmDialog(activity, title, message, confirm, null);
    }

    /**
     * confirm is run without a null check, so it must not be null; cancel may be null.
     */
    public static void showConfirmDialog(final Activity activity, final int title, final int message, final Runnable confirm, final Runnable cancel) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> confirm.run())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            if (cancel != null) {
                                cancel.run();
                            }
                        }).show();
            }
        });
    }

    /** Asks for the password; OK hands the field to confirm(EditText). */
    public static void showPasswordConfirmDialog(final Activity activity, final int title, final int message, final ConfirmPasswordInterface callback) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is created inside the UI thread runnable, together with the dialog
                // that holds it.
                final EditText input = passwordField(activity);
                // The Cancel listener is null, so Cancel closes the prompt and the callback never
                // hears of it.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(input).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.confirm(input))
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    /**
     * Asks for the message password. OK keeps it, encoded, as "messagePassword" and hands it to
     * onVerified; Cancel hands the dialog to onCancel.
     */
    public static void showMessageListTabPasswordInputDialog(final Activity activity, final MessageListTabInputPasswordInterface callback) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText input = passwordField(activity);
                new AlertDialog.Builder(activity).setTitle(R.string.message_password_title).setView(input).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // The typed text is encoded once, and that same value is both stored
                            // and passed on.
                            String encoded = APIHelper.encodePassword(input.getText().toString());
                            // apply() writes in the background, so onVerified runs without waiting
                            // for the write to finish.
                            PreferenceHelper.getSharedPreferences(activity).edit().putString("messagePassword", encoded).apply();
                            callback.onVerified(new JsonPrimitive(encoded));
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onCancel((Dialog) dialog)).show();
            }
        });
    }

    /**
     * Every field made here gets the same id, R.id.passwordInput, and the text-password input
     * type, so the typed characters are masked.
     */
    private static EditText passwordField(Context context) {
        EditText input = new EditText(context);
        input.setId(R.id.passwordInput);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return input;
    }

    /**
     * An activity posts the toast to its UI thread. Any other non-null context shows it at once on
     * the calling thread, which then needs a Looper. A null context shows nothing.
     */
    public static void showToast(final Context context, final String text) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        } else if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both colours come from the default customer, falling back to the app's colour resources.
     */
    public static void setButtonStyle(Button button, Context context) {
        button.setBackgroundColor(getTopBarColor(context));
        button.setTextColor(getTopBarTextColor(context));
    }

    /** "#RRGGBB", "RRGGBB" or "#AARRGGBB"; anything else gives white. */
    public static int getColorFromString(String color) {
        // Null, empty or all-blank strings give white before any parsing is tried.
        if (color == null || color.trim().isEmpty()) {
            return Color.WHITE;
        }
        String value = color.trim();
        try {
            // The value is trimmed and a missing "#" is added, so " 1A2B3C " parses as "#1A2B3C".
            // A malformed value such as "#12345" makes parseColor throw IllegalArgumentException,
            // which gives white.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }

    public static int getTopBarColor(Context context) {
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
        // A non-null stored colour always wins, even an empty or unparsable one, and then it
        // yields white rather than the resource colour. The resource is used only when there is no
        // customer or the field is null.
        return customer != null && customer.topBarColor != null ? getColorFromString(customer.topBarColor) : context.getResources().getColor(R.color.top_bar, null);
    }

    public static int getTopBarTextColor(Context context) {
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(context);
        return customer != null && customer.topBarTextColor != null ? getColorFromString(customer.topBarTextColor) : context.getResources().getColor(R.color.top_bar_text, null);
    }

    public static int dpToPixels(Context context, int dp) {
        // The value is rounded to the nearest pixel: 15dp at density 1.5 gives 22.5, which rounds
        // to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Shows every view under root whose tag is tag. */
    public static void showViewsByTag(View root, String tag) {
        // The tree is walked depth first and only views whose tag matches are made visible;
        // nothing is ever hidden. tag must not be null, because equals is called on it.
        if (root == null) {
            return;
        }
        if (tag.equals(root.getTag())) {
            root.setVisibility(View.VISIBLE);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                showViewsByTag(group.getChildAt(i), tag);
            }
        }
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for whichever window owns the token, with no flags.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }
}
