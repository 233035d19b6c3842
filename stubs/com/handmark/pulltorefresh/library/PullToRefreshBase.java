// Stand-in for the pull-to-refresh list base of Chris Banes' Android-PullToRefresh library
// (com.handmark.pulltorefresh.library): only its Mode, the direction a list is pulled to refresh,
// which LoadingLayout reads to pick its labels. The registry holds the library only as an apklib
// whose Mode has other constants.
package com.handmark.pulltorefresh.library;

public abstract class PullToRefreshBase {

    public enum Mode {
        PULL_DOWN_TO_REFRESH,
        PULL_UP_TO_REFRESH,
        BOTH
    }
}
