/*
 * Opens a store listing whose link suffix comes from a string resource, choosing the link form by
 * the device type that StoreLauncher reports. Each branch gives openStore a primary link and a
 * fallback link.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market124800{
    public void runIntent(Context context) {
        final Context ctx = context.getApplicationContext();
        Resources res = ctx.getResources();
        String subLink = res.getString(R.string.Market124800_sublink);

        if (StoreLauncher.isAmazonDevice()) {
            String appId = IntentUtils.extractAppId(subLink);
            // An empty app id shows an error toast instead of opening anything.
            if (appId.length() > 0) {
                StoreLauncher.openStore(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.isSamsungDevice()) {
            String storeLink = IntentUtils.resolveStoreLink(context, subLink);
            // A null or empty resolved link does nothing, with no message.
            if (storeLink != null && !storeLink.equals("")) {
                StoreLauncher.openStore(context, storeLink, storeLink);
            }
        } else {
            String link = "market://" + subLink;
            String backupLink;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                backupLink = "http://play.google.com/store/apps/" + subLink;
            } else {
                if (subLink.startsWith("dev?")) {
                    backupLink = "https://play.google.com/store/apps/" + subLink;
                } else {
                    backupLink = "http://play.google.com/store/" + subLink;
                }
            }

            StoreLauncher.openStore(context, link, backupLink);
        }
    }
}
