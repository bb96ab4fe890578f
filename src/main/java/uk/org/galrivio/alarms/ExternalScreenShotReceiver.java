/*
 * Turns an incoming shared image into an ExternalScreenShotEvent carrying the image URI's path,
 * posted on the default event bus.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import app.messages.ExternalScreenShotEvent;

/**
 * Received when an external capture application sends us an image
 */
public class ExternalScreenShotReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getType();

        // Intents with no MIME type or a non-image type are ignored.
        if (type != null && type.startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Without a stream extra there is nothing to forward, so the intent is dropped.
            if (imageUri == null)
                return;

            EventBus.getDefault().post(new ExternalScreenShotEvent(imageUri.getPath()));
        }
    }
}
