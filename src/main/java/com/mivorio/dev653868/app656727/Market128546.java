package com.mivorio.dev653868.app656727;

import android.widget.Toast;

public class Market128546 {

    public void runIntent(android.content.Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market128546_sublink);
        if(IntentHelper.isAmazonMarket())
        {
            String amazonId = IntentHelper.extractAmazonId(sublink);

            // When no Amazon id can be extracted from the sublink, a toast reports that the link
            // could not be opened.
            if(amazonId.length() > 0)
            {
                String uri = "amzn://apps/" + amazonId;
                String legacyUri = "http://www.amazon.com/gp/mas/dl/" + amazonId;

                IntentHelper.openUri(context, uri, legacyUri);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(IntentHelper.isAlternateMarket())
        {
            String alternateMarketUrl = IntentHelper.getAlternateMarketUrl(context, sublink);

            // When the URL is null or empty, nothing is opened and the user gets no feedback.
            if(alternateMarketUrl != null && !alternateMarketUrl.equals(""))
                IntentHelper.openUri(context, alternateMarketUrl, alternateMarketUrl);
        }
        else
        {
            String uri = "market://" + sublink;
            String legacyUri;

            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                legacyUri = "http://play.google.com/store/apps/" + sublink;
            } else {
                legacyUri = "http://play.google.com/store/" + sublink;
            }

            IntentHelper.openUri(context, uri, legacyUri);
        }
    }
}
