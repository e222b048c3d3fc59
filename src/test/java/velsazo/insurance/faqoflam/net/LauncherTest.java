/*
 * Checks the launcher screen: its list shows one row per launcher_screens entry, labelled by the
 * screen's title, and tapping a row through Start.open starts that screen, whose Up action goes
 * back to the launcher.
 */
package velsazo.insurance.faqoflam.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsEveryScreenByItsTitle() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
        assertEquals(screens.length, list.getAdapter().getCount());
        // The first row shows the screen's title string, not the raw array entry.
        assertEquals(launcher.getString(R.string.Custompage826005_activity_title), list.getAdapter().getItem(0));
    }

    @Test
    public void choosingAnEntryOpensItsScreenAndUpReturnsToTheLauncher() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start.open taps the row whose entry ends in ".Custompage826007" and sets up the activity
        // that the tap started.
        Activity page = Start.open(launcher, "Custompage826007");
        assertTrue(page instanceof Custompage826007);
        assertEquals(launcher.getString(R.string.Custompage826007_activity_title), page.getTitle());

        // android.R.id.home is the Up item; it must be reported handled, start MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP so activities above an existing launcher are cleared, and finish
        // the page.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }
}
