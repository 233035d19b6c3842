// Stand-in for the Facebook SDK's com.facebook.share.widget.MessageDialog: like ShareDialog, but prefers
// the Messenger app as the target of the ACTION_SEND intent.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public final class MessageDialog {

    private static final String MESSENGER_APP = "com.facebook.orca";

    private MessageDialog() {
    }

    public static void show(Activity activity, ShareContent content) {
        ShareDialog.send(activity, content, MESSENGER_APP);
    }
}
