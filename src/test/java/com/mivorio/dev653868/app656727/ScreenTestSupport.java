/*
 * Gives the screen tests a shared fixture: the Robolectric application, a local HTTP server on the
 * port BASE names, and real AudioCacheService and AudioService instances registered so that a
 * screen's bindService gets these very objects. Started services do not run by themselves here, so
 * the helpers pop intents off the shadow application's started-service queue with started() and
 * deliver them by hand, to AudioService through toService() or to a fresh playlist manager through
 * manage(). The view helpers measure and lay out the RecyclerView at a fixed size before reading
 * rows. The dialog helpers pump the main looper until the screen has shown what the test expects.
 * setUp must run before any helper, since app, audio and cache stay null until then.
 */
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setup and helpers of the screen tests. AudioService and AudioCacheService are real and bound
 * through Robolectric; a test runs each intent a screen starts on its service.
 */
public abstract class ScreenTestSupport {
    /**
     * Prefix of the package-qualified action and extra names the screens send; A and PLAY build
     * AudioService actions from it, e.g. A + "PAUSE".
     */
    static final String P = "com.mivorio.dev653868.app656727.";
    /**
     * startServer binds the same port, 8632, so the URIs registered in setUp and expected by the
     * tests point at it.
     */
    static final String BASE = "http://127.0.0.1:8632/";
    static final String A = P + "audio.action.";
    static final String PLAY = A + "PLAY";

    /** The asset a screen's first row plays besides daybreak.ogg; its media info is registered. */
    private final String firstAsset;

    protected Application app;
    protected AudioService audio;
    protected AudioCacheService cache;
    /**
     * Stays null when the port was already bound, so tearDown leaves alone a server this test did
     * not start.
     */
    private HttpServer server;

    protected ScreenTestSupport(String firstAsset) {
        this.firstAsset = firstAsset;
    }

