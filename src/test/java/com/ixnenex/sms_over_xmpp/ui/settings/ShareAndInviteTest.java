/*
 * Drives the share list and the e-mail invite screen through the open, tap, dialog and enter
 * helpers of SettingsTestBase, then checks what the app produced. The share tests compare each
 * started intent with the MDRSApplication config that the app holds. The invite tests first put
 * e-mail contacts into the contacts provider, then open the invite fragment, change the selection,
 * confirm and type a name. After that they read the stored upload and the user metadata back from
 * StandIns.commons(). nextStarted takes each recorded activity start off a queue, so every tap's
 * intent is read before the next tap.
 */
package com.ixnenex.sms_over_xmpp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.OnboardingScreens.nextStarted;
import static standin.StandIns.await;
import static standin.StandIns.onMain;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.ListView;

import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.ShareFragment;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.ui.fragments.InviteEmailFragment;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandIns;

/** Share: each network gets the config's content. Invite: the chosen e-mail contacts go to the server. */
public class ShareAndInviteTest extends SettingsTestBase {

    @Test
    public void shareRowsHandTheConfigsContentToEachWay() throws Exception {
        MDRSApplication config = app.getMdrsApplication();
        // a device without Play services, which grants the manifest's INTERNET at install
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ShareFragment share = open(ShareFragment.class, null);
        tap(share, "share_facebook");
        // This row starts a named activity class instead of opening a link, so only its component
        // class is compared.
        assertEquals("com.facebook.FacebookActivity", nextStarted().getComponent().getClassName());
        // Each pair holds a row tag and the config URL that the row must open as an ACTION_VIEW
        // intent; the loop taps the rows in order and reads one started activity for each.
        String[][] links = {{"share_reddit", config.getReddit_share_url()}, {"share_google_plus", config.getGoogle_plus_share_url()},
                {"share_pinterest", config.getPinterest_share_url()}, {"share_linkedin", config.getLinkedin_share_url()}};
        for (String[] link : links) {
            tap(share, link[0]);
            assertView(link[1], nextStarted());
        }
        tap(share, "share_email");
        // The mail row builds a SENDTO intent whose subject and body come from the config's
        // default share title and description.
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(config.getDefault_share_title(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(config.getDefault_share_description(), mail.getStringExtra(Intent.EXTRA_TEXT));
        tap(share, "share_other");
        // The last row wraps a send intent in a chooser, so the description is read from the inner
        // intent under EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(config.getDefault_share_description(),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterGetsTheTextAndTheConfigsImageSavedToTheCache() throws Exception {
        // no image host exists here: the config names an image file
        File image = new File(app.getCacheDir(), "share.png");
        // An 8x8 ARGB bitmap is enough to give the file nonzero bytes, and the file: URI set next
        // makes the app read the image locally.
        Files.write(image.toPath(), BitmapUtils.getBitmapBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        app.getMdrsApplication().setTwitter_share_image_url(Uri.fromFile(image).toString());
        tap(open(ShareFragment.class, null), "share_twitter");

        // The started intent wraps the real share intent under EXTRA_INTENT, which carries both
        // the text and the image stream.
        Intent tweet = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getMdrsApplication().getTwitter_share_text(), tweet.getStringExtra(Intent.EXTRA_TEXT));
        File saved = new File(tweet.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        // The app copies the image into the external cache under a fixed name; comparing File
        // objects checks the path, and the length check shows that bytes were written.
        assertEquals(new File(app.getExternalCacheDir(), "twitter_share_image.png"), saved);
        assertTrue(saved.length() > 0);
    }

    /**
     * Inserting an empty raw contact yields the row id for RAW_CONTACT_ID, and the e-mail data row
     * of the Email MIME type is then linked to it.
     */
    private void addEmailContact(String name, String address) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID,
                ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues())));
        values.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        values.put(Email.ADDRESS, address);
        values.put(Email.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Polls for up to 20 until the list shows exactly count rows, because the list fills only
     * after the fragment has opened.
     */
    private static ListView contacts(InviteEmailFragment invite, int count) throws Exception {
        ListView list = invite.getView().findViewById(R.id.contactsListView);
        await(count + " contacts", 20, () -> list.getCount() == count);
        return list;
    }

    private static void click(InviteEmailFragment invite, int button) {
        // The click runs on the main thread against the current fragment view, so it finds a
        // button even after that view has been made anew.
        onMain(() -> invite.getView().findViewById(button).performClick());
    }

    private static void confirm() throws Exception {
        // Presses the positive button of whichever alert dialog dialog() finds showing.
        onMain(dialog().getButton(DialogInterface.BUTTON_POSITIVE)::performClick);
    }

    @Test
    public void inviteStoresTheNameAndUploadsTheSelectedContacts() throws Exception {
        addEmailContact("Zoe", "zoe@mail.test");
        addEmailContact("adam", "adam@mail.test");
        InviteEmailFragment invite = open(InviteEmailFragment.class, null);
        ListView list = contacts(invite, 2);
        // Rows start out selected, as the email press in the other test goes on without any
        // selection step. Clicking the row view at position 1 unselects that contact, so the
        // upload below holds only Zoe's line.
        onMain(() -> {
            View adam = list.getAdapter().getView(1, null, list);
            adam.performClick();
        });
        click(invite, R.id.emailButton);
        // The email press first asks for a confirmation; after it, the name input dialog shows,
        // and enter types into it.
        confirm();
        enter("Ann Lee");

        assertEquals("Thank you for inviting your friends!", dialogText());
        // The upload is a stored object named invite_emails.txt, made of one name,address line per
        // contact with each line ending in a newline.
        assertEquals("Zoe,zoe@mail.test\n",
                new String(StandIns.commons().getStoredObjects(user).get("invite_emails.txt"), StandardCharsets.UTF_8));
        // The typed name is saved as metadata.fullname on the user record.
        assertEquals("Ann Lee", StandIns.commons().getUser(user).getAsJsonObject("metadata").get("fullname").getAsString());
    }

    @Test
    public void inviteRefusesABlankNameAndNoSelection() throws Exception {
        addEmailContact("Zoe", "zoe@mail.test");
        InviteEmailFragment invite = open(InviteEmailFragment.class, null);
        contacts(invite, 1);
        // back from a screen opened over it, its view is made anew and the list loaded again
        addEmailContact("Bob", "bob@mail.test");
        FragmentContainerActivity host = (FragmentContainerActivity) invite.getActivity();
        // Opening another screen over the invite fragment and pressing back makes its view anew,
        // so the list is loaded again.
        onMain(() -> host.replaceWithFragment(ShareFragment.class.getName(), null, true));
        onMain(host::onBackPressed);
        // The reloaded list now also holds Bob, who was added after the first load.
        contacts(invite, 2);
        click(invite, R.id.emailButton);
        confirm();
        // An empty name is refused with a message, and the refusal stops the invite.
        enter("");
        assertEquals("Please enter your name.", dialogText());

        // The toggle clears the selection, so the next email press stops at once with the
        // selection message and shows no confirmation.
        click(invite, R.id.toggleSelectedContactsButton);
        click(invite, R.id.emailButton);
        assertEquals("Please select at least 50 contacts.", dialogText());
        // Neither refusal stored the invite file.
        assertNull(StandIns.commons().getStoredObjects(user).get("invite_emails.txt"));
    }
}
