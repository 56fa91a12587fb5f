/*
 * Robolectric tests of MainActivity and the database viewer it opens. They check that each resume
 * appends another id and email pair to the text view, that the stored installer is found by id
 * under an Egyptian Arabic locale, and that the settings menu item starts AndroidDatabaseManager,
 * whose table spinner can show the installer row.
 */
package net.rallalia.mobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import net.rallalia.mobi.database.entities.InstallerDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachResumeStoresAnInstallerAndListsTheStoredEmails() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView users = (TextView) main.get().findViewById(R.id.txtUsers);
        // setup runs onResume once, so the text is a leading newline followed by one id line and
        // one email line.
        assertEquals("\n1\ninstaller@test.example", users.getText().toString());
        // A second resume appends a second pair, id 2, while getInstallers afterwards still
        // reports one entry.
        main.pause().resume();
        assertEquals("\n1\ninstaller@test.example\n2\ninstaller@test.example", users.getText().toString());
        assertEquals(1, InstallerDAO.getInstallers().size());
        main.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void theStoredInstallerIsFoundByItsIdOnADeviceWithArabicDigits() {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        InstallerDAO installer = new InstallerDAO();
        // Expects select(0) to return 1 and to load the stored email into this object.
        assertEquals(1, installer.select(0));
        assertEquals("installer@test.example", installer.getEmail());
    }

    @Test
    public void settingsOpensTheDatabaseViewer() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent viewer = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AndroidDatabaseManager.class.getName(), viewer.getComponent().getClassName());
        // MainActivity is torn down before the viewer is built from the captured intent, so only
        // one activity is live at a time.
        main.pause().stop().destroy();

        AndroidDatabaseManager manager = Robolectric.buildActivity(AndroidDatabaseManager.class, viewer).setup().get();
        Spinner tables = (Spinner) manager.findViewById(R.id.spinner_tables);
        int installer = -1;
        // Finds the installer table's spinner position by name; if no entry matches, installer
        // stays -1 and that is what setSelection receives.
        for (int i = 0; i < tables.getCount(); i++) {
            if (tables.getItemAtPosition(i).equals(InstallerDAO.TABLE_NAME)) {
                installer = i;
            }
        }
        tables.setSelection(installer);
        // A condition that is already true makes waitUntil idle the main looper once, so work
        // posted by the selection runs before the rows are read.
        Harness.waitUntil("rows", () -> true);
        String rows = ((TextView) manager.findViewById(R.id.textView_rows)).getText().toString();
        // The rows text opens with a row count and then a header of column names separated by " |
        // ".
        assertTrue(rows, rows.startsWith("1 rows\nid | enabled | company | email"));
        assertTrue(rows, rows.contains("| installer@test.example |"));
    }
}
