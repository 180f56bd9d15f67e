/*
 * Static helpers that start activities for mail, links and store pages. Every launch goes through
 * start(), which turns a missing handler into a false result instead of an exception, and this
 * lets openUri try a fallback. The market flags are compile-time constants that callers query.
 */
package com.mivorio.dev653868.app656727;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the e-mail and store intents. This is a Play build: the Amazon and alternate store
 * flavours are off.
 */
public final class IntentHelper {
    private static final boolean AMAZON_MARKET = false;
    private static final boolean ALTERNATE_MARKET = false;
    private static final String DETAILS_PREFIX = "details?id=";

    private IntentHelper() {
    }

    static void sendEmail(Context context, String address, String subject, String text) {
        // Pairing a mailto URI with ACTION_SENDTO limits the choice to mail apps, and the address
        // is also put in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent);
    }

    /**
     * Views uri, or fallbackUri when no activity handles uri.
     */
    static void openUri(Context context, String uri, String fallbackUri) {
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)))) {
            // If no activity handles the fallback either, the failure is ignored.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
        }
    }

    static boolean isAmazonMarket() {
        return AMAZON_MARKET;
    }

    static boolean isAlternateMarket() {
        return ALTERNATE_MARKET;
    }

    /**
     * The Amazon app path for a "details?id=PACKAGE" sublink ("android?p=PACKAGE"), or "" for any
     * other sublink.
     */
    static String extractAmazonId(String sublink) {
        // Example: "details?id=com.x.y&hl=en" gives "android?p=com.x.y", while "details?id=&x"
        // gives "" because the id is empty.
        if (!sublink.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String id = sublink.substring(DETAILS_PREFIX.length());
        int end = id.indexOf('&');
        if (end >= 0) {
            id = id.substring(0, end);
        }
        return (id.length() > 0) ? "android?p=" + id : "";
    }

    /**
     * No alternate store is configured in this build, so there is no URL.
     */
    static String getAlternateMarketUrl(Context context, String sublink) {
        return null;
    }

    /**
     * False when no activity handles the intent.
     */
    private static boolean start(Context context, Intent intent) {
        // Only ActivityNotFoundException is caught; any other exception from the launch
        // propagates.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
