/*
 * Drives the two player screens, Audio45167 and Audio45179, under Robolectric and checks both what
 * they show and the state of the shared AudioService. It covers taps on rows, buttons, menus, the
 * seek bar and row context actions. Each helper runs an action and then calls host.run(), so the
 * work it started is carried out before any assert. Time moves only when the test idles the main
 * looper, which is how track ends, the paused-time blink and positions are reached. The asserts
 * imply row order Chirp, Pulse, Noise in Audio45179, with three-second tracks in both screens.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The player controls of both screens, driven through AudioService as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * JUnit builds a new instance for each test, so every test starts with its own host and the
     * service taken from it.
     */
    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);

    private <T extends Activity> T open(final Class<T> screen) {
        // setup() takes the activity through create, start, resume and the first layout before
        // host.run() carries out what that started.
        final T activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
        return activity;
    }

    private void tapRow(final Activity activity, final int row) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView creates no row views until it has been measured and laid out, so without
        // this findViewHolderForAdapterPosition would return null. A 480 by 800 area leaves room
        // for the rows the tests tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void tap(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void play(final long millis) {
        // Advances the main looper's clock by the given milliseconds, so progress updates, the
        // blink and track ends scheduled inside that span all run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(final Activity activity, final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingTheSecondRowOfEachScreenPlaysIt() {
        final Activity tones = open(Audio45167.class);
        tapRow(tones, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("High Tone", text(tones, R.id.track_title));
        // The second Audio45167 row lasts three seconds, so the total time reads 0:03.
        assertEquals("0:03", text(tones, R.id.time_total));
        assertTrue(shown(tones, R.id.pause));

        final Activity sounds = open(Audio45179.class);
        tapRow(sounds, 1);
        assertEquals("Pulse", text(sounds, R.id.track_title));
        assertEquals("0:03", text(sounds, R.id.time_total));
        assertTrue(shown(sounds, R.id.pause));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesUntilStop() {
        final Activity tones = open(Audio45167.class);
        tapRow(tones, 0);
        play(1000);
        tap(tones, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(tones, R.id.play));
        // After 600 ms of pause the current time is hidden: the paused time blinks instead of
        // staying on.
        play(600);
        assertFalse(shown(tones, R.id.time_current));

        tap(tones, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Play resumes from the paused spot, at least the 1000 ms already played, rather than from
        // the start.
        assertTrue(service.getCurrentPosition() >= 1000);
        assertTrue(shown(tones, R.id.time_current));

        shadowOf(tones).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(tones, R.id.track_title));
        assertTrue(shown(tones, R.id.play));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        final Activity sounds = open(Audio45179.class);
        tapRow(sounds, 1);
        tap(sounds, R.id.next);
        assertEquals("Noise", text(sounds, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        tap(sounds, R.id.prev);
        // Two steps back from Noise, the third row, reach Chirp, the first.
        tap(sounds, R.id.prev);
        assertEquals("Chirp", text(sounds, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        final Activity sounds = open(Audio45179.class);
        tapRow(sounds, 0);
        final SeekBar seekBar = sounds.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(sounds, R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        final Activity sounds = open(Audio45179.class);
        // The first tap makes a finished track play again. In the next test the second tap turns
        // on repeat all, and a third turns repeating off.
        tap(sounds, R.id.indicator_repeat);
        tapRow(sounds, 2);
        // 3100 ms goes just past the three-second track, so the end has been handled; under this
        // mode Noise starts over.
        play(3100);
        assertEquals("Noise", text(sounds, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        tap(sounds, R.id.indicator_repeat);
        // The repeated Noise is already 100 ms in, so 3000 ms more reaches its end. With repeat
        // all, the last row wraps to the first, Chirp.
        play(3000);
        assertEquals("Chirp", text(sounds, R.id.track_title));

        tap(sounds, R.id.indicator_repeat);
        // Starts Noise from zero again, so with repeating off the next 3100 ms ends the last
        // track, which stops play and clears the title.
        tapRow(sounds, 2);
        play(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(sounds, R.id.track_title));
    }

    @Test
    public void aRefreshedListInAnotherOrderKeepsThePlayingTrackCurrent() {
        final Activity sounds = open(Audio45179.class);
        tapRow(sounds, 1);
        final Playlist shown = service.getPlaylist();
        // Same id and title, with the rows rotated to Pulse, Noise, Chirp, so the playing Pulse
        // moves from index 1 to index 0.
        final Playlist.Builder refreshed = new Playlist.Builder(shown.id, shown.title);
        refreshed.addItem(shown.getItem(1));
        refreshed.addItem(shown.getItem(2));
        refreshed.addItem(shown.getItem(0));
        Audio45179_PlaylistManager.setLoadedPlaylist(refreshed.build());
        // Sends the same broadcast the playlist manager sends after expanding, so the service
        // takes the new order as if the manager had produced it.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        assertEquals("Pulse", service.getPlaylist().getCurrentItem().title);
        tap(sounds, R.id.next);
        // Next goes by the new order: Pulse is followed by Noise, not the old neighbour.
        assertEquals("Noise", text(sounds, R.id.track_title));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlays() throws Exception {
        // Playing a row of Audio45179 first leaves the service holding that screen's playlist, so
        // the later request names a playlist it does not hold.
        tapRow(open(Audio45179.class), 0);
        final Activity tones = open(Audio45167.class);
        // Audio45167's download-and-play request for its second track; its playlist was never
        // saved, so the load fails, the screen expands it and the service loads it again.
        final String extra = "com.WelriNo.MP3.SNA_Store.DroidAppS.extra.";
        final Intent load = Audio45167_PlaylistManager.createLoadIntent(host.app, "Audio45167_playlist.json");
        final Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", "Audio45167/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        // The two PendingIntents use different request codes and are sent the way an outside
        // caller would send them. Only the service's answer is tested.
        PendingIntent.getService(host.app, 2, play, 0).send();
        host.run();
        assertEquals("Audio45167/playlist_0", service.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("High Tone", text(tones, R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
        // Saved under Audio45179's file name before the screen opens, so the screen shows this
        // one-item list. Its asset does not exist.
        final Playlist.Builder saved = new Playlist.Builder("Audio45179/playlist_1", "Sounds");
        saved.addItem(new AudioItem("gone.ogg", "Gone", "", AudioItem.Type.ASSET));
        new Playlist.PlaylistLoader(saved.build()).save(host.app, "Audio45179_playlist.json");
        final Activity sounds = open(Audio45179.class);
        tapRow(sounds, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The error replaces the title, and play stays stopped.
        assertEquals("Unable to play Gone", text(sounds, R.id.track_title));
    }

    /**
     * Builds the menu item a row's context menu would hand over, with the row as item id and the
     * given group id, and passes it to the activity.
     */
    private void context(final Activity activity, final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private String shared(final Activity activity) {
        // Takes the next started intent off Robolectric's record, so each share is checked against
        // its own intent.
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowActionsPlayRewindPauseAndStop() {
        final Activity tones = open(Audio45167.class);
        context(tones, 14, 1);
        assertEquals("High Tone", text(tones, R.id.track_title));
        play(1500);
        context(tones, 18, 1);
        // After 1500 ms of play the rewind action brings the position back under one second.
        assertTrue(service.getCurrentPosition() < 1000);
        context(tones, 16, 0);
        assertEquals("only the current row pauses", AudioService.PlaybackState.Playing, service.getPlaybackState());
        context(tones, 16, 1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        context(tones, 17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void modeButtonsAnnounceSaveAndCheckTheirMenuItems() {
        final Activity sounds = open(Audio45179.class);
        tap(sounds, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(sounds, R.id.indicator_repeat);
        tap(sounds, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A second instance of the screen, opened after the mode changes, marks the saved modes as
        // checked.
        final Activity again = open(Audio45179.class);
        final Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Picking the menu item changes the service's mode directly, without the indicator button.
        menu.performIdentifierAction(R.id.repeat_mode_off, 0);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() {
        final Activity tones = open(Audio45167.class);
        shadowOf(tones).clickMenuItem(R.id.share);
        // With nothing playing, the shared text names the app.
        assertEquals("Listening to DroidAppS", shared(tones));
        tapRow(tones, 1);
        shadowOf(tones).clickMenuItem(R.id.share);
        assertEquals("Listening to High Tone", shared(tones));
        context(tones, 4, 2);
        // The row action shares that row even though another track is playing, and this row's text
        // includes its address.
        assertEquals("Listening to Tone Radio http://localhost:8000/", shared(tones));
    }
}
