/*
 * Launches the player screen through AppHost and checks its idle state. There must be one row per
 * entry of the Audio254884_track_titles array, each showing its title in order, and a bar with
 * no_track, a current time of "0:00", play visible and pause gone.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void launcherOpensIdlePlayerWithTheTracksOfTheResourceArrays() {
        AppHost host = new AppHost();
        Audio254884 activity = host.launch(Audio254884.class).get();
        String[] titles = activity.getResources().getStringArray(R.array.Audio254884_track_titles);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // every title must have a bound row here.
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
