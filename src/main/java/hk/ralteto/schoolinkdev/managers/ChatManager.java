/*
 * Resolves picked file URIs into local paths, and runs the chat sync and send requests against the
 * server API. getFilePathAndName dispatches on the URI's document authority or scheme to build a
 * path string, and resolveFile then decides whether a File comes back; getDataColumn reads the
 * _data column through the content resolver. The sync methods post form bodies and hand the
 * returned data arrays to the ChatGroups, ChatMessages and ChatUsers stores before telling the
 * caller. CreateMessageHandler replaces a pending local message with the server copy, or marks it
 * failed.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.File;

import okhttp3.FormBody;

public class ChatManager
{
    /**
     * A marker type that CreateMessageHandler accepts and, on success, casts further to
     * ChatMessageFragment.SendMessageCallback.
     */
    public interface CreateMessageCallback extends AppManager.CompletionCallback {}

    /**
     * Returns {absolute path, file name}. It returns null for a null URI, an unrecognised
     * authority, downloads ID or media type, or a path that resolveFile rejects. With required set, the file
     * must also be readable.
     */
    public static String[] getFilePathAndName(Context context, Uri uri, boolean required)
    {
        File file = null;
        if (uri != null)
        {
            // Document URIs (KitKat and later) carry a provider-specific document ID. Every other
            // URI falls through to the scheme branch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri))
            {
                String authority = uri.getAuthority();
                System.out.println("uri type: " + authority);
                if ("com.android.externalstorage.documents".equals(authority))
                {
                    // ExternalStorageProvider
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    // The ID has the form volume:relative path, so primary:DCIM/a.jpg gives
                    // split[0] "primary" and split[1] "DCIM/a.jpg". An ID with no colon makes
                    // split[1] throw ArrayIndexOutOfBoundsException.
                    String type = split[0];

                    if ("primary".equals(type))
                    {
                        // The primary volume resolves against getExternalStorageDirectory, so
                        // primary:DCIM/a.jpg becomes that root plus /DCIM/a.jpg.
                        file = resolveFile(Environment.getExternalStorageDirectory().getAbsolutePath().concat("/").concat(split[1]), required);
                    }
                    else
                    {
                        // Any other volume name is used as a directory under /storage, so
                        // SD1:x.pdf gives /storage/SD1/x.pdf.
                        file = resolveFile("/storage/".concat(type).concat("/").concat(split[1]), required);
                    }
                }
                else if ("com.android.providers.downloads.documents".equals(authority))
                {
                    // DownloadsProvider
                    String id = DocumentsContract.getDocumentId(uri);
                    // A numeric ID is a row of the public downloads, and a "raw:" ID holds the
                    // path itself. Any other ID leaves file null.
                    if (id.startsWith("raw:"))
                    {
                        // Drops the four-character raw: prefix, so raw:/storage/x.pdf gives
                        // /storage/x.pdf.
                        file = resolveFile(id.substring(4), required);
                    }
                    else if (TextUtils.isDigitsOnly(id))
                    {
                        // A digit string too large for a long makes parseLong throw
                        // NumberFormatException, and this method does not catch it.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                        file = resolveFile(getDataColumn(context, contentUri), required);
                    }
                }
                else if ("com.android.providers.media.documents".equals(authority))
                {
                    // MediaProvider
                    String[] split = DocumentsContract.getDocumentId(uri).split(":");
                    // Media IDs have the form type:row, so image:42 looks up row 42 of the
                    // external images table. Any type other than image, video or audio leaves file
                    // null.
                    String type = split[0];

                    Uri contentUri;
                    if ("image".equals(type))
                    {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        file = resolveFile(getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]))), required);
                    }
                    else if ("video".equals(type))
                    {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        file = resolveFile(getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]))), required);
                    }
                    else if ("audio".equals(type))
                    {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        file = resolveFile(getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]))), required);
                    }
                }
            }
            else
            {
                // A content URI is resolved through its _data column, and a file URI gives its
                // path directly. Any other scheme leaves realPath null, so resolveFile returns
                // null.
                String scheme = uri.getScheme();
                String realPath = null;
                if ("content".equals(scheme))
                {
                    realPath = getDataColumn(context, uri);
                }
                else if ("file".equals(scheme))
                {
                    realPath = uri.getPath();
                }
                file = resolveFile(realPath, required);
            }
        }
        if (file != null)
        {
            // Both entries come from the same File, so /sdcard/a.jpg gives {/sdcard/a.jpg, a.jpg}.
            return (new String[]{file.getAbsolutePath(), file.getName()});
        }
        return null;
    }

    /**
     * Returns the absolute file. It returns null for a null path, on an exception, or when
     * required is set and the file still cannot be read.
     */
    public static File resolveFile(String realPath, boolean required)
    {
        if (realPath != null)
        {
            try
            {
                // Creating a File does not touch the disk, so only the required branch checks the
                // file at all.
                File file = new File(realPath);
                if (required)
                {
                    // setReadable is attempted first and its result is ignored. canRead alone
                    // decides the outcome.
                    file.setReadable(true);
                    if (file.canRead())
                    {
                        return file.getAbsoluteFile();
                    }
                }
                else
                {
                    // Without required, the path is returned whether or not the file exists.
                    return file.getAbsoluteFile();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the _data string of the first row the resolver gives for uri. It returns null when
     * the query gives no cursor or no rows, or when it throws.
     */
    public static String getDataColumn(Context context, Uri uri)
    {
        String[] columns = { "_data" };
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                // getColumnIndexOrThrow throws when the provider has no _data column, and the
                // catch turns that into a null result.
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                return cursor.getString(columnIndex);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The finally closes the cursor on every path, including the return from inside the
            // try.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Fetches one group's chat messages, sending the stored lastUpdateTime, and merges them into
     * ChatMessages for the default user. The callback hears onSuccess even when the server's
     * success flag is false.
     */
    public static void syncGroupMessages(int userID, int groupID, final AppManager.CompletionCallback callback)
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        builder.add("groupID", Integer.toString(groupID));
        builder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());

        // The default user is read once before the request is sent, and the same instance is used
        // when the reply is stored.
        final AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/getChatMessages", builder.build(), new APIHttpClient.FutureCallback()
        {
            @Override
            public void onGetData(int statusCode, Object data)
            {
                JsonObject jsonObject = (JsonObject)data;
                if (jsonObject.get("success").getAsBoolean())
                {
                    ChatMessages.handleJSONArray(user, jsonObject.get("data").getAsJsonArray());
                }
                // onSuccess runs for a false success flag too. Only a transport exception gives
                // onFailure.
                callback.onSuccess();
            }

            @Override
            public void onException(int statusCode, Exception e)
            {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * Fetches the user's chat groups and hands the data array to ChatGroups. As with the message
     * syncs, a false success flag still ends in onSuccess.
     */
    public static void syncChatGroups(int userID, final AppManager.CompletionCallback callback)
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getChatGroups", builder.build(), new APIHttpClient.FutureCallback()
        {
            @Override
            public void onGetData(int statusCode, Object data)
            {
                JsonObject jsonObject = (JsonObject)data;
                if (jsonObject.get("success").getAsBoolean())
                {
                    ChatGroups.handleJSONArray(jsonObject.get("data").getAsJsonArray());
                }
                callback.onSuccess();
            }

            @Override
            public void onException(int statusCode, Exception e)
            {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * Uses the same endpoint as syncGroupMessages but sends no groupID field. After storing any
     * returned messages, it calls LocalChatMessages.resetAllPending before onSuccess.
     */
    public static void syncChatMessages(int userID, final AppManager.CompletionCallback callback)
    {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("userID", Integer.toString(userID));
        builder.add("lastUpdateTime", ChatMessages.getLastUpdateTime());

        final AppUser user = AppUser.getDefaultUser();

        APIHttpClient.post("/api/getChatMessages", builder.build(), new APIHttpClient.FutureCallback()
        {
            @Override
            public void onGetData(int statusCode, Object data)
            {
                JsonObject jsonObject = (JsonObject) data;

                if (jsonObject.get("success").getAsBoolean())
                {
                    ChatMessages.handleJSONArray(user, jsonObject.get("data").getAsJsonArray());
                }
                // resetAllPending runs whether or not the flag was true, but never on a transport
                // exception.
                LocalChatMessages.resetAllPending();
                callback.onSuccess();
            }

            @Override
            public void onException(int statusCode, Exception e)
            {
                e.printStackTrace();
                callback.onFailure();
            }
        });
    }

    /**
     * Stores a reply's user array through ChatUsers.handleJSONArray on a true success flag.
     * onSuccess follows either way, and only a transport exception gives onFailure.
     */
    public static final class ChatUsersHandler implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public ChatUsersHandler(AppManager.CompletionCallback completionCallback) {
            this.callback = completionCallback;
        }

        @Override
        public final void onException(int httpStatusCode, Exception exception) {
            exception.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int httpStatusCode, Object data) {
            JsonObject jsonObject = (JsonObject) data;
            if (jsonObject.get("success").getAsBoolean()) {
                ChatUsers.handleJSONArray(jsonObject.get("data").getAsJsonArray());
            }
            this.callback.onSuccess();
        }
    }

    /**
     * Completes the send of a locally saved message. On success, the local copy is replaced by the
     * server's message, which is then shown on the chat screen; on failure, the local copy is
     * marked failed.
     */
    public static final class CreateMessageHandler implements APIHttpClient.FutureCallback {
        public final ChatManager.CreateMessageCallback callback;
        public final LocalChatMessages localMessage;
        public final AppUser user;

        public CreateMessageHandler(LocalChatMessages localChatMessages, AppUser appUser, ChatManager.CreateMessageCallback createMessageCallback) {
            this.localMessage = localChatMessages;
            this.user = appUser;
            this.callback = createMessageCallback;
        }

        @Override
        public final void onException(int httpStatusCode, Exception exception) {
            // Status value 2 is set and saved before onFailure, so storage already holds it when
            // the callback runs.
            localMessage.deliveryStatus = 2;
            localMessage.save();
            exception.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int httpStatusCode, Object data) {
            JsonObject jsonObject = (JsonObject) data;
            if (jsonObject.get("success").getAsBoolean()) {
                // The local copy is deleted before createOrUpdateMessage stores the server's
                // version built from data.
                this.localMessage.delete();
                ChatMessages message = ChatMessages.createOrUpdateMessage(this.user, jsonObject.get("data").getAsJsonObject());
                // Hand the created message to the chat screen on its UI thread
                ChatMessageFragment.SendMessageCallback fragmentCallback = (ChatMessageFragment.SendMessageCallback) this.callback;
                // The cast ties this callback to ChatMessageFragment.SendMessageCallback. Any other
                // CreateMessageCallback throws ClassCastException here.
                fragmentCallback.fragment.runOnUiThread(new ChatMessageFragment.ShowMessageTask(fragmentCallback, message));
            } else {
                // A refused send is kept and marked failed, as on a transport error.
                onException(httpStatusCode, new Exception(jsonObject.toString()));
                return;
            }
            // Reached only on the success branch, after the show task is handed to runOnUiThread.
            // That task may run after onSuccess returns.
            this.callback.onSuccess();
        }
    }

    /**
     * Maps a reply's success flag straight to onSuccess or onFailure, with no data passed. A
     * transport exception also gives onFailure.
     */
    public static final class SuccessFlagHandler implements APIHttpClient.FutureCallback {
        public final AppManager.CompletionCallback callback;

        public SuccessFlagHandler(AppManager.CompletionCallback completionCallback) {
            this.callback = completionCallback;
        }

        @Override
        public final void onException(int httpStatusCode, Exception exception) {
            exception.printStackTrace();
            this.callback.onFailure();
        }

        @Override
        public final void onGetData(int httpStatusCode, Object data) {
            JsonObject jsonObject = (JsonObject) data;
            if (jsonObject.get("success").getAsBoolean()) {
                this.callback.onSuccess();
            } else {
                this.callback.onFailure();
            }
        }
    }
}
