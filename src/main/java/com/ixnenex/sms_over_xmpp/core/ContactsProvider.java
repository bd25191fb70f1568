package com.ixnenex.sms_over_xmpp.core;

import android.graphics.Bitmap;

import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.contacts.ContactPhotoUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.CachedExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.models.XMPPCacheContainer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Turns the phone contacts the user syncs into what the XMPP side shows: a roster with one buddy
 * per phone number, an available presence for each, and the contact pictures. Each buddy's JID is
 * the number's digits at the app's domain, e.g. "+1 310-123-4567" gives "13101234567@<domain>".
 */
public final class ContactsProvider {

    private static final String TAG = ContactsProvider.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    private static final String KEY_ROSTER_CACHE = "xmpp-cache/roster.xml";
    private static final String KEY_PRESENCES_CACHE = "xmpp-cache/presences.xml";
    private static final String KEY_CONTACT_PICTURE = "xmpp-cache/contact-pictures/%s.png";

    private ContactsProvider() {
    }

    /**
     * Contacts without a phone number are left out, and a number listed under several contacts
     * appears once, under the first. The picture map is keyed by the contact's phone number and
     * holds only the pictures that could be read.
     */
    public static Future<XMPPCacheContainer> generateXMPPCacheContainer(final List<AndroidContact> contacts) {
        Callable<XMPPCacheContainer> callable = new Callable<XMPPCacheContainer>() {
            @Override
            public XMPPCacheContainer call() throws Exception {
                String domain = AppDelegate.getInstance().getMdrsApplication().getDomain();
                Map<String, AndroidContact> contactsByJid = new LinkedHashMap<>();
                for (AndroidContact contact : contacts) {
                    String digits = StringUtils.numbersOnly(contact.getPhoneNumber());
                    if (StringUtils.isBlank(digits)) {
                        continue;
                    }
                    String jid = digits + "@" + domain;
                    if (!contactsByJid.containsKey(jid)) {
                        contactsByJid.put(jid, contact);
                    }
                }

                StringBuilder roster = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
                StringBuilder presences = new StringBuilder("<presences>");
                HashMap<String, Bitmap> contactNumberPictureMap = new HashMap<>();
                for (Map.Entry<String, AndroidContact> entry : contactsByJid.entrySet()) {
                    String jid = StringUtils.escapeXml(entry.getKey());
                    AndroidContact contact = entry.getValue();
                    String name = StringUtils.isBlank(contact.getName()) ? contact.getPhoneNumber() : contact.getName();

                    roster.append(String.format("<item jid=\"%s\" name=\"%s\" subscription=\"both\"><group>Contacts</group></item>",
                            jid, StringUtils.escapeXml(name)));
                    presences.append(String.format("<presence from=\"%s\">", jid));
                    if (!StringUtils.isBlank(contact.getPhoneNumberLabel())) {
                        presences.append(String.format("<status>%s</status>", StringUtils.escapeXml(contact.getPhoneNumberLabel())));
                    }
                    presences.append("</presence>");

                    if (!StringUtils.isBlank(contact.getPictureThumbnailUri())) {
                        Bitmap picture = ContactPhotoUtils.getContactPhoto(contact.getPictureThumbnailUri());
                        if (picture != null) {
                            contactNumberPictureMap.put(contact.getPhoneNumber(), picture);
                        }
                    }
                }
                roster.append("</query>");
                presences.append("</presences>");

                XMPPCacheContainer container = new XMPPCacheContainer();
                container.setRosterCacheXml(roster.toString());
                container.setPresencesCacheXml(presences.toString());
                container.setContactNumberPictureMap(contactNumberPictureMap);
                return container;
            }
        };
        return CachedExecutorService.Instance.submit(callable);
    }

    /**
     * Uploads the roster and the presences, failing the Future when either upload fails, then
     * schedules each picture under its number's digits, which retries on its own.
     */
    public static Future saveXmppCacheContainer(final XMPPCacheContainer container) {
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                MDRSS3Utils.upload(KEY_ROSTER_CACHE, "application/xml", container.getRosterCacheXml(), false);
                MDRSS3Utils.upload(KEY_PRESENCES_CACHE, "application/xml", container.getPresencesCacheXml(), false);

                for (Map.Entry<String, Bitmap> entry : container.getContactNumberPictureMap().entrySet()) {
                    String key = String.format(KEY_CONTACT_PICTURE, StringUtils.numbersOnly(entry.getKey()));
                    MDRSS3Utils.scheduleForUpload(key, "image/png", BitmapUtils.getBitmapBytes(entry.getValue()), false);
                }
                logger.d("xmpp cache saved");
                return null;
            }
        };
        return CachedExecutorService.Instance.submit(callable);
    }
}
