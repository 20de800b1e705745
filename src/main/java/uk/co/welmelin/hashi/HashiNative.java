/*
 * Bridges the web layer to native Android sound, notification-channel and settings features as a
 * Capacitor plugin. Sound choice comes from the system ringtone picker or an audio document; on
 * API 29+ the document is copied into shared Notifications storage. Each picker method starts an
 * activity, and its result is resolved in the matching @ActivityCallback. The string "silent" is
 * the shared no-sound marker that pickSoundResult produces and setChannel and preview accept. The
 * only shared state is the preview ringtone, which is replaced by each preview and stopped by
 * stopPreviewInternal.
 */
package uk.co.welmelin.hashi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "HashiNative")
public class HashiNative extends Plugin {

    /**
     * Ringtone started by the latest preview; stopPreviewInternal stops it but keeps the
     * reference.
     */
    private Ringtone preview;

    /** Ends a preview after 4 s; each new preview restarts the wait. */
    private final Runnable previewTimeout = this::stopPreviewInternal;

    /**
     * "current" preselects the stored choice; "silent" and empty values are skipped because they
     * are not URIs the picker can highlight.
     */
    @PluginMethod
    public void pickSound(PluginCall call) {
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALL);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, call.getString("title", "Wybierz dźwięk"));
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        String cur = call.getString("current");
        if (cur != null && !cur.isEmpty() && !"silent".equals(cur))
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(cur));
        // The string must equal the callback method's name, or the result never reaches
        // pickSoundResult.
        startActivityForResult(call, i, "pickSoundResult");
    }

    @ActivityCallback
    private void pickSoundResult(PluginCall call, ActivityResult r) {
        // A null call cannot be resolved, so nothing is reported.
        if (call == null) return;
        JSObject jo = new JSObject();
        // Back or cancel resolves, not rejects, with cancelled=true, so the caller must check that
        // flag before reading uri.
        if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null) {
            jo.put("cancelled", true);
            call.resolve(jo);
            return;
        }
        Uri picked = r.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // The picker returns a null picked URI when the silent entry is chosen; it becomes the
        // "silent" marker that setChannel and preview understand.
        if (picked == null) {
            jo.put("uri", "silent");
            jo.put("title", "Bez dźwięku");
        } else {
            jo.put("uri", picked.toString());
            jo.put("title", titleOf(picked));
        }
        call.resolve(jo);
    }

    /**
     * Only openable audio documents are offered; the result is handled in pickFileResult.
     */
    @PluginMethod
    public void pickFile(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("audio/*");
        startActivityForResult(call, i, "pickFileResult");
    }

    @ActivityCallback
    private void pickFileResult(PluginCall call, ActivityResult r) {
        if (call == null) return;
        JSObject jo = new JSObject();
        // Cancelling, or returning no document URI, resolves with the same cancelled shape as
        // pickSound.
        if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null || r.getData().getData() == null) {
            jo.put("cancelled", true);
            call.resolve(jo);
            return;
        }
        try {
            Uri src = r.getData().getData();
            ContentResolver cr = getContext().getContentResolver();
            String name = displayName(src);
            String mime = cr.getType(src);
            if (mime == null) mime = "audio/mpeg";
            // RELATIVE_PATH and IS_PENDING need API 29. Older versions get the picked document URI
            // as is, with its read permission kept across restarts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // starsze — zwróć bezpośredni Uri
                cr.takePersistableUriPermission(src, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                jo.put("uri", src.toString());
                jo.put("title", name);
                call.resolve(jo);
                return;
            }
            // The copy goes to Notifications/Hashi, flagged as both notification and alarm sound
            // so system sound pickers can list it; IS_PENDING hides the entry until the bytes are
            // written.
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            // Only the last extension is removed: "bell.ring.mp3" gives "bell.ring", and a name
            // with no dot stays unchanged.
            cv.put(MediaStore.Audio.Media.TITLE, name.replaceAll("\\.[^.]+$", ""));
            cv.put(MediaStore.Audio.Media.MIME_TYPE, mime);
            cv.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + "/Hashi");
            cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
            cv.put(MediaStore.Audio.Media.IS_ALARM, 1);
            cv.put(MediaStore.Audio.Media.IS_PENDING, 1);
            Uri dst = cr.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
            // Thrown so the catch below rejects the call with the message.
            if (dst == null) throw new Exception("Nie można zapisać pliku");
            // Both streams are closed by try-with-resources before IS_PENDING is cleared.
            try (InputStream in = cr.openInputStream(src); OutputStream out = cr.openOutputStream(dst)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // Reached only after a complete copy; clearing IS_PENDING makes the entry visible to
            // other apps.
            ContentValues done = new ContentValues();
            done.put(MediaStore.Audio.Media.IS_PENDING, 0);
            cr.update(dst, done, null, null);
            // The returned URI is the MediaStore copy, not the picked document, so it does not
            // depend on access to the original.
            jo.put("uri", dst.toString());
            jo.put("title", name.replaceAll("\\.[^.]+$", ""));
            call.resolve(jo);
        } catch (Exception e) {
            call.reject("Nie udało się dodać pliku: " + e.getMessage());
        }
    }

    /**
     * Channel sound and vibration cannot be changed after creation, so each combination of
     * settings gets its own channel id and the stale variants are removed.
     */
    @PluginMethod
    public void setChannel(PluginCall call) {
        String base = call.getString("base");
        String name = call.getString("name", base);
        String sound = call.getString("sound", "default");
        boolean vibrate = call.getBoolean("vibrate", true);
        boolean alarm = call.getBoolean("alarm", false);
        // The default for name is read before this check; with no base the call is rejected before
        // any channel work.
        if (base == null) {
            call.reject("brak base");
            return;
        }
        // Below API 26 there are no channels, so base is returned unchanged as the id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            JSObject jo = new JSObject();
            jo.put("id", base);
            call.resolve(jo);
            return;
        }
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id is base, "_" and the hex hash of the concatenated settings; sound "default", vibrate
        // true, alarm false hashes the string "defaulttruefalse". Changing any setting yields a
        // new id.
        String id = base + "_" + Integer.toHexString((sound + vibrate + alarm).hashCode());
        // usuń stare kanały tego samego typu z innymi ustawieniami
        for (NotificationChannel c : nm.getNotificationChannels()) {
            // Any id starting with base plus "_" matches, so base "a" also removes channels of a
            // base like "a_x".
            if (c.getId().startsWith(base + "_") && !c.getId().equals(id)) nm.deleteNotificationChannel(c.getId());
        }
        NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(call.getString("description", ""));
        ch.enableVibration(vibrate);
        // No initial delay, then three 500 ms pulses separated by 200 ms pauses.
        if (vibrate) ch.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Alarm channels use alarm usage, so their sound is played as an alarm rather than a
        // notification.
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(alarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // "silent" gives no sound, "default" or empty gives the system default alarm or
        // notification sound, and anything else is parsed as a URI.
        if ("silent".equals(sound)) {
            ch.setSound(null, null);
        } else if ("default".equals(sound) || sound.isEmpty()) {
            ch.setSound(RingtoneManager.getDefaultUri(alarm ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION), aa);
        } else {
            ch.setSound(Uri.parse(sound), aa);
        }
        nm.createNotificationChannel(ch);
        JSObject jo = new JSObject();
        jo.put("id", id);
        call.resolve(jo);
    }

    /**
     * Stops any running preview first, so only one plays at a time.
     */
    @PluginMethod
    public void preview(PluginCall call) {
        stopPreviewInternal();
        String sound = call.getString("sound", "default");
        // "silent" resolves without playing anything.
        if ("silent".equals(sound)) {
            call.resolve();
            return;
        }
        Uri uri = "default".equals(sound) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sound);
        // Any failure to load or play is swallowed, so the call always resolves.
        try {
            preview = RingtoneManager.getRingtone(getContext(), uri);
            // getRingtone can return null for a URI it cannot open; then nothing plays but the
            // timeout is still scheduled.
            if (preview != null) preview.play();
            View decor = getBridge().getActivity().getWindow().getDecorView();
            // Removing first keeps one pending timeout, measured from the latest preview.
            decor.removeCallbacks(previewTimeout);
            decor.postDelayed(previewTimeout, 4000);
        } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        stopPreviewInternal();
        call.resolve();
    }

    /**
     * Stops only when playing; errors from a released or invalid ringtone are ignored.
     */
    private void stopPreviewInternal() {
        try { if (preview != null && preview.isPlaying()) preview.stop(); } catch (Exception ignored) {}
    }

    /**
     * Reports exactAlarms, batteryFree and notifications as booleans, plus the SDK level and
     * manufacturer.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject jo = new JSObject();
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Below API 31 exact alarms need no permission, so they count as allowed without asking
        // AlarmManager.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        boolean batt = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getContext().getPackageName());
        boolean notif = ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        jo.put("exactAlarms", exact);
        jo.put("batteryFree", batt);
        jo.put("notifications", notif);
        jo.put("sdk", Build.VERSION.SDK_INT);
        jo.put("maker", Build.MANUFACTURER);
        call.resolve(jo);
    }

    /**
     * Does nothing below API 31; resolves at once without waiting for the user's choice.
     */
    @PluginMethod
    public void openExactAlarms(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    /**
     * Tries the per-app exemption request first; if that intent cannot start, opens the general
     * battery optimisation list.
     */
    @PluginMethod
    public void openBattery(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    @PluginMethod
    public void openChannel(PluginCall call) {
        Intent i;
        // The channel page is used only on API 26+ with an id; otherwise the app's notification
        // page opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && call.getString("id") != null) {
            i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_CHANNEL_ID, call.getString("id"));
        } else {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /**
     * Falls back to a fixed title when the ringtone cannot be loaded or throws.
     */
    private String titleOf(Uri uri) {
        try {
            Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
            if (r != null) return r.getTitle(getContext());
        } catch (Exception ignored) {}
        return "Dźwięk";
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME from the first row; a missing row, a missing column or an
     * exception keeps the default name.
     */
    private String displayName(Uri uri) {
        String n = "Hashi dźwięk.mp3";
        try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (i >= 0) n = c.getString(i);
            }
        } catch (Exception ignored) {}
        return n;
    }
}
