// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog: hands the content on as an
// ACTION_SEND intent started from the activity, to the Facebook app when it takes the intent, else
// through the system chooser. A link goes as text (title as subject, description and URL as text);
// photos go as image streams, stored through MediaStore to get content:// URIs the target can read.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public final class ShareDialog {

    private static final String FACEBOOK_APP = "com.facebook.katana";

    private ShareDialog() {
    }

    /** Links and photos can always be handed on. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType)
                || SharePhotoContent.class.isAssignableFrom(contentType);
    }

    public static void show(Activity activity, ShareContent content) {
        send(activity, content, FACEBOOK_APP);
    }

    /** Also used by MessageDialog. Throws IllegalArgumentException / IllegalStateException on failure. */
    static void send(Activity activity, ShareContent content, String preferredPackage) {
        Intent intent;
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            StringBuilder text = new StringBuilder();
            if (link.getContentDescription() != null) {
                text.append(link.getContentDescription());
            }
            if (link.getContentUrl() != null) {
                text.append(text.length() > 0 ? "\n" : "").append(link.getContentUrl());
            }
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            if (link.getContentTitle() != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, link.getContentTitle());
            }
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        } else if (content instanceof SharePhotoContent) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                uris.add(store(activity, photo.getBitmap()));
            }
            if (uris.isEmpty()) {
                throw new IllegalArgumentException("No photo to share");
            }
            if (uris.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType("image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            throw new IllegalArgumentException("Cannot share " + content);
        }
        Intent direct = new Intent(intent).setPackage(preferredPackage);
        if (direct.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(direct);
        } else {
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }

    private static Uri store(Activity activity, Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("SharePhoto without a bitmap");
        }
        String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
                "share_" + System.currentTimeMillis(), null);
        if (url == null) {
            throw new IllegalStateException("Cannot store the photo to share");
        }
        return Uri.parse(url);
    }
}
