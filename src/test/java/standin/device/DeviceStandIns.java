// Installs the stand-ins for the device's system content providers (message store, contacts, APN
// table, media store) in a Robolectric test or run, as the host's part; the app registers none.
// Call install() at the start of each test (Robolectric starts every test with no providers).
package standin.device;

import android.content.ContentProvider;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public final class DeviceStandIns {
    private DeviceStandIns() {
    }

    public static void install() {
        ContentProvider messages = Robolectric.setupContentProvider(MessageStoreProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms", messages);
        ShadowContentResolver.registerProviderInternal("mms-sms", messages);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        Robolectric.setupContentProvider(MediaStandInProvider.class, MediaStore.AUTHORITY);
    }
}
