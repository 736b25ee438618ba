/*
 * Builds the app's home activity under Robolectric with native drawing, so the pictures are real
 * renders, while plain HTTP goes to a local FeedbackServer through the JDK proxy properties. It
 * follows each activity started by the one before it and keeps the last one built. That last one's
 * decor view, and a still-showing dialog if there is one, go through save(). The finally block
 * clears both proxy properties and stops the server even when a step throws, so neither outlasts
 * this test in the same JVM.
 */
package com.lorlalin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorlalin.feedbackserver.FeedbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn -B test -Dtest=Start): does the host's part as a device would. It resolves the
 * HOME intent from the manifest, starts that activity, follows the activities it opens, prints
 * which screen is up and saves a picture of it, and of an open dialog, under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FeedbackServer server = new FeedbackServer();
        // The standard http.proxyHost and http.proxyPort properties send java.net HTTP requests to
        // the local server instead of the network.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // resolveActivity answers from the manifest's HOME filters; with none it returns null
            // and the next statement throws.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(home, 0);
            Intent intent = new Intent(home).setClassName(info.activityInfo.packageName,
                    info.activityInfo.name);
            Activity activity = null;
            // At most ten hops: A starting B starting C ends with C in activity. The cap stops a
            // pair of activities that keep starting each other from looping forever.
            for (int i = 0; intent != null && i < 10; i++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, intent).setup().get();
                // Runs work posted during creation, so activities launched from a handler are seen
                // by the next line.
                ShadowLooper.idleMainLooper();
                // The started intent is taken off the shadow's queue; null means this activity
                // opened nothing and ends the loop.
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            String screen = activity.getClass().getSimpleName();
            System.out.println("Screen up: " + activity.getClass().getName());
            save(activity.getWindow().getDecorView(), screen);
            // The latest dialog may already be dismissed, so only a showing one is saved.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog open: " + dialog.getClass().getName());
                save(dialog.getWindow().getDecorView(), screen + "-dialog");
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    private static void save(View view, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gives a 1x1 picture.
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Saved " + file.getPath() + " (" + width + "x" + height + ")");
    }
}
