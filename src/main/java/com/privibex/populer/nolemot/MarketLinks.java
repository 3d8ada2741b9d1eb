package com.privibex.populer.nolemot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for the device at hand: Amazon's store on Amazon devices, Huawei's AppGallery on
 * Huawei devices, Google Play elsewhere. Store sublinks are Google Play's, such as
 * "details?id=com.example.app".
 */
final class MarketLinks {

    private MarketLinks() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isAlternateMarket() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Returns the Amazon store's path of the app a "details?" sublink names, or "" for any other
     * sublink.
     */
    static String getAmazonAppId(String sublink) {
        String packageName = getPackageName(sublink);
        return packageName != null ? "android?p=" + packageName : "";
    }

    /**
     * Returns the AppGallery link of the app a "details?" sublink names, or null for any other
     * sublink.
     */
    static String getAlternateMarketUrl(Context context, String sublink) {
        String packageName = getPackageName(sublink);
        return packageName != null ? "appmarket://details?id=" + packageName : null;
    }

    private static String getPackageName(String sublink) {
        if (sublink.startsWith("details?")) {
            String packageName = Uri.parse("market://" + sublink).getQueryParameter("id");
            if (packageName != null && packageName.length() > 0) {
                return packageName;
            }
        }
        return null;
    }

    /**
     * Opens uri; when nothing handles it, opens webUrl; when nothing handles that either, says so
     * in a toast.
     */
    static void open(Context context, String uri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
