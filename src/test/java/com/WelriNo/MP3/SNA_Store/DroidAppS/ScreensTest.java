/*
 * Launches the two playlist screens under Robolectric and checks what they show: the toolbar
 * title, the rows built from the resource arrays, the empty player state and the toolbar menu.
 * Audio45179 expands its arrays on the first launch and saves the result. A later launch loads the
 * saved file instead, and the test confirms this from the manager's local broadcasts. Each launch
 * is followed by host.run() before anything is read.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * This is the action prefix of the broadcasts that Audio45179's playlist manager sends. The
     * receiver strips it and keeps only the last part of the action.
     */
    private static final String PREFIX = "com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.";

    private final AppHost host = new AppHost();

    private <T extends Activity> ActivityController<T> launch(final Class<T> screen) {
        // A launcher intent with the class name set, like the one used when the app is started
        // from the home screen.
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, screen.getName());
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        host.run();
        return controller;
    }

    private static String rowTitle(final Activity activity, final int position) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows exist only after the list is measured and laid out. 480 by 800 leaves room for the
        // three rows, and a row outside the layout would have no view holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void screenOpensWithItsTracksFromTheArrays() {
        final Audio45167 activity = launch(Audio45167.class).get();

        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Tones", toolbar.getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("High Tone", rowTitle(activity, 1));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertNull("a list built from its arrays has no refresh", toolbar.getMenu().findItem(R.id.refresh));
    }

    @Test
    public void expandableScreenExpandsThenLoadsTheSavedPlaylist() {
        final ActivityController<Audio45179> first = launch(Audio45179.class);
        assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Pulse", rowTitle(first.get(), 1));
        // After the first launch has expanded the arrays, the manager's status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio45179_PlaylistManager.readStatus(first.get()));
        // Destroying the screen and then running the host lets the first screen's work finish
        // before the second launch.
        first.pause().stop().destroy();
        host.run();

        final List<String> broadcasts = new ArrayList<String>();
        final IntentFilter filter = new IntentFilter(PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_EXPANDED");
        // CATEGORY_DEFAULT is listed so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        final Audio45179 second = launch(Audio45179.class).get();
        // Only PLAYLIST_LOADED arrives, because the second launch reads the saved playlist and
        // does not expand again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts);
        // The third row, Noise, comes from the saved file.
        assertEquals("Noise", rowTitle(second, 2));
        assertEquals(PlaylistStatus.SAVED, Audio45179_PlaylistManager.readStatus(second));
    }

    @Test
    public void refreshShowsProgressUntilTheListIsExpandedAgain() {
        final Audio45179 activity = launch(Audio45179.class).get();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        menu.performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs, its menu item shows a ProgressBar. Once the host runs and the
        // list has been expanded again, the action view is cleared.
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio45179_PlaylistManager.readStatus(activity));
        // The refreshed list is saved again and still holds three tracks.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        final Audio45167 activity = launch(Audio45167.class).get();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Shuffle and repeat modes are chosen from submenus.
        assertTrue(menu.findItem(R.id.shuffle_mode).hasSubMenu());
        assertTrue(menu.findItem(R.id.repeat_mode).hasSubMenu());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // With nothing played yet, the action only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
