package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in R.array.activity_000_classes (names relative to the
     * package). Audio254884 has its own title string; any other entry is its own title. An index
     * outside the array gives "".
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        String entry = classes[index];
        if (Audio254884.class.getSimpleName().equals(entry)) {
            return context.getString(R.string.Audio254884_activity_title);
        }
        return entry;
    }
}
