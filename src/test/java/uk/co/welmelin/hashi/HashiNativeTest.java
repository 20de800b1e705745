/*
 * Drives each HashiNative method through the bridge and checks both the answer and what the plugin
 * did to the device: the intents it started, the MediaStore rows and bytes it wrote, the
 * notification channels it kept or removed, and the ringtone it previews. Pickers are answered
 * through the activity's receiveResult, because their answer only arrives with the result.
 * Settings screens are read from the application's started-activity queue. PickedProvider serves
 * the documents that the file picker returns.
 */
package uk.co.welmelin.hashi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore.Audio.Media;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class HashiNativeTest extends BridgeTest {

    /** The picked document's provider: answers its display name and type. */
    public static class PickedProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Sends without reading an answer, because none exists until the started activity returns. It
     * returns the intent that the plugin started for a result.
     */
    private Intent startedForResult(String method, JSObject options) throws Exception {
        send(method, options);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Answers the started activity with a result and returns the call's answer. */
    private JSObject result(Intent started, int code, Intent data) throws Exception {
        shadowOf(activity).receiveResult(started, code, data);
        return answer();
    }

    /**
     * Expects the call to succeed at once. It also expects the next activity in the application's
     * queue to carry FLAG_ACTIVITY_NEW_TASK and no other flag.
     */
    private Intent startedBy(String method, JSObject options) throws Exception {
        assertTrue(call(method, options).getBoolean("success"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        return i;
    }

    /**
     * Returns the id that the plugin reports for the channel it created.
     */
    private String channel(JSObject options) throws Exception {
        return call("setChannel", options).getJSObject("data").getString("id");
    }

    @Test
    public void pickSound() throws Exception {
        // An existing sound URI is handed to the picker as its existing selection.
        Intent picker = startedForResult("pickSound", new JSObject().put("current", "content://media/5"));
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals("Wybierz dźwięk", picker.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
        assertTrue(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false));
        assertTrue(picker.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false));
        assertEquals(Uri.parse("content://media/5"), picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        JSObject picked = result(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/7"))).getJSObject("data");
        assertEquals("content://media/7", picked.getString("uri"));
        // Robolectric's media provider can't tell a ringtone's title.
        assertEquals("Dźwięk", picked.getString("title"));

        // The value silent is not a URI, so the picker gets no existing URI. A result without a
        // picked URI is then answered as silent, with its own title.
        picker = startedForResult("pickSound", new JSObject().put("current", "silent").put("title", "T"));
        assertEquals("T", picker.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
        assertFalse(picker.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        JSObject silent = result(picker, Activity.RESULT_OK, new Intent()).getJSObject("data");
        assertEquals("silent", silent.getString("uri"));
        assertEquals("Bez dźwięku", silent.getString("title"));

        picker = startedForResult("pickSound", new JSObject());
        // A cancelled picker is answered as data with cancelled set, not as an error.
        assertTrue(result(picker, Activity.RESULT_CANCELED, null).getJSObject("data").getBoolean("cancelled"));
    }

    @Test
    public void pickFileCopiesTheDocumentIntoMediaStore() throws Exception {
        Robolectric.setupContentProvider(PickedProvider.class, "picked");
        ShadowContentResolver cr = shadowOf(activity.getContentResolver());
        Uri src = Uri.parse("content://picked/a.b.ogg");
        cr.registerInputStream(src, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The test expects the copy to be inserted at the external_primary audio URI with id 1.
        // The output stream is registered there beforehand so the copied bytes land in out.
        Uri dst = Uri.parse(Media.getContentUri("external_primary") + "/1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cr.registerOutputStream(dst, out);
        Intent opened = startedForResult("pickFile", new JSObject());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.getAction());
        assertEquals("audio/*", opened.getType());
        JSObject added = result(opened, Activity.RESULT_OK, new Intent().setData(src)).getJSObject("data");
        assertEquals(dst.toString(), added.getString("uri"));
        // The title is the display name without its last extension, so a.b.ogg gives a.b.
        assertEquals("a.b", added.getString("title"));
        assertArrayEquals(new byte[]{1, 2, 3}, out.toByteArray());
        ContentValues row = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("a.b.ogg", row.getAsString(Media.DISPLAY_NAME));
        assertEquals("a.b", row.getAsString(Media.TITLE));
        assertEquals("Notifications/Hashi", row.getAsString(Media.RELATIVE_PATH));
        // The row is inserted as pending (IS_PENDING 1) and only then written to. A later update
        // on the same URI clears IS_PENDING to 0.
        assertEquals(1, (int) row.getAsInteger(Media.IS_PENDING));
        assertEquals(dst, cr.getUpdateStatements().get(0).getUri());
        assertEquals(0, (int) cr.getUpdateStatements().get(0).getContentValues().getAsInteger(Media.IS_PENDING));

        opened = startedForResult("pickFile", new JSObject());
        assertTrue(result(opened, Activity.RESULT_CANCELED, null).getJSObject("data").getBoolean("cancelled"));
        // No bytes can be read from this document.
        opened = startedForResult("pickFile", new JSObject());
        // No input stream is registered for gone.mp3, so the copy fails. The answer is an error
        // whose message begins with a fixed prefix followed by the cause.
        JSObject failed = result(opened, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/gone.mp3")));
        assertTrue(failed.getJSObject("error").getString("message").startsWith("Nie udało się dodać pliku: "));
        // Below API 29 the document itself is kept, so its read permission must outlive a restart.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        opened = startedForResult("pickFile", new JSObject());
        // At API 28 the answer is the picked document's own URI, not a MediaStore copy.
        assertEquals(src.toString(), result(opened, Activity.RESULT_OK, new Intent().setData(src)).getJSObject("data").getString("uri"));
        assertEquals(src, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void setChannelReplacesEarlierVariantsOfItsBase() throws Exception {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The id is the base, an underscore and the hex hash of sound, vibrate and alarm joined as
        // text. The defaults give default, true and false, so base x becomes x_ followed by the
        // hex of "defaulttruefalse".hashCode().
        String first = channel(new JSObject().put("base", "x"));
        assertEquals("x_" + Integer.toHexString("defaulttruefalse".hashCode()), first);
        NotificationChannel ch = nm.getNotificationChannel(first);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), ch.getSound());
        // The pattern is in milliseconds: no delay, then three 500 ms pulses separated by 200 ms
        // pauses.
        assertArrayEquals(new long[]{0, 500, 200, 500, 200, 500}, ch.getVibrationPattern());
        String other = channel(new JSObject().put("base", "y").put("sound", "silent"));
        // The sound silent creates a channel with no sound.
        assertNull(nm.getNotificationChannel(other).getSound());

        ch = nm.getNotificationChannel(channel(new JSObject().put("base", "x").put("sound", "content://media/4")
                .put("vibrate", false).put("alarm", true)));
        // Different settings for base x give a new id, and the earlier x channel is deleted. The
        // channel for base y stays, named after its base.
        assertNull(nm.getNotificationChannel(first));
        assertEquals("y", nm.getNotificationChannel(other).getName());
        assertEquals(Uri.parse("content://media/4"), ch.getSound());
        assertEquals(AudioAttributes.USAGE_ALARM, ch.getAudioAttributes().getUsage());
        assertFalse(ch.shouldVibrate());
        ch = nm.getNotificationChannel(channel(new JSObject().put("base", "z").put("alarm", true)));
        // With alarm set and no sound given, the default alarm sound is used instead of the
        // default notification sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), ch.getSound());

        // A call without base fails with this error message and creates no channel.
        assertEquals("brak base", call("setChannel", new JSObject()).getJSObject("error").getString("message"));
    }

    private Ringtone preview() throws Exception {
        // Reads the plugin's private preview field by reflection. It is null when no ringtone has
        // been prepared.
        Field f = HashiNative.class.getDeclaredField("preview");
        f.setAccessible(true);
        return (Ringtone) f.get(activity.getBridge().getPlugin("HashiNative").getInstance());
    }

    @Test
    public void previewPlaysUntilStoppedOrForFourSeconds() throws Exception {
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        JSObject sound = new JSObject().put("sound", "content://media/3");
        // MediaInfo takes a 60000 ms duration and no preparation delay, so the sound is ready at
        // once and cannot end by itself before the four-second limit.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("content://media/3")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A silent preview still succeeds but leaves no ringtone.
        assertTrue(call("preview", new JSObject().put("sound", "silent")).getBoolean("success"));
        assertNull(preview());
        call("preview", sound);
        assertTrue(preview().isPlaying());
        assertTrue(call("stopPreview", new JSObject()).getBoolean("success"));
        assertFalse(preview().isPlaying());
        // Advances past the first preview's four seconds, so its pending stop has run before the
        // next preview starts timing.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(call("preview", sound).getBoolean("success"));
        // At 3900 ms the sound still plays. The further 100 ms reaches 4000 ms, and the preview
        // stops.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertTrue(preview().isPlaying());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(preview().isPlaying());
    }

    @Test
    public void statusFollowsTheDevice() throws Exception {
        // On each pass, exact alarms and notifications follow on, while the battery exemption is
        // set to the opposite. A status that copied one flag into another would then fail one of
        // the two passes.
        for (boolean on : new boolean[]{true, false}) {
            ShadowAlarmManager.setCanScheduleExactAlarms(on);
            shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), !on);
            shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(on);
            JSObject s = call("status", new JSObject()).getJSObject("data");
            assertEquals(on, s.getBoolean("exactAlarms"));
            assertEquals(!on, s.getBoolean("batteryFree"));
            assertEquals(on, s.getBoolean("notifications"));
            // The sdk and maker fields echo Build, so this passes at any configured SDK level.
            assertEquals(Build.VERSION.SDK_INT, (int) s.getInteger("sdk"));
            assertEquals(Build.MANUFACTURER, s.getString("maker"));
        }
    }

    @Test
    public void openExactAlarmsOpensThisAppsRequest() throws Exception {
        // The request targets this app through a package: URI.
        Intent i = startedBy("openExactAlarms", new JSObject());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:uk.co.welmelin.hashi", i.getDataString());
    }

    @Test
    public void openBatteryFallsBackToTheGeneralList() throws Exception {
        Intent i = startedBy("openBattery", new JSObject());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:uk.co.welmelin.hashi", i.getDataString());
        // Only the general list can be opened on this device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(i, settings);
        assertEquals(i.getAction(), startedBy("openBattery", new JSObject()).getAction());
    }

    @Test
    public void openChannelOpensTheChannelOrTheAppSettings() throws Exception {
        // With a channel id, that channel's settings open for this package. Without one, the app's
        // notification settings open.
        Intent i = startedBy("openChannel", new JSObject().put("id", "x_1"));
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("x_1", i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals("uk.co.welmelin.hashi", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        i = startedBy("openChannel", new JSObject());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("uk.co.welmelin.hashi", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
