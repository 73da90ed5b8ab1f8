package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void nonExpandableScreenShowsItsTracks() {
        AppHost host = new AppHost();
        Audio45167 activity = Robolectric.buildActivity(Audio45167.class).setup().get();
        host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
