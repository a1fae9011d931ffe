// Stand-in for the Facebook SDK's CallbackManagerImpl: request code -> result handler table.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    CallbackManagerImpl() {}

    /** Used by LoginManager; a later registration for the same code replaces the earlier one. */
    public void registerCallback(int requestCode, Callback callback) { callbacks.put(requestCode, callback); }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        // There is no fallback here to handlers from registerStaticCallback, which the SDK's
        // version also tries.
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
