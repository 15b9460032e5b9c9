/*
 * Launches the player activity through AppHost, forces a measure and layout pass on its root view
 * at the window's size, and prints the toolbar title, each attached list row's text, the track
 * title, both times and which of the six control buttons are visible. It then draws the same
 * laid-out root into an ARGB bitmap and writes it as a PNG, so the printed text and the image
 * describe one frame. The two helpers either read one TextView by id or flatten a row's texts
 * depth-first.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, through AppHost, on a 360x640dp screen; prints what the
 * player screen shows and writes it to target/launch.png. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        Audio254884 activity = host.launch(Audio254884.class).get();
        View root = activity.getWindow().getDecorView().getRootView();
        // Forces the root to exactly its current width and height and then lays it out, so the
        // rows and controls are placed before they are read and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only the row views attached to the RecyclerView, so rows that were
        // not laid out are not printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(recycler.getChildAt(i)));
        }
        System.out.println("Status: " + text(activity, R.id.track_title));
        System.out.println("Times: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        int[] buttons = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        StringBuilder visible = new StringBuilder();
        for (int id : buttons) {
            View button = activity.findViewById(id);
            // findViewById gives null for an id missing from the layout; such a button is left out
            // of the list, as are GONE and INVISIBLE ones.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                visible.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        // trim drops the space appended after the last name.
        System.out.println("Buttons shown: " + visible.toString().trim());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/launch.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so Android ignores the quality argument here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static String text(Audio254884 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns a TextView's text as it is; for a ViewGroup, joins the non-empty texts of its
     * descendants in child order with " | "; for any other view, gives an empty string. For
     * example, a row holding title "A", an empty view and description "B" gives "A | B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (child.length() > 0) {
                    result.append(result.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return result.toString();
    }
}