    /**
     * The stub server (stubs/server, default package) on the port the arrays name, unless one runs;
     * null if one already runs.
     */
    static HttpServer startServer() throws Exception {
        try {
            // The class is reached by reflection because it lives in the default package, which
            // cannot be imported. Reflection wraps any exception thrown by start in
            // InvocationTargetException, so the cause is what gets inspected.
            return (HttpServer) Class.forName("StubServer").getMethod("start", int.class, File.class)
                    .invoke(null, 8632, new File("stubs/www"));
        } catch (InvocationTargetException e) {
            // Only a BindException, meaning the port is already taken, is swallowed; any other
            // failure of start propagates out of setUp.
            if (!(e.getCause() instanceof BindException)) {
                throw e;
            }
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        // The cache service is created and registered before AudioService, so any bind with an
        // AudioCacheService intent connects straight to this instance instead of creating another.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        newAudioService();
        // Assets are opened by file descriptor, so this transform turns each descriptor source
        // into "asset@" plus its offset. asset() builds the same key, which lets media info be
        // registered for assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each source gets a 5000 ms duration here. That is why the tests see a seek bar maximum
        // of 5000 and a track that ends after five seconds of looper time.
        for (String source : new String[]{asset(firstAsset), asset("daybreak.ogg"), BASE + "live/",
                BASE + "harbour.ogg", BASE + "meadow.ogg"}) {
            media(source);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A fresh AudioService, bound by the screens with the START action. */
    protected void newAudioService() {
        // Replacing the field and registering the new binding means screens opened afterwards bind
        // to this instance. Only a bind intent carrying the START action is routed to it.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(A + "START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audio));
    }

    /** The player's data source key of an asset (it is opened by file descriptor). */
    protected String asset(String name) throws Exception {
        // Only the start offset is needed, which matches the key the transform in setUp produces;
        // try-with-resources closes the descriptor.
        try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
            return "asset@" + afd.getStartOffset();
        }
    }

    protected static void media(String source) {
        // Uses Robolectric's MediaInfo(duration, preparationDelay): 5000 ms long and prepared with
        // no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    protected static void idle() {
        // Runs what is due on the main looper without advancing its clock; delayed posts stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pops the started services up to the one with this action or class. */
    protected Intent started(String actionOrClass) {
        Intent intent;
        // Intents before the match are dropped for good, so later calls never see them. The match
        // is on the action or on the component's class name, e.g. SetRingtoneService's name. When
        // the queue runs dry, the assertion fails with the name sought as its message.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(actionOrClass, intent);
        } while (!actionOrClass.equals(intent.getAction())
                && !actionOrClass.equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Runs the screen's next request with this action (LOAD, EXPAND) on a new playlist manager of
     * that screen: under Robolectric a started IntentService does not run by itself.
     */
    protected void manage(Class<? extends Activity> type, String action) {
        // E.g. for Audio182505 and LOAD the action is P +
        // "Audio182505.PlaylistManager.action.LOAD".
        Intent intent = started(P + type.getSimpleName() + ".PlaylistManager.action." + action);
        // Each screen has its own manager class, and any type other than the first three falls to
        // Audio182507's. onHandleIntent runs on the test thread, and the idle afterwards delivers
        // what the manager posted back to the screen.
        if (type == Audio182504.class) {
            Robolectric.buildService(Audio182504_PlaylistManager.class).create().get().onHandleIntent(intent);
        } else if (type == Audio182505.class) {
            Robolectric.buildService(Audio182505_PlaylistManager.class).create().get().onHandleIntent(intent);
        } else if (type == Audio182506.class) {
            Robolectric.buildService(Audio182506_PlaylistManager.class).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(Audio182507_PlaylistManager.class).create().get().onHandleIntent(intent);
        }
        idle();
    }

    /** A started screen's LOAD; with no list saved yet (PLAYLIST_NOT_LOADED) its EXPAND too. */
    protected void loadOrExpand(Class<? extends Activity> type) {
        // Checked before LOAD runs, so it reflects whether an earlier open saved the list. Without
        // it the screen answers LOAD with an EXPAND request, which is then the next intent to pop.
        boolean saved = app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists();
        manage(type, "LOAD");
        if (!saved) {
            manage(type, "EXPAND");
        }
    }

    /** Runs the screen's next request with this action on AudioService. */
    protected Intent toService(String action) {
        Intent intent = started(action);
        // A request matched by action alone but addressed elsewhere fails here. onStartCommand
        // then runs with flags 0 and start id 1 on the registered service.
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        audio.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    protected static View row(Activity screen, int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView has no view holders. At 480 by 800 several
        // rows exist, but a position that was not laid out yields a null holder and itemView
        // throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses "Go to the current track" and returns the last whole row of a 200-pixel-high list. */
    protected static int goToCurrentTrack(Activity screen) {
        // The menu action moves the list. Laying it out only 200 pixels high then shows whether
        // the current track ended up in view, e.g. 3 after row 3 is played.
        options(screen).performIdentifierAction(R.id.goto_current_track, 0);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 200);
        return ((LinearLayoutManager) recycler.getLayoutManager()).findLastCompletelyVisibleItemPosition();
    }

    protected Intent tap(Activity screen, int position) {
        row(screen, position).performClick();
        // A row click is expected to start AudioService with PLAY; returning the intent lets a
        // test read its TRACK_INDEX.
        return toService(PLAY);
    }

    protected static String cacheText(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_cache)).getText().toString();
    }

    protected static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    protected static String[] titles(Activity screen) {
        PlaylistAdapter adapter = adapter(screen);
        String[] titles = new String[adapter.getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            // Titles come from the adapter's items, not from views, so rows that were never laid
            // out count too.
            titles[i] = adapter.getItem(i).title;
        }
        return titles;
    }

    /** The text shown in a screen's or a dialog's view. */
    protected static String text(Object shown, int id) {
        // Anything that is not an Activity is cast to Dialog, so any other object throws
        // ClassCastException.
        View view = (shown instanceof Activity) ? ((Activity) shown).findViewById(id) : ((Dialog) shown).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    protected static Menu options(Activity screen) {
        // The menu is taken from the toolbar, where the screens put their options.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    protected static void choose(Activity screen, int id) {
        options(screen).performIdentifierAction(id, 0);
        idle();
    }

    /** Long-presses the row, picks the entry of this group if offered and returns the groups offered. */
    protected static Set<Integer> rowMenu(Activity screen, int position, int group) {
        // Fails unless a long-click listener consumed the press.
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        Set<Integer> groups = new HashSet<>();
        int pick = -1;
        for (int i = 0; i < items.getCount(); i++) {
            int id = ((MenuItem) items.getItem(i)).getGroupId();
            // If several entries share the group, the last of them is picked.
            pick = (id == group) ? i : pick;
            groups.add(id);
        }
        // With no entry of that group the menu is only dismissed, so a test can learn which groups
        // a row offers without triggering any entry.
        if (pick < 0) {
            menu.dismiss();
        } else {
            shadowOf(menu).clickOnItem(pick);
        }
        idle();
        return groups;
    }

    /** Waits for the lookup thread; the progress dialog (3) gives way to the track info dialog (2). */
    protected static Dialog trackInfo(Activity screen) throws InterruptedException {
        ShadowActivity shadow = shadowOf(screen);
        // Polls up to 1000 times at 10 ms, about ten seconds, because the lookup runs off the main
        // thread. Each round idles the looper so the result it posts is handled; valueOf(2).equals
        // also copes with no dialog shown yet.
        for (int n = 0; !Integer.valueOf(2).equals(shadow.getLastShownDialogId()); n++) {
            assertTrue("no track info", n < 1000);
            Thread.sleep(10);
            idle();
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The dialog shown just before the info dialog must be the progress dialog, and dialog 3
        // must already be gone.
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        assertNull(shadow.getDialogById(3));
        return shadow.getDialogById(2);
    }

    /**
     * Recreates the screen while the row's lookup waits and before its list is loaded again. The
     * progress dialog is shown again as Android restores it (Robolectric keeps no managed dialogs
     * across recreation), and starts the lookup over.
     */
    protected static Activity recreateDuringLookup(ActivityController<? extends Activity> shown, int position) {
        // A no-op executor keeps the row menu's AsyncTask from ever running, so the lookup is
        // still pending at recreation. reset restores the normal executor before the new screen
        // starts the lookup over.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        rowMenu(shown.get(), position, 6);
        ShadowPausedAsyncTask.reset();
        Activity screen = shown.recreate().get();
        screen.showDialog(3);
        return screen;
    }

    /** Whether the user lets the app write system settings (Settings.System.canWrite). */
    protected void writeSettings(int mode) {
        // Tests set MODE_ERRORED to make a screen ask for this setting and MODE_ALLOWED to stand
        // for the user's consent.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }
}
