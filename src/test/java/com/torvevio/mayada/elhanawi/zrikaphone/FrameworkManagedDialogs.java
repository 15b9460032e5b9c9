package com.torvevio.mayada.elhanawi.zrikaphone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity skips onPrepareDialog when it shows a managed dialog again and does
 * not dismiss a removed one; the screen relies on both. This runs Android's own code.
 */
@Implements(Activity.class)
public class FrameworkManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    protected void showDialog(int id) {
        reflector(ManagedDialogs.class, real).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, real).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
