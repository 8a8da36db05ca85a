/*
 * Shared static helpers for the app's screens. It covers a rating-prompt check against a due date
 * stored in the "perfil" preferences, and two download starters that first check storage write
 * permission. It also converts editor text to HTML, formats file sizes, checks profiles and
 * packages, builds error messages from a stack trace, and shows toasts and snackbars. The methods
 * keep no state of their own and work only on their arguments, preferences or system services.
 */
package app.gapp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import app.cyravia.tasks.DownloadTask;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Document;
import gal.tic.gapp.elementos.GlpiUser;

import java.util.Locale;

public class AppUtils {

    /**
     * Sets "rating_ask" once the stored "rating_due_day" is earlier than now, and only while
     * AppState.getSyncEnabled() is true. Any exception, including an unparsable date, is swallowed
     * so the caller is never interrupted.
     */
    public static void promptRatingIfDue(Context context) {
        try {
            SharedPreferences shared = context.getSharedPreferences(
                    "perfil",
                    Context.MODE_PRIVATE);
            if (AppState.getSyncEnabled()) {
                // Compare the stored rating due day with today
                String ratingDay = shared.getString("rating_due_day", org.threeten.bp.LocalDateTime.MAX.toString());
                if (org.threeten.bp.LocalDateTime.parse(ratingDay).isBefore(org.threeten.bp.LocalDateTime.now())) {
                    // Request rating
                    shared.edit().putBoolean("rating_ask", true).apply();
                }
            }
        } catch (Exception ex) {
            // No op
        }
    }

    @Deprecated
    public static void downloadDocument(Context context, Document document, GlpiUser user) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            DownloadManager.Request request = null;
            // The download URL comes from the document title, and the Session-Token header comes
            // from the user's session token.
            String downloadUrl = document.getTitle();
            // create request for android download manager
            request = new DownloadManager.Request(Uri.parse(downloadUrl));

            //set title
            request.setTitle(document.getFileName());
            request.addRequestHeader("Content-Type", "application/json");
            request.addRequestHeader("Session-Token", user.getSessionToken());
            request.addRequestHeader("Accept", "application/octet-stream");
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            //set the local destination for download file to the public Downloads directory
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, document.getFileName());
            request.setMimeType("*/*");
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
        } else {
            // Request permission
            androidx.core.app.ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    public static void startDownload(Context context, String fileName, String url, GlpiUser user, ConfigGapp configGapp) {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            DownloadTask downloadTask
                    = new DownloadTask(context, fileName, url, user, configGapp);
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing
            // behind them on the default serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Request permission
            androidx.core.app.ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Returns an empty string for empty input; otherwise returns the editor's spans as HTML with
     * every paragraph marked left-to-right.
     */
    public static String getEditorHtml(TextInputEditText editText) {
        editText.clearComposingText();
        String html = "";
        if (!TextUtils.isEmpty(editText.getText())) {
            // With TO_HTML_PARAGRAPH_LINES_CONSECUTIVE each line becomes its own paragraph, and
            // the newlines between tags are then stripped to give one line.
            html = androidx.core.text.HtmlCompat.toHtml(editText.getText(), androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).replaceAll("\\n", "");
            html = html.replaceAll("<p>", "<p dir=\"ltr\">");
            //Remove some chars added at the end
            html = html.substring(0, html.length() - 4);
        }
        return html;
    }

    /**
     * Example: 1536 with si false uses unit 1024, exp = (int)(ln 1536 / ln 1024) = 1, prefix "Ki",
     * and 1536 / 1024 = 1.5 gives "1.5 KiB". The decimal mark follows the default locale, and
     * sizes below the unit stay whole bytes, such as "999 B".
     */
    public static String formatFileSize(long size, boolean si) throws NumberFormatException {
        int unit = si ? 1000 : 1024;
        if (size < unit) return size + " B";
        double dval = size;
        int exp = (int) (Math.log(dval) / Math.log(unit));
        // exp is at least 1 here because size >= unit, so index exp - 1 runs from k or K upward.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    public static boolean isHelpdesk(GlpiUser user) {
        return user.getProfileName().equalsIgnoreCase("helpdesk");
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     *
     * Build a nice error message
     *
     * @param e: Exception object
     * @param codeLine: String to be appended to start
     * @param fromClass: class name of the exception. Used to locate where
     *                 exception occurred
     * @return the message
     */
    public static String buildErrorMessage(Exception e,
                                            String codeLine, String fromClass) {
        StringBuilder sb = new StringBuilder();
        sb.append("Error ").append(codeLine);
        for (int i=0; i<e.getStackTrace().length; i++) {
            if (e.getStackTrace()[i].getClassName().contains(fromClass)) {
                sb.append("-")
                        .append(e.getStackTrace()[i].getLineNumber());
                // Frame i - 1 is the call made from the matched frame. When the match is frame 0,
                // index -1 throws and is ignored, leaving one line number.
                try {
                    sb.append("-")
                            .append(e.getStackTrace()[i - 1].getLineNumber());
                } catch (Exception ex) {
                    // No op
                }
                sb.append(" -> ").append(e.getMessage());
                return sb.toString();
            }
        }
        // No match found
        sb.append(" -> ").append(e.getMessage());
        return sb.toString();
    }

    public static void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public static void showSnackbar(View view, Object o) {
        // Only String and Spanned messages are shown; any other object, null included, shows
        // nothing.
        if (o instanceof String) {
            Snackbar.make(view, (String) o, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else if (o instanceof Spanned) {
            Snackbar.make(view, (Spanned) o, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }
}
