package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Robolectric lists bound intents among the started ones; this notes each bind so that AppHost
 * does not hand it to onStartCommand, as Android would not.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowBindingContext extends ShadowContextImpl {
    static final Map<Intent, Integer> BOUND = new IdentityHashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        synchronized (BOUND) {
            BOUND.merge(intent, 1, Integer::sum);
        }
        return super.bindService(intent, connection, flags);
    }

    /**
     * True, once for each bind, when the intent was handed to bindService.
     */
    static boolean takeBound(Intent intent) {
        synchronized (BOUND) {
            Integer count = BOUND.get(intent);
            if (count == null) {
                return false;
            }
            if (count == 1) {
                BOUND.remove(intent);
            } else {
                BOUND.put(intent, count - 1);
            }
            return true;
        }
    }
}
