/*
 * Launches the activity that the launcher intent resolves to, optionally taps through to one
 * screen with open, runs the services the screen started, and renders its window into a PNG. open
 * is also what LauncherTest uses to go from the launcher to a screen.
 */
package velsazo.insurance.faqoflam.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import java.util.List;

/**
 * Starts the app in Robolectric as a user does: launches the LAUNCHER activity of the manifest,
 * or with -Dscreen=NAME taps that screen's entry in the launcher's list, and writes a PNG of what
 * is shown to target/NAME.png. Run: mvn -q test -Dtest=Start [-Dscreen=Custompage826005]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Binders are registered before any activity starts, so the screens' bindService calls
        // find them.
        Services services = new Services().bindScreenServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity answering MAIN with LAUNCHER in this package is used; with none,
        // get(0) throws.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // The intent is passed in, so the activity sees the same intent a launcher would send.
        Activity shown = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        // With no screen property the launcher itself is drawn.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            shown = open(shown, screen);
        }
        // Services the screen started during setup run now; the main looper then idles two seconds
        // of clock so delayed posts run too.
        services.run();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under target relative to the working directory, named after the activity class.
        File png = new File("target", shown.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Shown: " + shown.getTitle() + " -> " + png.getAbsolutePath());
    }

    /** Taps the launcher entry of the named screen and starts the activity it asks for. */
    static Activity open(Activity launcher, String screen) throws Exception {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
        for (int i = 0; i < screens.length; i++) {
            // Matching on the dot plus the name keeps, for example, Page1 from matching an entry
            // ending in ".OtherPage1".
            if (screens[i].endsWith("." + screen)) {
                // performItemClick needs a row view; the id passed is the position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent next = shadowOf(launcher).getNextStartedActivity();
                // Robolectric only records the started intent, so the activity it names is built
                // and set up here.
                return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        throw new IllegalArgumentException("No screen " + screen + " in the launcher");
    }
}
