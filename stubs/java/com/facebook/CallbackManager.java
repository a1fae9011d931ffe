// Stand-in for the Facebook SDK's CallbackManager: routes onActivityResult to the SDK's registered handlers.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when a handler was registered for this request code and took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() { return new CallbackManagerImpl(); }
    }
}
