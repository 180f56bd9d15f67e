/*
 * Robolectric tests of the app shell, mostly driven through the launcher activity Activity000,
 * which each test builds fresh. A row tap goes through performItemClick, and the test reads back
 * the intent the click started from the shadow activity's queue. openUri and extractAmazonId are
 * called directly, with the package manager's resolve table set up by hand. Each custom view is
 * built with an AttributeSet from Robolectric, and the test checks what the view made of those
 * attributes.
 */
package com.mivorio.dev653868.app656727;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app shell: launcher entries and their intents, store-link fallback, Up to the launcher and
 * the custom views' attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * setup() runs the whole start sequence up to a visible, resumed activity, so the list is
     * inflated and has its adapter before any test reads it.
     */
    private static Activity000 launcher() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    /**
     * A null view is passed, and the position doubles as the row id. Each call takes one intent
     * off the shadow's queue and gives null if the click started nothing, so tests that tap twice
     * see each result separately.
     */
    private static Intent tap(Activity000 activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.dashboard_list);
        list.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherListsSevenEntriesAndStartsAScreen() {
        Activity000 activity = launcher();
        ListView list = (ListView) activity.findViewById(R.id.dashboard_list);
        // Rows by position: 0 to 3 are the four Audio screens, 4 is the email entry, and 5 and 6
        // are the two store links. The later taps rely on this order.
        assertEquals(7, list.getAdapter().getCount());
        // Adapter items are compared with equals against the title strings, so the adapter must
        // hold the titles themselves, not wrappers around them.
        assertEquals(activity.getString(R.string.Audio182506_activity_title), list.getAdapter().getItem(2));
        assertEquals(activity.getString(R.string.Market128546_title), list.getAdapter().getItem(6));

        Intent screen = tap(activity, 2);
        assertEquals(Audio182506.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void emailEntrySendsTheMessageFromTheStrings() {
        Activity000 activity = launcher();
        Intent mail = tap(activity, 4);
        String address = activity.getString(R.string.Email23933_address);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Uri.fromParts builds an opaque mailto uri from the address, so the entry has to build
        // its data the same way to compare equal.
        assertEquals(Uri.fromParts("mailto", address, null), mail.getData());
        assertEquals(address, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.Email23933_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email23933_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeEntriesOpenThePlayLinks() {
        Activity000 activity = launcher();
        Intent rate = tap(activity, 5);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://" + activity.getString(R.string.Market128545_sublink), rate.getDataString());

        Intent more = tap(activity, 6);
        assertEquals("market://" + activity.getString(R.string.Market128546_sublink), more.getDataString());
    }

    @Test
    public void openUriFallsBackWhenNoActivityHandlesTheUri() {
        Activity000 activity = launcher();
        // With checkActivities on, a startActivity for an intent that nothing resolves throws
        // instead of being recorded. That failure is what drives openUri to its fallback.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String uri = "market://details?id=x.y";
        String fallback = "http://play.google.com/store/apps/details?id=x.y";
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "test.browser";
        handler.activityInfo.name = "test.browser.Main";
        // Only the http fallback resolves at first; the market uri has no handler yet.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), handler);

        IntentHelper.openUri(activity, uri, fallback);
        assertEquals(fallback, shadowOf(activity).getNextStartedActivity().getDataString());
        // The empty queue shows the failed market attempt left no started intent, so one openUri
        // call starts exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once an app handles the market uri, the fallback is not used.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler);
        IntentHelper.openUri(activity, uri, fallback);
        assertEquals(uri, shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void amazonIdIsTheAppPathOfADetailsLink() {
        // The id value is cut at the first '&', so "hl=en" is dropped. A link that is not a
        // details link, or one with an empty id, gives the empty string rather than null.
        assertEquals("android?p=com.example.app", IntentHelper.extractAmazonId("details?id=com.example.app&hl=en"));
        assertEquals("", IntentHelper.extractAmazonId("developer?id=Mivorio"));
        assertEquals("", IntentHelper.extractAmazonId("details?id="));
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        // Only create and postCreate run, so the action bar state checked below is set up by those
        // steps alone.
        ActivityController<Audio182504> controller =
                Robolectric.buildActivity(Audio182504.class).create().postCreate(null);
        Audio182504 screen = controller.get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(screen.getString(R.string.Audio182504_activity_title),
                screen.getSupportActionBar().getTitle().toString());

        // A home item stands for the Up arrow; returning true means the screen handled the
        // selection itself.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Up both starts the launcher and finishes the current screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void themeHelperKnowsTheActiveTheme() {
        MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();
        assertTrue(helper.isThemeActive(RuntimeEnvironment.getApplication(), "material"));
        assertTrue(!helper.isThemeActive(RuntimeEnvironment.getApplication(), "holo"));
    }

    @Test
    public void slidingPanelAndTintableImageViewReadTheirAttributes() {
        Application app = RuntimeEnvironment.getApplication();
        // The duration attribute arrives as the string "500" and must end up as the int 500. The
        // value is read by reflection, so renaming the private field animationDuration breaks this
        // test.
        AttributeSet panelAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(app, panelAttrs);
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "animationDuration"));

        AttributeSet tintAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        TintableImageView image = new TintableImageView(app, tintAttrs);
        // "#ff00ff00" is opaque green in ARGB, and the view is expected to apply it through an
        // SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableWithinTheAncestorCap() {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchSize, "1")
                .addAttribute(R.attr.parentViewId, "@id/dashboard_list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // The ancestor is never measured or laid out, so the 400 used for the cap can only come
        // from its layout params. It carries the id that parentViewId names.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.dashboard_list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        ancestor.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 100 by 50 drawable gives a 2:1 aspect ratio.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);

        // Width 300 is capped to 400 * 0.5 = 200, so the height is 200 * 50 / 100.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Width keeps the EXACTLY spec of 300; only the height follows the capped width.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
