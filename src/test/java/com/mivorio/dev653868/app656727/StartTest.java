/*
 * Starts the app the way a launcher would: it asks the package manager for the package's launch
 * intent and loads the activity class named there. That way the manifest's launcher declaration
 * and Application class are checked, not just Activity000. Native graphics mode makes drawing the
 * decor view produce real pixels. The list is found by walking the view tree, so the test does not
 * depend on a view id.
 */
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as its host does: the launcher activity named by the manifest, under the
 * manifest's Application, and writes its screen to target/screens/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherListsTheScreensAndActions() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry of the manifest. If there is
        // none it gives null, and the getComponent call below fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The launch intent is passed on, so the activity sees the same intent it would get at a
        // real start.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs any work posted to the main looper during setup before the list is read.
        ShadowLooper.idleMainLooper();

        ListView list = findList(activity.getWindow().getDecorView());
        assertEquals(7, list.getAdapter().getCount());
        String[] titles = {
                activity.getString(R.string.Audio182504_activity_title),
                activity.getString(R.string.Audio182505_activity_title),
                activity.getString(R.string.Audio182506_activity_title),
                activity.getString(R.string.Audio182507_activity_title),
                activity.getString(R.string.Email23933_title),
                activity.getString(R.string.Market128545_title),
                activity.getString(R.string.Market128546_title)};
        // Titles are joined and then searched with contains, so only their presence is checked,
        // not their order.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.append(list.getAdapter().getItem(i)).append('\n');
        }
        for (String title : titles) {
            assertTrue(title, shown.toString().contains(title));
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the layout done by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
        // constructor throws instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "launcher.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Searches depth first in pre-order and returns the first ListView met, or null if the tree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
