/*
 * Runs one fixed set of Robolectric UI tests against whatever Activity a subclass returns from
 * screen(), driving it through views, menus and dialogs and reading the results from views,
 * toasts, started intents and the AudioService or AudioCacheService that Host returns. Each test
 * calls open first, which builds and resumes the activity and waits until at least LIVE + 1 rows
 * are bound and the playlist file exists; every later helper reads the activity and controller
 * fields that open sets. Resources and the saved file are found by the screen's simple name, so
 * each screen needs NAME_activity_title, NAME_track_titles and writes NAME_playlist.json. setUp
 * starts Host before each test, and tearDown closes the activity, Host and any media server
 * afterwards.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nine jobs of a screen, each done through the screen as the app joins it: rows tapped and long-pressed,
 * the music controls, the options menu and the row context menu, the dialogs, toasts and intents it shows or sends.
 * One subclass per screen names the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public abstract class ScreenJobs {
    /**
     * Adapter position of the live stream row; open waits for more than LIVE children, so rows 0
     * to LIVE are bound before any test looks them up.
     */
    private static final int LIVE = 3;
    /**
     * Adapter position of the remote track row, the one offlineCache downloads, plays from the
     * cache and plays from its URL.
     */
    private static final int REMOTE = 2;
    /**
     * Prefix of the extra keys read from the intent that starts SetRingtoneService; each key is
     * this prefix plus the extra's name.
     */
    private static final String RINGTONE = "com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.SetRingtoneService.";

    protected Application app;
    /**
     * Null until open runs, so tearDown can tell whether there is an activity to close.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    /**
     * Set only when serverUp binds its own server; it stays null when the port is busy.
     */
    private MediaServer server;

    /**
     * The activity under test; its simple name also picks the resources and the saved playlist
     * file.
     */
    protected abstract Class<? extends Activity> screen();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start();
    }

    @After
    public void tearDown() {
        // A test that fails before open leaves controller null, and tearDown must still stop Host.
        if (controller != null) {
            // Walks the activity down in lifecycle order so it can release what it holds before
            // Host is stopped.
            controller.pause().stop().destroy();
        }
        Host.stop();
        if (server != null) {
            server.stop();
        }
    }

    /** 1: title, rows from the arrays, "no track"; then the open info dialog survives recreation. */
    @Test
    public void open() {
        open(null);
        // The title resource name is built from the screen name, so a screen class Audio547855
        // reads Audio547855_activity_title.
        assertEquals(string(name() + "_activity_title"), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        String[] titles = titles();
        // Checks rows 0 to LIVE, the ones open waited for.
        for (int i = 0; i < LIVE + 1; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
        // The playlist was saved while the screen opened.
        assertTrue(saved().exists());

        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog before = infoDialog();
        assertTrue(text(before, R.id.title_text).startsWith(titles[0]));
        // Recreation builds a new activity, so the field must be refreshed, or later lookups would
        // hit the destroyed one.
        controller.recreate();
        activity = controller.get();
        Dialog after = infoDialog();
        // A different dialog object with the same title shows that the dialog was rebuilt after
        // recreation, not just kept.
        assertNotSame(before, after);
        assertTrue(text(after, R.id.title_text).startsWith(titles[0]));
        // Waits for the recreated list to bind its rows again before the test ends.
        waitFor(() -> list().getChildCount() > LIVE);
    }

    /** 2: a tapped row plays; title and total time show; Pause, Next and Stop reach the service. */
    @Test
    public void play() {
        open(null);
        AudioService service = Host.service(AudioService.class);
        row(0).performClick();
        // Playback starts asynchronously in the service, so the test waits for it rather than
        // checking at once.
        waitFor(service::isPlaying);
        View root = activity.getWindow().getDecorView();
        assertEquals(titles()[0], text(root, R.id.track_title));
        assertEquals(TimeFormatter.format(Host.MEDIA_DURATION_MS), text(root, R.id.time_total));
        click(R.id.pause);
        waitFor(service::isPaused);
        click(R.id.next);
        // Next moves to the second row's track; the title check rules out the service merely
        // restarting the first.
        waitFor(() -> service.isPlaying() && titles()[1].equals(service.getCurrentItem().title));
        option(R.id.stop);
        waitFor(service::isStopped);
    }

    /** 3: the indicators cycle the modes with a toast, the service follows, the options submenus set them. */
    @Test
    public void shuffleAndRepeat() {
        open(null);
        AudioService service = Host.service(AudioService.class);
        click(R.id.indicator_shuffle);
        // The first shuffle tap turns shuffle on and says so in a toast.
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each repeat tap moves to the next mode in this order, ONE_TRACK, ALL_TRACKS, OFF;
        // toasts[i] and modes[i] must stay paired.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // The options submenu sets ALL_TRACKS directly, without cycling.
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        activity = controller.get();
        // After recreation the new activity needs time to build its menu and read the modes back
        // from the service before the check marks can be tested.
        Host.run(300);
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    }

    /** 4: Refresh shows the spinner until the list is expanded again and saved; Go to current track toasts. */
    @Test
    public void refresh() {
        open(null);
        // Deleting the saved file first makes its return proof that Refresh saved the list again.
        assertTrue(saved().delete());
        option(R.id.refresh);
        // While the refresh runs the Refresh item carries an action view; it is removed once the
        // list is ready.
        assertNotNull(MenuItemCompat.getActionView(menuItem(R.id.refresh)));
        waitFor(() -> MenuItemCompat.getActionView(menuItem(R.id.refresh)) == null && saved().exists());
        assertEquals(titles()[0], text(row(0), R.id.row_title));
        option(R.id.goto_current_track);
        // Nothing has played yet, so Go to current track can only report that there is none.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** 5: options Share and the row's Share send text with ACTION_SEND. */
    @Test
    public void share() {
        open(null);
        option(R.id.share);
        // getNextStartedActivity consumes the intent, so the second call below sees only the row's
        // Share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertFalse(sent.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
        contextItem(1, R.string.audio_context_menu_share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[1]));
    }

    /** 6: a progress dialog, then the info dialog: a bundled track's, then the live stream's SHOUTcast status. */
    @Test
    public void trackInfo() throws Exception {
        // The server must be up before open so the remote track and the live stream can be
        // reached.
        serverUp();
        open(null);
        contextItem(1, R.string.audio_context_menu_track_info);
        // The progress dialog is shown at once, before the track info has loaded.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = infoDialog();
        assertTrue(text(info, R.id.title_text).startsWith(titles()[1]));
        // Dismissed so that shownInfo, which needs a showing dialog, cannot return this one while
        // waiting for the live stream's dialog.
        info.dismiss();
        contextItem(LIVE, R.string.audio_context_menu_track_info);
        // The SHOUTcast status is filled in after the dialog appears, so the wait needs both the
        // dialog and non-empty text.
        waitFor(() -> shownInfo() != null && text(shownInfo(), R.id.shoutcast_text).length() > 0);
        assertTrue(text(shownInfo(), R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(text(shownInfo(), R.id.title_text).contains("Stand-in Radio"));
    }

    /**
     * 7: write-settings access and the storage permission are asked for, then SetRingtoneService gets the track; a
     * live stream is refused with its toast.
     */
    @Test
    public void ringtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null);
        // Clears the services started while opening, so the next started service below can only
        // come from the ringtone flow.
        shadowOf(app).clearStartedServices();
        // With write settings denied, the app must send the user to the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        // button1 is the positive button of the dialog that explains the request.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.run(100);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, so the app moves on to the storage
        // permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission()
                .requestedPermissions[0]);
        // The permission is granted on the shadow and the result is also delivered by hand to the
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The type extra is read with a default of 0, so a missing extra fails the check as well
        // as a wrong value.
        assertEquals(2, started.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals(titles()[0], ((AudioItem) started.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);

        contextItem(LIVE, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The live stream row starts no service; only the toast is shown.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    /**
     * 8: the remote track is downloaded into the offline cache, its row says so, it plays from the cached file, and
     * once that file is deleted it plays from its URL again.
     */
    @Test
    public void offlineCache() throws Exception {
        serverUp();
        open(null);
        contextItem(REMOTE, R.string.audio_context_menu_download);
        String offline = activity.getString(R.string.status_downloaded);
        // The download runs in the background; the row shows the downloaded status once the file
        // is complete.
        waitFor(() -> offline.equals(text(row(REMOTE), R.id.row_cache_state)));
        AudioCacheService cache = Host.service(AudioCacheService.class);
        AudioService service = Host.service(AudioService.class);
        // The cache file's path is derived from the item's URI by the cache service.
        File file = new File(cache.getCachePath(service.getPlaylist().getItem(REMOTE).uri));
        assertTrue(file.length() > 0);
        row(REMOTE).performClick();
        waitFor(service::isPlaying);
        // Playing from the cached file means the service is not streaming.
        assertFalse(service.isStreaming());
        contextItem(REMOTE, R.string.audio_context_menu_delete_cached_file);
        // Deleting the cached file removes the file and hides the row's cache status.
        waitFor(() -> !file.exists() && row(REMOTE).findViewById(R.id.row_cache_state).getVisibility() != View.VISIBLE);
        row(REMOTE).performClick();
        // With the file gone, the same row plays again but streams from its URL.
        waitFor(() -> service.isPlaying() && service.isStreaming());
    }

    /** 9: the AutoPlayTrack extra plays that row once the playlist and the service are ready. */
    @Test
    public void autoPlay() {
        // The extra names row 1; the screen must wait for its playlist and the service before it
        // can play it.
        open(new Intent(app, screen()).putExtra("AutoPlayTrack", 1));
        AudioService service = Host.service(AudioService.class);
        waitFor(() -> service.isPlaying() && titles()[1].equals(service.getCurrentItem().title));
    }

    /**
     * Protected so a subclass can use a different prefix for its resources and saved file.
     */
    protected String name() {
        return screen().getSimpleName();
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume; a null intent gives the
        // default launch intent.
        controller = Robolectric.buildActivity(screen(), intent).setup();
        activity = controller.get();
        waitFor(() -> list().getChildCount() > LIVE && saved().exists());
    }

    private void serverUp() throws Exception {
        try {
            // On a BindException server stays null, so tearDown skips it and the tests use
            // whichever server already holds the port.
            server = Host.onFreePort(() -> Host.startServer(MediaServer.DEFAULT_PORT));
        } catch (BindException busy) {
            // another stand-in server of this machine serves the same files
        }
    }

    /**
     * Sets the app-op for this process's uid and package, which the app checks before it asks for
     * write-settings access.
     */
    private void writeSettings(int mode) {
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Fails the test when the condition is not met within the limit of 10000 passed to
     * Host.runUntil.
     */
    private static void waitFor(BooleanSupplier done) {
        assertTrue(Host.runUntil(done, 10000));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Returns null for a row that is not bound yet, so callers that click it must first wait for
     * open to bind the rows.
     */
    private View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /**
     * Takes either a Dialog or a View and returns an empty string when the view is missing or not
     * a TextView, so the text checks fail by comparison rather than by a null error.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
                : parent != null ? ((View) parent).findViewById(id) : null;
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Reads the array NAME_track_titles, looked up by name because each screen has its own array.
     */
    private String[] titles() {
        return app.getResources().getStringArray(app.getResources().getIdentifier(name() + "_track_titles", "array",
                app.getPackageName()));
    }

    private String string(String resourceName) {
        return app.getString(app.getResources().getIdentifier(resourceName, "string", app.getPackageName()));
    }

    /**
     * The file the screen saves its expanded playlist to, under the app's files directory.
     */
    private File saved() {
        return new File(app.getFilesDir(), name() + "_playlist.json");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Lets the work the click posts run before the caller checks its result.
        Host.run(100);
    }

    private MenuItem menuItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private void option(int id) {
        // Calls the activity's handler directly with the item from its options menu, without
        // opening the menu.
        activity.onOptionsItemSelected(menuItem(id));
    }

    /** Long-presses the row and picks the titled item of the context menu that opens. */
    private void contextItem(int position, int title) {
        // The long press opens the context menu as an AlertDialog whose list items are MenuItems.
        assertTrue(row(position).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their shown title, so a renamed string still finds its item.
            if (activity.getString(title).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when no item of the menu has that title.
        fail("no " + activity.getString(title) + " in the context menu of row " + position);
    }

    /** The track info dialog, once shown. */
    private Dialog infoDialog() {
        waitFor(() -> shownInfo() != null);
        return shownInfo();
    }

    private static Dialog shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the latest dialog only if it is showing and has a title_text view, which skips the
        // progress dialog shown before it.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }
}
