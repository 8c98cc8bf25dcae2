/*
 * Chooses which store backend the app uses. getBillingMethod reads the market_id integer resource
 * once and caches the result in a static field, and getInstance builds a new provider for that
 * cached method. getInstance reads only the cache, so getBillingMethod must have run first;
 * otherwise no branch matches and null is returned after an error log.
 */
package com.garsavex.billing;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.util.Locale;

public class BillingFactory {

    private static BillingMethod mBillingMethod;

    public enum BillingMethod {
        GOOGLE_PLAY,
        AMAZON_APPSTORE,
        SAMSUNG_GALAXY_APPS;

        @Override
        public String toString() {
            // Builds the display name from the constant: GOOGLE_PLAY is lowercased to google_play,
            // split at underscores into google and play, each part is passed through capitalize,
            // and the parts are joined with a space.
            String lowerCaseName = name().toLowerCase(Locale.US);
            String[] nameParts = StringUtils.split(lowerCaseName, '_');
            int partsLength = nameParts.length;
            for (int i = 0; i < partsLength; i++) {
                nameParts[i] = StringUtils.capitalize(nameParts[i]);
            }

            return StringUtils.join(nameParts, " ");
        }
    }


    public static BillingMethod getBillingMethod(Context context) {
        if(mBillingMethod == null) {
            // Market id 3 selects Amazon and 4 selects Samsung; every other value, including
            // unknown ones, falls back to Google Play.
            switch (context.getResources().getInteger(R.integer.market_id)) {
                case 3:
                    mBillingMethod = BillingMethod.AMAZON_APPSTORE;
                    break;
                case 4:
                    mBillingMethod = BillingMethod.SAMSUNG_GALAXY_APPS;
                    break;

                default:
                    mBillingMethod = BillingMethod.GOOGLE_PLAY;
            }
        }

        return mBillingMethod;
    }


	public static BillingProvider getInstance() {
	    BillingProvider provider = null;


        TwLog.v(BillingProvider.class, "DDEBUG Configured market: " + mBillingMethod);
        if(mBillingMethod == BillingMethod.GOOGLE_PLAY) {
            provider = new GoogleProviderV3();
        } else if(mBillingMethod == BillingMethod.AMAZON_APPSTORE) {
            provider = new AmazonProvider();
        } else if(mBillingMethod == BillingMethod.SAMSUNG_GALAXY_APPS) {
            provider = new SamsungProvider();
        } else {
            TwLog.e(BillingProvider.class, "No billing provider found for billing method " + mBillingMethod);
        }

        return provider;
	}
	
	
}
