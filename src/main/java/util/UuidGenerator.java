/*
 * Turns the device's ANDROID_ID into a UUID.
 */
package util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device's id: derived from ANDROID_ID, so it stays the same for this app on this device.
 */
public class UuidGenerator {

    private final Context context;

    public UuidGenerator(Context context) {
        this.context = context;
    }

    public UUID generate() {
        // nameUUIDFromBytes gives the same name-based UUID for the same id every time; with no
        // ANDROID_ID a random UUID is made, which differs on each call.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? UUID.randomUUID() : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
    }
}
