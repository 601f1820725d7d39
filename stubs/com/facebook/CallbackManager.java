// Stand-in for the Facebook Android SDK's CallbackManager: routes activity results to the callbacks registered for their request codes.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Hands a result to the callback registered for its request code; returns false when none is.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
