/*
 * Parameterized over nine screen class names, each test loads the activity class by reflection and
 * reads that screen's track arrays and title from resources by name. Each test then drives the
 * screen through ScreenDriver: it opens the activity, clicks views, picks options and context-menu
 * entries, and pumps until the resulting work settles. The assertions cover the playback state
 * from driver.audio, the row and header texts, toasts, dialogs, started activities and services,
 * and default sounds written through SetRingtoneServiceTest.MediaProvider. The driver also counts
 * status and playlist fetches, and a test can set its statusLine before opening the screen.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each audio player screen, built as the real activity with the real AudioService, playlist manager
 * and SetRingtoneService. Everything comes from the screen's class name: its arrays
 * (<name>_track_files/_titles/_descriptions/_types, which name a bundled track first and a live
 * stream and a remote playlist on 127.0.0.1:8089) and its title string.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest
{
    /**
     * "{0}" names each run after the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each row is the single constructor argument. A screen listed here needs a class of that
        // name in this package, plus matching track arrays and a title string.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1579230095_53b8370968_abed11c32c"},
                {"Audioplayer_1579230170_e20efab950_f6cf214d13"},
                {"Audioplayer_1579230315_1db779917c_10c61e2f6a"},
                {"Audioplayer_1579230568_b63d4377fc_25e9be4be9"},
                {"Audioplayer_1579230806_5db9831bf4_a25acee7e9"},
                {"Audioplayer_1579230402_4ec618d018_e6a720c331"},
                {"Audioplayer_1579231205_496ff3b74a_4b5e1b1682"},
                {"Audioplayer_1579230944_f6784d3a4d_f41e49da01"},
                {"Audioplayer_1579230445_0c5915954d_654c57356a"},
        });
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private Class<? extends Activity> screen;
    private ScreenDriver driver;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;
    private String[] descriptions;
    /**
     * Index of the first "STREAM" in the types array, or -1 if there is none. Several tests use it
     * as the live stream's row position.
     */
    private int stream;

    public AudioScreenTest(String name)
    {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception
    {
        // asSubclass throws if the class is not an Activity, which fails setUp before any test
        // runs.
        screen = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        titles = array("titles");
        descriptions = array("descriptions");
        stream = Arrays.asList(array("types")).indexOf("STREAM");
        // A new driver is created for every test, and tearDown stops it.
        driver = new ScreenDriver();
    }

    @After
    public void tearDown()
    {
        driver.stop();
    }

    private String[] array(String kind)
    {
        // Looks up, for example, name + "_track_titles". If the resource is missing, getIdentifier
        // returns 0 and getStringArray throws, which fails setUp.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName()));
    }

    private void open()
    {
        // An empty intent, so the screen opens as a plain launch with no extras.
        controller = driver.open(screen, new Intent());
        activity = controller.get();
    }

    private String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private View row(int position)
    {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // works only for rows that have been bound.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        // Pumps after the click so its effects are visible to the assertions that follow.
        driver.pump();
    }

    private void clickMenu(int id)
    {
        // Sends the id through the activity's options-item handling, as a tap on that menu item
        // would.
        shadowOf(activity).clickMenuItem(id);
        driver.pump();
    }

    /** Picks an entry of a row's context menu: the group names the action, the item id the row. */
    private void contextMenu(int group, int position)
    {
        pickContextEntry(group, position);
        driver.pump();
    }

    /** The same, leaving what the entry starts still running. */
    private void pickContextEntry(int group, int position)
    {
        // The item id carries the row position. The tests use group 1 for ringtone, 2 for
        // notification, 3 for alarm, 4 for share and 6 for track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Waits for the track-info dialog of the track at position and returns its view. */
    private View trackInfo(int position)
    {
        contextMenu(6, position);
        return infoDialog();
    }

    private View infoDialog()
    {
        // Requires a showing dialog that already contains title_text, so a progress dialog shown
        // while loading does not satisfy the wait.
        driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void assertToast(String text)
    {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dashboardOpensTheScreenWhichShowsItsTracks()
    {
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        // Finds the dashboard row by matching the screen's title; indexOf gives -1 if the title is
        // missing.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.dashboard_titles)).indexOf(title);
        ((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(null, position, position);
        // The click must start exactly this screen's activity, and that intent is then used to
        // open it.
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());

        activity = driver.open(screen, opened).get();
        assertEquals(title, activity.getTitle().toString());
        // Checks every row up to and including the stream, which always covers the bundled track
        // at row 0.
        for (int i = 0; i <= stream; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
    }

    @Test
    public void tappingARowPlaysItWithTitleButtonsSeekBarAndTimes()
    {
        open();
        row(0).performClick();
        driver.pump();

        assertEquals(AudioService.PlaybackState.Playing, driver.audio.getState());
        assertEquals(titles[0], driver.audio.getCurrentItem().title);
        assertEquals(driver.audio.getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(TimeFormat.format(driver.audio.getDuration()), text(R.id.time_total));
        // Advances the main looper clock by 3 s; the progress updates must by then have moved the
        // seek bar to at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void pauseStopNextAndPreviousAct()
    {
        open();
        row(0).performClick();
        driver.pump();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, driver.audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, driver.audio.getState());
        click(R.id.next);
        assertEquals(titles[1], driver.audio.getCurrentItem().title);
        assertEquals(driver.audio.getNowPlayingText(), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], driver.audio.getCurrentItem().title);
        clickMenu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.audio.getState());
        // After a stop the title is empty and the current time is reset to "0:00".
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleShowToastsAndSurviveARestart()
    {
        open();
        click(R.id.indicator_shuffle);
        assertToast(app.getString(R.string.audio_shuffle_is_on));
        click(R.id.indicator_shuffle);
        assertToast(app.getString(R.string.audio_shuffle_is_off));
        // Repeat steps from single to all to off, so three clicks return it to off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int toast : toasts) {
            click(R.id.indicator_repeat);
            assertToast(app.getString(toast));
        }
        clickMenu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());

        // Runs the activity through its full teardown, and open() then builds a new instance; the
        // modes must still be in effect afterwards.
        controller.pause().stop().destroy();
        open();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // A PopupMenu supplies a real Menu, so the options menu can be inflated and
        // onPrepareOptionsMenu can set its check marks.
        Menu menu = new PopupMenu(activity, repeat).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() throws Exception
    {
        open();
        AssetFileDescriptor asset = app.getAssets().openFd(array("files")[0]);
        // Registers the title for the asset's exact descriptor, offset and length, so the metadata
        // retriever reports titles[0] for that asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, titles[0]);

        View info = trackInfo(0);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals(descriptions[0], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Turned while the info loads: the progress dialog comes back before the playlist does.
        ShadowDialog.getLatestDialog().dismiss();
        // Picks the info entry without pumping, so the load is still in flight when the activity
        // is recreated.
        pickContextEntry(6, 0);
        activity = controller.recreate().get();
        // What the platform does with the managed progress dialog it restores.
        activity.showDialog(3);
        assertEquals(titles[0], text(infoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheListenerStats()
    {
        open();
        View info = trackInfo(stream);
        assertTrue(text(info, R.id.title_text).startsWith(titles[stream]));
        // The title line ends with "Some Song" after the stream's title, and the stats line must
        // contain the listener and bitrate figures.
        assertTrue(text(info, R.id.title_text).endsWith("Some Song"));
        String stats = text(info, R.id.shoutcast_text);
        // Expected text is built from the app's own format strings with 3, 5 and 128, so the
        // assertion follows any change in their wording.
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_current_listeners, 3, 5)));
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aBadStatusPageShowsTheInfoWithoutStatsAndIsNotFetchedAgain()
    {
        // Set before open so that the first status fetch receives a line with no stats in it.
        driver.statusLine = "no status here";
        open();
        View info = trackInfo(stream);
        assertEquals(titles[stream], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        info = trackInfo(stream);
        assertEquals(titles[stream], text(info, R.id.title_text));
        // Opening the info a second time must not fetch the status page again.
        assertEquals(1, driver.statusFetches.get());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSetsTheDefaultSoundToTheCopiedFile()
    {
        SetRingtoneServiceTest.MediaProvider media = grantSoundSetting();
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group g sets types[g - 1]; media.uris and media.rows hold one entry per set, in the
        // order the sounds were set.
        for (int group = 1; group <= 3; group++) {
            contextMenu(group, 0);
            assertEquals(media.uris.get(group - 1), RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
            // The copied file's DATA path must end with the bundled asset's file name.
            assertTrue(media.rows.get(group - 1).getAsString(MediaStore.MediaColumns.DATA).endsWith("/" + array("files")[0]));
        }
    }

    @Test
    public void ringtoneWithoutTelephonyAndSoundsOfALiveStreamShowToasts()
    {
        grantSoundSetting();
        // A phone type of NONE makes the ringtone entry refuse with the wifi toast.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        contextMenu(1, 0);
        assertToast(app.getString(R.string.unable_to_set_ringtone_on_wifi));
        contextMenu(2, stream);
        assertToast(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)));
        // Neither refusal started a service.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    private SetRingtoneServiceTest.MediaProvider grantSoundSetting()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates the provider under the "media" authority, so the copied sounds are inserted into
        // it where the test can inspect them.
        return Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class).create("media").get();
    }

    @Test
    public void shareFromTheMenuAndARowSendsTheNowPlayingText()
    {
        open();
        // The expected share text, which is listening_to formatted with the first track's title.
        String nowPlaying = app.getString(R.string.listening_to, titles[0]);
        row(0).performClick();
        driver.pump();
        clickMenu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(nowPlaying, sent.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(4, 0);
        assertEquals(nowPlaying, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRunsTheManagerAndShowsTheExpandedTracks()
    {
        open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the refresh runs, the refresh item shows an action view, and it is cleared again
        // after the pump.
        assertTrue(MenuItemCompat.getActionView(refresh) != null);

        driver.pump();
        assertEquals(null, MenuItemCompat.getActionView(refresh));
        // Two playlist fetches: the one made at open plus the one made by the refresh.
        assertEquals(2, driver.playlistFetches.get());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        // The adapter's last item must come from the expanded remote playlist.
        assertEquals("Song 2", adapter.getItem(adapter.getItemCount() - 1).title);
    }
}
