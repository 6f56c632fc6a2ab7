package osa.ora.quran;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: sets QuranActivity going as Android's launcher would, under Robolectric, which
 * stands in for the phone, and prints what the screen holds. Run by README's start command; its
 * name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchQuran {

    @Test
    public void launch() {
        // This is the intent a launcher sends, so onCreate starts as on a phone.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume and makes it visible.
        QuranActivity activity = Robolectric.buildActivity(QuranActivity.class, launcher).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        System.out.println("Sora list (" + list.getCount() + " rows):");
        for (int i = 0; i < list.getCount(); i++) {
            // The list is never laid out here, so rows are built by the adapter rather than read
            // with getChildAt.
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox1);
            System.out.println("  sora " + list.getItemAtPosition(i) + (box.isChecked() ? "  [x] memorized" : "  [ ]"));
        }
    }
}
