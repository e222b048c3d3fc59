/*
 * Builds the home screen in code. It reads screen class names from a string array, shows each
 * activity's label in a list and starts the class of the row that is tapped. The label and class
 * arrays share indexes, which is how a tapped position leads back to its screen.
 */
package velsazo.insurance.faqoflam.net;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one chosen.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private String[] screens;

    @Override
    protected void setContentView() {
        // Kept in a field because onItemClick maps the tapped position back to a class name.
        screens = getResources().getStringArray(R.array.launcher_screens);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++) {
            try {
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, screens[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A name with no matching activity is shown as it is.
                titles[i] = screens[i];
            }
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
