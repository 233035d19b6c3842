package com.bravotra.sdk.request;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.bravotra.sdk.utils.DeviceIdentity;
import com.bravotra.sdk.utils.DisplayUtils;
import com.bravotra.sdk.utils.TimeUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one ad request, as text. They go to the ad server as the query of the ad
 * URL, and to an ad script as a JSON object.
 */
public class AdRequest2 {
    private final HashMap<String, String> params;
    private String logTag = "core";

    public AdRequest2() {
        params = new HashMap<>();
    }

    public AdRequest2(HashMap<String, String> params) {
        this.params = new HashMap<>(params);
    }

    /**
     * A null value leaves the parameter out.
     */
    public final void put(String key, Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
    }

    public final HashMap<String, String> getParams() {
        return new HashMap<>(params);
    }

    /**
     * The URL of the ad script at url, with the parameters as its query.
     */
    public final String toUrl(String url) {
        return buildUrl(url);
    }

    /**
     * The URL of the ad page at requestUrl, with the parameters added to its query.
     */
    public final String buildUrl(String requestUrl) {
        Uri.Builder builder = Uri.parse(requestUrl).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        String url = builder.build().toString();
        Log.d(logTag, "Ad request: " + url);
        return url;
    }

    public final Object toParams() {
        return new JSONObject(params);
    }

    /**
     * Adds what the server knows the device by: its advertising id (once DeviceIdentity has it),
     * the app, the screen size in dp and the time.
     */
    public final void setContext(Context context) {
        DeviceIdentity.getInstance(context);
        put("device_id", DeviceIdentity.getDeviceId());
        put("app_id", context.getPackageName());
        Point screen = DisplayUtils.getScreenSize(context);
        put("screen_width", screen.x);
        put("screen_height", screen.y);
        put("timestamp", TimeUtil.getTimestamp());
    }

    /**
     * The ad size in dp and the placement it is for; logTag names the requests in the log.
     */
    public final void setParams(int width, int height, String placementId, String logTag) {
        put("width", width);
        put("height", height);
        put("placement_id", placementId);
        if (logTag != null) {
            this.logTag = logTag;
        }
    }
}
