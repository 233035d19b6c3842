package com.bravotra.admob;

import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.bravotra.sdk.request.AdRequest2;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class AdMobUtils {

    public static Point parseAdSize(final AdSize adMobSize) {
        try {
            return new Point(
                    Integer.parseInt(adMobSize.toString().split("x")[0]),
                    Integer.parseInt(adMobSize.toString().split("x")[1].split("_")[0]));
        } catch (Exception e) {
            Log.e("adapter", "BravoTra AdMob Adaptor >> parse adMob size", e);
            return null;
        }
    }

    public static AdRequest2 buildRequestParams(final MediationAdRequest mediationAdRequest) {
        AdRequest2 request = new AdRequest2();

        if(mediationAdRequest == null) return request;

        if (mediationAdRequest.getLocation() != null){
            Location l = mediationAdRequest.getLocation();
            request.put("latitude", l.getLatitude());
            request.put("longitude", l.getLongitude());
        }

        if (mediationAdRequest.getKeywords() != null) {
            request.put("demo_keywords", mediationAdRequest.getKeywords().toString());
        }

        int age = 0;

        if (mediationAdRequest.getBirthday() != null) {
            Calendar birth = new GregorianCalendar();
            birth.setTime(mediationAdRequest.getBirthday());

            Calendar now = new GregorianCalendar();
            age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);

            if(birth.get(Calendar.MONTH) > now.get(Calendar.MONTH))
                age--;
            else if(birth.get(Calendar.MONTH) == now.get(Calendar.MONTH) && birth.get(Calendar.DATE) > now.get(Calendar.DATE ))
                age--;
        }

        if (age > 0) request.put("demo_age", age);

        if(mediationAdRequest.getGender() == AdRequest.GENDER_FEMALE)
            request.put("demo_gender", "female");
        else if(mediationAdRequest.getGender() == AdRequest.GENDER_MALE)
            request.put("demo_gender", "male");

        return request;
    }
}
