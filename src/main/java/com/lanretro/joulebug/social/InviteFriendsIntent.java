/*
 * Builds a plain-text invitation share: an ACTION_SEND intent whose subject and message come from
 * string resources, with the app name and download link filled in, wrapped in a chooser titled
 * with invite_via. The setters change the extras of the inner intent that the chooser wraps.
 */
package com.lanretro.joulebug.social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

public class InviteFriendsIntent {

    public static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Holds the shared content; finalIntent is the chooser built around it.
     */
    private final Intent defaultIntent;
    private final Intent finalIntent;


    private final Resources resources;

    private String emailSubject;

    /**
     * Null until setEmailContents is called.
     */
    private String emailBody;

    private String smsBody;

    public InviteFriendsIntent(Activity context) {

        resources = context.getResources();
        // Each "APP_NAME" becomes the app_name string; text without the placeholder is used as it
        // is.
        emailSubject = resources.getString(com.lanretro.joulebug.pbj.carebug.R.string.invite_challenge_email_subject)
                .replace("APP_NAME",
                        resources.getString(com.lanretro.joulebug.pbj.carebug.R.string.app_name));
        // A body such as "Try APP_NAME: DOWNLOAD_URL" has both placeholders replaced, with
        // app_name and app_download_url.
        smsBody = resources.getString(com.lanretro.joulebug.pbj.carebug.R.string.jb_share_sms_body)
                .replace("APP_NAME",
                        resources.getString(com.lanretro.joulebug.pbj.carebug.R.string.app_name))
                .replace("DOWNLOAD_URL",
                        resources.getString(com.lanretro.joulebug.pbj.carebug.R.string.app_download_url));
        defaultIntent = new Intent(Intent.ACTION_SEND);
        defaultIntent.setType(MIME_TEXT_PLAIN);
        defaultIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
        defaultIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        finalIntent = Intent.createChooser(defaultIntent,
                resources.getString(com.lanretro.joulebug.pbj.carebug.R.string.invite_via));
    }

    // getters && setters
    public Intent getFinalIntent() {
        return finalIntent;
    }

    /**
     * The subject is sent as EXTRA_SUBJECT and the body as EXTRA_HTML_TEXT, which email apps read;
     * EXTRA_TEXT stays the share message.
     */
    public void setEmailContents(String subject, String body) {

        emailSubject = subject;
        emailBody = body;
        defaultIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        defaultIntent.putExtra(Intent.EXTRA_HTML_TEXT, emailBody);
    }

    public void setSmsContents(String smsBody) {
        // Replaces EXTRA_TEXT, the message that share targets show.
        this.smsBody = smsBody;
        defaultIntent.putExtra(Intent.EXTRA_TEXT, this.smsBody);
    }
}
