package com.bravotra.sdk.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravotra.sdk.network.HttpRequest;
import com.bravotra.sdk.network.ResponseListener;

/**
 * The ad server. Its address is a setting, the string ADDRESS_KEY in the default shared
 * preferences; with none set every request reports no ad. The server answers an ad request (a GET
 * of the address with the request parameters as its query) with the ad's HTML page, or with an
 * empty body (for example 204) when it has no ad.
 */
public final class AdServer {
    public static final String ADDRESS_KEY = "bravotraAdServer";
    /**
     * The message of a no-fill error, as the ad wrappers recognise it.
     */
    public static final String NO_AD = "No Ad Available";

    public interface Callback {
        void onAd(String page);

        void onNoAd();

        void onError(Exception error);
    }

    public static String getAddress(Context context) {
        String address = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(ADDRESS_KEY, "");
        return address.trim().isEmpty() ? null : address.trim();
    }

    /**
     * Sends request to the server and answers on the main thread.
     */
    public static void requestAd(Context context, AdRequest2 request, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        String address = getAddress(context);
        if (address == null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNoAd();
                }
            });
            return;
        }

        final HttpRequest http = new HttpRequest(request.buildUrl(address));
        http.send(new ResponseListener() {
            @Override
            public void onSuccess(int statusCode) {
                final String page = http.getResponse();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (page == null || page.trim().isEmpty()) {
                            callback.onNoAd();
                        } else {
                            callback.onAd(page);
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }
}
