/*
 * Fills the device's media and contacts providers with rows, then checks the gallery and
 * contact-photo readers against them. The insert helper writes one row from column and value
 * pairs. The first test writes a real PNG so a full image path can be decoded. The second stores
 * the same bitmap as a contact photo and reads it back through the thumbnail URI that ContactsUtil
 * reports.
 */
package com.ixnenex.droidutils.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.MediaStore;

import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.contacts.ContactPhotoUtils;
import com.ixnenex.droidutils.contacts.ContactsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.device.DeviceStandIns;

/** The device's pictures: its gallery's images with their thumbnails, and the photos of its contacts. */
@RunWith(RobolectricTestRunner.class)
public class DevicePhotosTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The 4 by 3 size lets the tests recognise this bitmap after decoding: a width of 4 or a
     * height of 3.
     */
    private final Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

    /**
     * Every value is stored as its string form. more holds alternating column names and values, so
     * (THUMBNAIL_DATA, "/t/1.jpg", IMAGE_ID, 5) also puts IMAGE_ID "5". Returns the new row's id
     * parsed from the inserted URI.
     */
    private long insert(Uri table, String column, Object value, Object... more) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        for (int i = 0; i < more.length; i += 2) values.put((String) more[i], String.valueOf(more[i + 1]));
        return ContentUris.parseId(resolver.insert(table, values));
    }

    @Test
    public void thumbnailsOfBothVolumesCarryTheirImagesPath() throws Exception {
        DeviceStandIns.install();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_1.png");
        // The bitmap is written as a real PNG file so that bitmapFromPath has something to decode.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long external = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, photo.getPath());
        long internal = insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, "/system/media/x.jpg");
        String thumb = MediaStore.Images.Thumbnails.DATA, image = MediaStore.Images.Thumbnails.IMAGE_ID;
        insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb, "/t/1.jpg", image, external);
        insert(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, thumb, "/t/2.jpg", image, internal);
        // Image id 99 matches no image row, giving a thumbnail that has no full image.
        insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb, "/t/3.jpg", image, 99);

        List<PhotoItem> thumbnails = GalleryUtils.getAlbumThumbnails(RuntimeEnvironment.getApplication());
        // All three thumbnails are listed. The external volume comes first, each thumbnail carries
        // the path of the image whose id it names, and the unmatched one at index 1 gets null.
        assertEquals(3, thumbnails.size());
        assertEquals(photo.getPath(), thumbnails.get(0).getFullImageUri());
        assertEquals("/system/media/x.jpg", thumbnails.get(2).getFullImageUri());
        assertNull(thumbnails.get(1).getFullImageUri());
        // A width of 4 shows the full PNG was decoded. A path with no file behind it gives null
        // rather than an exception.
        assertEquals(4, GalleryUtils.bitmapFromPath(thumbnails.get(0).getFullImageUri()).getWidth());
        assertNull(GalleryUtils.bitmapFromPath("/t/1.jpg"));
    }

    @Test
    public void contactsPhotoIsReadFromItsThumbnailUri() {
        DeviceStandIns.install();
        long ann = insert(ContactsContract.RawContacts.CONTENT_URI, "lookup", "ann");
        String mimetype = ContactsContract.Data.MIMETYPE, contact = ContactsContract.Data.RAW_CONTACT_ID;
        // A phone row is needed because the contact is found through getPhoneNumberContacts, which
        // lists contacts with phone numbers.
        insert(ContactsContract.Data.CONTENT_URI, contact, ann, mimetype, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+13105550100");
        ContentValues photo = new ContentValues();
        photo.put(contact, ann);
        photo.put(mimetype, Photo.CONTENT_ITEM_TYPE);
        // The photo is stored as the picture's encoded bytes in the photo data row.
        photo.put(Photo.PHOTO, BitmapUtils.getBitmapBytes(picture));
        resolver.insert(ContactsContract.Data.CONTENT_URI, photo);

        String uri = ContactsUtil.getPhoneNumberContacts().get(0).getPictureThumbnailUri();
        // A height of 3 shows the bytes read through the thumbnail URI decode back to the 4 by 3
        // picture.
        assertEquals(3, ContactPhotoUtils.getContactPhoto(uri).getHeight());
    }
}
