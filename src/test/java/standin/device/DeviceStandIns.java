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
        // one store under the three authorities, so that their URIs (MMS part files too) reach it
        ContentProvider messages = Robolectric.setupContentProvider(MessageStoreProvider.class, "sms;mms;mms-sms");
        for (String authority : new String[]{"sms", "mms", "mms-sms"}) {
            ShadowContentResolver.registerProviderInternal(authority, messages);
        }
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        Robolectric.setupContentProvider(MediaStandInProvider.class, MediaStore.AUTHORITY);
    }
}
