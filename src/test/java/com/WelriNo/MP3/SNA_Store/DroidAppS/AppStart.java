/*
 * Boots the app as a launcher would, inside one JUnit test. It asks the package manager for this
 * package's launcher activities and starts each through Robolectric. AppHost then runs whatever
 * services the screen started. Finally the decor view is drawn into a bitmap and written as a PNG
 * named after the activity class.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's start, with Robolectric as its host: launches every MAIN/LAUNCHER activity of the
 * manifest as the launcher would, lets the host run what the screen starts, and saves a
 * screenshot of each screen under target/screens. Run by `mvn -B test -Pstart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // One host serves every screen, so services started by an earlier screen stay alive for
        // later ones.
        final AppHost host = new AppHost();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        final List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        final File dir = new File("target/screens");
        // The result of mkdirs is not checked: an existing folder is fine, and a real failure
        // shows up when the PNG is opened for writing.
        dir.mkdirs();
        for (ResolveInfo entry : entries) {
            final Intent intent = new Intent(launcher)
                    .setClassName(host.app, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
            // setup() takes the activity through create, start, resume and visible, so the window
            // is attached and laid out before it is drawn.
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            host.run();
            final View root = activity.getWindow().getDecorView();
            // The size comes from layout; a zero width or height would make createBitmap throw.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            final File file = new File(dir, screen.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot of " + screen.getSimpleName() + ": " + file.getAbsolutePath());
        }
    }
}
