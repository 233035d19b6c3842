// Stand-in for the Facebook SDK's com.facebook.share.model.ShareContent: the common type of what
// ShareDialog and MessageDialog can share (ShareLinkContent, SharePhotoContent).
package com.facebook.share.model;

public abstract class ShareContent {

    ShareContent() {
    }
}
