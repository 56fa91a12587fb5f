/*
 * Robolectric tests of sign-up against the ServerTest server: account creation, reached through
 * the login screen's sign-up dialog, followed by the business-information form and the HSE
 * agreement. signUp creates the account "nora", which the server numbers 6, and returns the
 * business-info screen that follows. fill, pick, text and assertError operate on whatever activity
 * is passed in, and each submit is a click on imageActionSetting. The assertions check the
 * server's data and call log, toasts, field errors and the activity that starts next.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A new applicant signs up from the login screen: the account, then the business information. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends ServerTest {

    /**
     * The order of these ids must match the order of the values passed to fill, since each value
     * is set on the field at the same index.
     */
    private static final int[] ACCOUNT_FIELDS = {R.id.editText_firstName, R.id.editText_lastName,
            R.id.editText_companyName, R.id.editText_email, R.id.editText_phone, R.id.editText_username,
            R.id.editText_password, R.id.editText_confirmPassword};

    @Test
    public void newAccountIsCreatedAndCanSignInAtTheBusinessInfoStep() {
        AccountCreationActivity account = openAccountCreation();
        fill(account, ACCOUNT_FIELDS, "Nora", "Novak", "Novak Wiring", "nora@novak.example", "555-010-1006",
                "nora", "pw1", "pw1");
        account.imageActionSetting.performClick();
        Harness.follow(BusinessInfoActivity.class);
        // The server already holds five users (see the count checked after a taken username), so
        // the new account gets ID 6.
        assertEquals("User ID: 6", ShadowToast.getTextOfLatestToast());
        JsonArray users = server.data.getAsJsonArray("users");
        JsonObject user = users.get(users.size() - 1).getAsJsonObject();
        assertEquals("applicant", user.get("role").getAsString());
        // The server keeps the MD5 of the typed password, so this check confirms that "pw1"
        // arrived unchanged.
        assertEquals(StubServer.md5("pw1"), user.get("password").getAsString());

        // Signing in later as the new account, which has no finished application, returns to the
        // business-info step.
        Harness.signIn(server, "nora", "pw1");
        Harness.follow(BusinessInfoActivity.class);
    }

    @Test
    public void newAccountAfterAnApplicantLeftTheSignUpFillsItsOwnApplication() {
        Harness.signIn(server, "applicant", "secret");
        // The applicant backs out of the agreement and confirms, which leaves the sign-up and
        // returns to the login screen from which a new account can be made.
        Harness.follow(TechAgreementActivity.class).onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BusinessInfoActivity info = signUp();
        fillBusiness(info);
        pick(info, R.id.text_state, "Texas");
        info.findViewById(R.id.myRadioNo3).performClick();
        info.imageActionSetting.performClick();
        Harness.follow(HSEAgreementActivity.class);
        // The new account's form is posted to its own application, 6, and application 4, left by
        // the earlier applicant, is not touched.
        assertEquals(1, server.calls("POST", "/api/1/application/6").size());
        assertEquals(0, server.calls("POST", "/api/1/application/4").size());
    }

    @Test
    public void accountFormRefusesEmptyOrWrongFieldsAndSendsNothing() {
        AccountCreationActivity account = openAccountCreation();
        // Every field is empty, so the first missing one, the first name, carries the error.
        account.imageActionSetting.performClick();
        assertError(account, R.id.editText_firstName, R.string.enter_first_name);

        fill(account, ACCOUNT_FIELDS, "Nora", "Novak", "Novak Wiring", "nora-at-novak", "555-010-1006",
                "nora", "pw1", "pw1");
        account.imageActionSetting.performClick();
        // The text "nora-at-novak" has no "@", so only the email field is refused.
        assertError(account, R.id.editText_email, R.string.enter_email);

        // Only these two fields change and the rest keep their values, so the next refusal is the
        // mismatch between "pw1" and "pw2".
        fill(account, new int[]{R.id.editText_email, R.id.editText_confirmPassword}, "nora@novak.example", "pw2");
        account.imageActionSetting.performClick();
        assertError(account, R.id.editText_confirmPassword, R.string.password_mismatch);
        // None of the refused submits created a user on the server.
        assertEquals(0, server.calls("POST", "/api/1/user").size());
    }

    @Test
    public void takenUsernameShowsTheServersMessage() {
        AccountCreationActivity account = openAccountCreation();
        fill(account, ACCOUNT_FIELDS, "Nora", "Novak", "Novak Wiring", "nora@novak.example", "555-010-1006",
                "installer", "pw1", "pw1");
        account.imageActionSetting.performClick();
        Harness.waitUntil("failure alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failure", shadowOf(alert).getTitle().toString());
        assertEquals("The username installer is already taken", shadowOf(alert).getMessage().toString());
        // The user count stays at five, so the refused username added nothing.
        assertEquals(5, server.data.getAsJsonArray("users").size());
    }

    @Test
    public void endOfStreamFailuresSendTheAccountOnceMoreThenAlert() {
        AccountCreationActivity account = openAccountCreation();
        fill(account, ACCOUNT_FIELDS, "Nora", "Novak", "Novak Wiring", "nora@novak.example", "555-010-1006",
                "nora", "pw1", "pw1");
        JsonObject codes = new JsonObject();
        codes.addProperty("/api/1/user", 0); // the server ends each connection without an answer
        server.data.add("codes", codes);
        // The submit starts at the access call, so each attempt to send the account can be counted
        // there.
        account.imageActionSetting.performClick();
        Harness.waitUntil("network alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(account.getString(R.string.check_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, server.calls("POST", "/api/1/auth/access").size()); // each sending of the account begins here
    }

    @Test
    public void businessInfoTakesStatesOfTheChosenCountryAndOpensTheHseAgreement() {
        BusinessInfoActivity info = signUp();
        // The country field starts out filled with "United States".
        assertEquals("United States", text(info, R.id.text_country));
        pick(info, R.id.text_state, "Alaska");
        pick(info, R.id.text_country, "Canada");
        // Choosing another country clears the state chosen for the previous one.
        assertEquals("", text(info, R.id.text_state));
        // The state list is rebuilt for Canada, which offers 13 entries.
        assertEquals(13, pick(info, R.id.text_state, "Ontario"));
        fillBusiness(info);
        View felony = info.findViewById(R.id.felony);
        // The felony details field stays hidden until "yes" is chosen for the felony question.
        assertEquals(View.GONE, felony.getVisibility());
        info.findViewById(R.id.myRadioYes3).performClick();
        assertEquals(View.VISIBLE, felony.getVisibility());
        fill(info, new int[]{R.id.felony}, "Traffic offence, 2009");
        info.imageActionSetting.performClick();
        Harness.follow(HSEAgreementActivity.class);

        JsonObject stored = server.data.getAsJsonObject("applications").getAsJsonObject("6").getAsJsonObject("info");
        assertEquals("Canada", stored.get("country").getAsString());
        assertEquals("Ontario", stored.get("state").getAsString());
        // The radio answers reach the server as "1" and "0": myRadioYes gives multi_dispatch "1",
        // myRadioNo1 gives has_insurance "0", and myRadioYes3 gives felon "1".
        assertEquals("1", stored.get("multi_dispatch").getAsString());
        assertEquals("0", stored.get("has_insurance").getAsString());
        assertEquals("1", stored.get("felon").getAsString());
        assertEquals("Traffic offence, 2009", stored.get("felony").getAsString());
        // The same "no" answer is also kept in the "pref_notif" preferences under "avail_liabl".
        assertEquals("0", info.getSharedPreferences("pref_notif", Context.MODE_PRIVATE).getString("avail_liabl", null));

        // A fresh instance of the form is filled again from what was saved, including the street
        // and the state.
        BusinessInfoActivity again = Robolectric.buildActivity(BusinessInfoActivity.class).setup().get();
        assertEquals("12 Lake Rd", text(again, R.id.editText_streetaddress));
        assertEquals("Ontario", text(again, R.id.text_state));
    }

    @Test
    public void businessInfoRefusesMissingFieldsWithoutPosting() {
        BusinessInfoActivity info = signUp();
        info.imageActionSetting.performClick();
        // The street address is the first field the form checks, so it carries the first error.
        assertEquals("Enter Street Address", ((EditText) info.findViewById(R.id.editText_streetaddress)).getError().toString());

        fillBusiness(info);
        info.imageActionSetting.performClick();
        // With the text fields filled, the missing state is reported in a toast rather than as a
        // field error.
        assertEquals("Please select state", ShadowToast.getTextOfLatestToast());

        pick(info, R.id.text_state, "Texas");
        info.findViewById(R.id.myRadioYes3).performClick();
        info.imageActionSetting.performClick();
        assertEquals("Please give details of felony", ShadowToast.getTextOfLatestToast());
        // None of the three refused submits posted the application, and no activity was started.
        assertEquals(0, server.calls("POST", "/api/1/application/6").size());
        assertNull(Harness.nextStarted());
    }

    private AccountCreationActivity openAccountCreation() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_signup).performClick();
        // The sign-up button opens a dialog, and its "create new" entry leads on to account
        // creation.
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_create_new).performClick();
        return Harness.follow(AccountCreationActivity.class);
    }

    private BusinessInfoActivity signUp() {
        AccountCreationActivity account = openAccountCreation();
        fill(account, ACCOUNT_FIELDS, "Nora", "Novak", "Novak Wiring", "nora@novak.example", "555-010-1006",
                "nora", "pw1", "pw1");
        account.imageActionSetting.performClick();
        return Harness.follow(BusinessInfoActivity.class);
    }

    /** Every required field but the state and the felony question; "yes" to multi-dispatch, "no" to the others. */
    private static void fillBusiness(BusinessInfoActivity info) {
        // The six ids are paired in order with the six values below.
        fill(info, new int[]{R.id.editText_streetaddress, R.id.editText_city, R.id.editText_zip,
                R.id.editText_normal_servicearea, R.id.editText_years_in_business, R.id.editText_number_of_tech},
                "12 Lake Rd", "Lakeside", "K0K 1A0", "Ontario east", "7", "3");
        // Clicking these three buttons answers yes to multi-dispatch and no to the other two
        // questions.
        for (int id : new int[]{R.id.myRadioYes, R.id.myRadioNo1, R.id.myRadioNo2}) {
            info.findViewById(id).performClick();
        }
    }

    /** Opens the pick list of a country or state field, picks the named item and answers how many it offered. */
    private static int pick(Activity screen, int field, String name) {
        // Clicking the field opens a popup list, which is read back as the latest popup window of
        // the application.
        screen.findViewById(field).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter, so its text can be read even though the
            // list was never laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.myProfilePop)).getText().toString().equals(name)) {
                // The loop does not stop at a match, so every row with this exact text is clicked.
                list.performItemClick(row, i, i);
            }
        }
        // The field must show the chosen name afterwards; if no row matched, this assert fails.
        assertEquals(name, text(screen, field));
        // The count returned is the number of items offered in the list, not the position of the
        // one chosen.
        return list.getCount();
    }

    private static void fill(Activity screen, int[] ids, String... values) {
        // The loop is driven by ids, so passing fewer values than ids throws
        // ArrayIndexOutOfBoundsException, while extra values are ignored.
        for (int i = 0; i < ids.length; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertError(Activity screen, int field, int message) {
        EditText edit = (EditText) screen.findViewById(field);
        // Validation may run after the click, so the test waits until the field carries an error.
        Harness.waitUntil("error on the field", () -> edit.getError() != null);
        assertEquals(screen.getString(message), edit.getError().toString());
        // Clearing the error lets a later assertError on the same field see the new error rather
        // than this one.
        edit.setError(null);
    }
}
