package com.privibex.populer.nolemot;

import android.content.Context;
import android.widget.Toast;

public class GoogleplayLink {

    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1606324856_1b4734dda7_sublink);
        // Amazon store link
        if (MarketLinks.isAmazon()) {
            String asin = MarketLinks.getAmazonAppId(sublink);

            // An empty ID shows a toast, while an alternate market with no URL does nothing at
            // all.
            if (asin.length() > 0) {
                MarketLinks.open(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        }
        // Alternate store link
        else if (MarketLinks.isAlternateMarket()) {
            String url = MarketLinks.getAlternateMarketUrl(context, sublink);
            if (url != null && !url.equals("")) {
                MarketLinks.open(context, url, url);
            }
        }
        else {
            String webSubLink;
            // The web address follows the sublink's prefix. details? or developer? goes under
            // store/apps over http, dev? goes there over https, and anything else goes under
            // store/.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webSubLink = "http://play.google.com/store/apps/" + sublink;
            }
            else if (sublink.startsWith("dev?")) {
                webSubLink = "https://play.google.com/store/apps/" + sublink;
            }
            else {
                webSubLink = "http://play.google.com/store/" + sublink;
            }
            MarketLinks.open(context, "market://" + sublink, webSubLink);
        }

    }
}
