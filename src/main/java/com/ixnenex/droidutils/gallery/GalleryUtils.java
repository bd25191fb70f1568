/*
 * Reads image and thumbnail rows from the MediaStore's external and internal tables into PhotoItem
 * lists and joins them by image id. getAllImages and getAllThumbnails each merge the two tables
 * into one cursor, copy ids and file paths row by row, and close every cursor in a finally block.
 * getAlbumThumbnails calls them in that order and copies each matching full-image path onto its
 * thumbnail item. A query failure is logged and whatever was collected before it is returned, so
 * callers get a possibly partial list rather than an exception.
 */
package com.ixnenex.droidutils.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryUtils {

    private static final String TAG = GalleryUtils.class.getSimpleName();
    /**
     * Built during class loading, so AppDelegateBase's instance must exist before this class is
     * first touched.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    public static final int IMAGE_RESOLUTION = 100;
    /**
     * Fixed when the class loads, from the external storage root of that moment.
     */
    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    /**
     * Derived from the camera path through getBucketId, so it matches any path that differs from
     * it only in letter case.
     */
    public static final String CAMERA_IMAGE_BUCKET_ID =
            getBucketId(CAMERA_IMAGE_BUCKET_NAME);

    /**
     *  Bucket id of a path: hash code of the lower-cased path.
     */
    public static String getBucketId(String path) {
        return String.valueOf(path.toLowerCase().hashCode());
    }



    /**
     * Getting all images from external and internal storage.
     *
     * @param activity
     * @return list of images with their ids and paths
     */


    public static List<PhotoItem> getAllImages(Context activity, boolean isThumbnailGenerate) {

        // Declared outside the try so the finally block can close whichever cursors were opened
        // before a failure.
        Cursor imageCursor = null, externalCursor = null, internalCursor = null;
        List<PhotoItem> result = new ArrayList<>();
        try {
            final String projection[] = new String[]{
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            externalCursor = activity.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            internalCursor = activity.getContentResolver().query(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null, null);
            // The merged cursor walks all external rows first, then all internal rows.
            imageCursor = new MergeCursor(new Cursor[] { externalCursor, internalCursor });
            while (imageCursor.moveToNext()) {
                // The MediaStore row id is kept as a long for the thumbnail call and stored on the
                // item as its decimal string.
                long image_id =
                        CursorUtil.GetLong(imageCursor, MediaStore.Images.Media._ID);
                String imageId = String.valueOf(image_id);
                String fullImage = CursorUtil.GetString(imageCursor, MediaStore.Images.Media.DATA);
                // The returned bitmap is dropped; the call is made for its effect of having the
                // MediaStore produce a mini thumbnail for this image.
                if (isThumbnailGenerate) {
                    MediaStore.Images.Thumbnails.getThumbnail(
                            activity.getContentResolver(),
                            image_id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }

                PhotoItem newItem = new PhotoItem();
                newItem.setImageId(imageId);
                newItem.setFullImageUri(fullImage);
                result.add(newItem);
            }
        } catch (Exception e) {
            // Any failure, including a query error, ends the loop; items added so far are still
            // returned.
            logger.e(e);
        } finally {
            // Each source cursor and the merged cursor are closed separately, and null ones are
            // skipped.
            CursorUtil.CloseQuitely(externalCursor);
            CursorUtil.CloseQuitely(internalCursor);
            CursorUtil.CloseQuitely(imageCursor);
        }

        return result;
    }

    public static List<PhotoItem> getAllThumbnails(Context activity) {
        ArrayList<PhotoItem> result = new ArrayList<PhotoItem>();
        Cursor thumbnailCursor = null, externalCursor = null, internalCursor = null;
        try {
            final String[] projection = {
                    MediaStore.Images.Thumbnails.DATA,
                    MediaStore.Images.Thumbnails.IMAGE_ID,
                    MediaStore.Images.Thumbnails._ID};
            externalCursor =
                    activity.getContentResolver().query(
                            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                            null, null, null);
            internalCursor =
                    activity.getContentResolver().query(
                            MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, projection,
                            null, null, null);
            // Thumbnail rows from external storage come first, then internal ones, as in
            // getAllImages.
            thumbnailCursor = new MergeCursor(new Cursor[]{externalCursor, internalCursor});

            while (thumbnailCursor.moveToNext()) {
                String thumbnaildId =
                        String.valueOf(CursorUtil.GetLong(thumbnailCursor, MediaStore.Images.Thumbnails._ID));
                // IMAGE_ID is the key that later links this thumbnail to its full image in
                // getAlbumThumbnails.
                String imageId =
                        String.valueOf(CursorUtil.GetLong(thumbnailCursor, MediaStore.Images.Thumbnails.IMAGE_ID));
                String thumnailUri = CursorUtil.GetString(thumbnailCursor, MediaStore.Images.Thumbnails.DATA);
                PhotoItem newItem = new PhotoItem();
                newItem.setThumbnailId(thumbnaildId);
                newItem.setImageId(imageId);
                newItem.setThumbnailUri(thumnailUri);
                result.add(newItem);
            }

        } catch (Exception e) {
            logger.e(e);
        } finally {
            CursorUtil.CloseQuitely(externalCursor);
            CursorUtil.CloseQuitely(internalCursor);
            CursorUtil.CloseQuitely(thumbnailCursor);
        }
        return result;
    }

    public static List<PhotoItem> getAlbumThumbnails(Context activity) {
        List<PhotoItem> mediaList = new ArrayList<>();
        // Images are loaded with thumbnail generation on, before the thumbnail query runs.
        List<PhotoItem> allImages = getAllImages(activity, true);
        List<PhotoItem> allThumbs = getAllThumbnails(activity);
        for (PhotoItem thumnail : allThumbs) {
            // The lookup is linear, so the join costs thumbnails times images comparisons.
            PhotoItem fullImage = getFullImage(allImages, thumnail.getImageId());
            if (fullImage != null) {
                // Thumbnails with no matching image keep a null full-image path but stay in the
                // returned list.
                thumnail.setFullImageUri(fullImage.getFullImageUri());
            }
        }

        return allThumbs;
    }




    /**
     * Returns the first image whose id matches, or null when none does or the list is empty.
     */
    private static PhotoItem getFullImage(List<PhotoItem> allImages, String imageId) {
        for (PhotoItem image : allImages) {
            if (image.getImageId().equalsIgnoreCase(imageId)){
                return image;
            }
        }
        return null;
    }


    /**
     * Looks up the file path for the cursor row's IMAGE_ID in the external image table only and
     * wraps it in a Uri; when no row is found the Uri is parsed from an empty string.
     */
    private static Uri uriToFullImage(Cursor thumbnailsCursor, Context context) {
        Uri uri = null;
        String thumbnailsColumnsId = MediaStore.Images.Media._ID;
        String imageId = thumbnailsCursor.getString(thumbnailsCursor
                .getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn,
                thumbnailsColumnsId + "=?", new String[]{imageId}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imagePath = cursor.getString(columnIndex);
            cursor.close();
            uri = Uri.parse(imagePath);
        } else {
            cursor.close();
            uri = Uri.parse("");
        }
        return uri;
    }

    /**
     * Returns null when no file exists at the path; otherwise decodes the whole file at full size
     * with BitmapFactory, which itself returns null for data it cannot decode.
     */
    public static Bitmap bitmapFromPath(String imgPath) {
        Bitmap myBitmap = null;
        File imgFile = new File(imgPath);
        if (imgFile.exists()) {
            myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

        }
        return myBitmap;
    }
}
