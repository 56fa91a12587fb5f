/*
 * End-to-end tests of the work order detail screen, run against StubServer, plus static helpers
 * that the tab tests in the fragment package share. openFromHome drives the real path: sign in,
 * wait for Home's first tab, tap the row, then wait until the Details page has its adapter. open
 * does the same through the selected-id record that Transaction stores. Tests edit the work order
 * JSON that workOrder returns and then watch the floating button's icon resource, dialogs and
 * started intents. runNextPoll takes the screen's scheduled status fetch out of its executor and
 * runs it on the test thread, so flag changes are picked up without waiting two minutes.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnykov.fab.FloatingActionButton;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.services.UpdateWorkorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderDetailActivityTest extends ServerTest {

    @Test
    public void installerSignsOnAndOffWithTheFloatingButton() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        assertEquals("Work Order #1001", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        // The floating button on the first page starts with the sign-on icon. icon compares the
        // resource id the drawable was created from, not pixels.
        FloatingActionButton fab = fab(show(detail, 0));
        assertEquals(R.mipmap.ic_sign_on, icon(fab));

        fab.performClick();
        Dialog signOn = ShadowDialog.getLatestDialog();
        assertEquals("Sign on to Buyer Stores #12 for work order #1001?",
                ((TextView) signOn.findViewById(R.id.textview_signon_to_site_desc)).getText().toString());
        signOn.findViewById(R.id.textview_accept).performClick();
        // Waits for the icon to flip. The click itself does not finish the request, so checking
        // the icon right away could still see the sign-on image.
        Harness.waitUntil("signed on", () -> icon(fab) == R.mipmap.ic_sign_off);
        // The status stored on the server has changed, which shows the sign-on request reached it.
        assertEquals("Tech On Site", workOrder(server, "1001").get("status").getAsString());

        fab.performClick();
        Dialog signOff = ShadowDialog.getLatestDialog();
        // All three sign-off reasons are offered. The accept on the next line uses whichever
        // reason the dialog preselects, which the server records as status offsite.
        for (int reason : new int[]{R.id.radBtn_complete, R.id.radBtn_trip_required, R.id.radBtn_parts_needed}) {
            assertEquals(View.VISIBLE, signOff.findViewById(reason).getVisibility());
        }
        signOff.findViewById(R.id.textview_accept).performClick();
        // Waits for both a recorded signoff POST and the icon's return, so the following get(0)
        // cannot fail on an empty call list.
        Harness.waitUntil("signed off", () -> !server.calls("POST", "/api/1/workorder/1001/signoff").isEmpty()
                && icon(fab) == R.mipmap.ic_sign_on);
        assertEquals("offsite", server.calls("POST", "/api/1/workorder/1001/signoff").get(0).params.get("status"));
        assertEquals("Off Site / Complete", workOrder(server, "1001").get("status").getAsString());
    }

    @Test
    public void signingOffForPartsOrAReturnTripAsksToCallInstead() {
        // The work order starts signed on, so the button opens the sign-off dialog straight away.
        workOrder(server, "1001").addProperty("techSignedOn", 1);
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        FloatingActionButton fab = fab(show(detail, 0));
        Harness.waitUntil("signed on", () -> icon(fab) == R.mipmap.ic_sign_off);
        fab.performClick();
        Dialog signOff = ShadowDialog.getLatestDialog();
        // Choosing parts needed turns the accept into a call prompt. No signoff request is sent,
        // as the final assertion checks.
        signOff.findViewById(R.id.radBtn_parts_needed).performClick();
        signOff.findViewById(R.id.textview_accept).performClick();

        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.parts_needed_detail),
                ((TextView) call.findViewById(R.id.textview_dialog)).getText().toString());
        call.findViewById(R.id.textview_call).performClick();
        Intent dial = Harness.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-555-0100", dial.getDataString());
        assertTrue(server.calls("POST", "/api/1/workorder/1001/signoff").isEmpty());
    }

    @Test
    public void whereSigningIsNotAllowedTheButtonDialsTheCallNumber() {
        JsonObject wo = workOrder(server, "1001");
        wo.addProperty("techSignedOn", 1);
        wo.addProperty("allowTechSignOff", 0);
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        FloatingActionButton fab = fab(show(detail, 0));
        Harness.waitUntil("dial icon", () -> icon(fab) == R.mipmap.ic_dial_sign_off);
        // Lets pending requests finish and then throws away one started activity. That way the
        // next nextStarted returns the dial intent from the click.
        Harness.finishRequests();
        Harness.nextStarted();
        fab.performClick();
        Intent dial = Harness.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-010-0300", dial.getDataString());

        // Changes the flags to signed off with sign-on not allowed, then runs the poll so the
        // button switches to the dial-to-sign-on icon.
        wo.addProperty("techSignedOff", 1);
        wo.addProperty("allowTechSignOn", 0);
        wo.addProperty("allowTechSignOff", 1);
        runNextPoll(detail);
        Harness.waitUntil("dial icon for sign on", () -> icon(fab) == R.mipmap.ic_dial_sign_on);
        fab.performClick();
        assertEquals("tel:555-010-0300", Harness.nextStarted().getDataString());
        // Neither kind of dial click produced a sign-on or sign-off POST.
        assertTrue(server.calls("POST", "/api/1/workorder/1001/sign(on|off)").isEmpty());
    }

    @Test
    public void aSignOnTheServerRefusesShowsItsMessage() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        // The flag changes after the screen loaded, so the button still offers sign-on and the
        // refusal comes from the server's reply.
        workOrder(server, "1001").addProperty("allowTechSignOn", 0);
        fab(show(detail, 0)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_accept).performClick();
        Harness.waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failure", shadowOf(alert).getTitle().toString());
        assertEquals("Sign on is not allowed for this work order", shadowOf(alert).getMessage().toString());
        // The refused sign-on left techSignedOn at 0 on the server.
        assertEquals(0, workOrder(server, "1001").get("techSignedOn").getAsInt());
    }

    @Test
    public void whileWaitingToSignOffTheStatusIsFetchedEveryTwoMinutes() {
        JsonObject wo = workOrder(server, "1001");
        wo.addProperty("techSignedOn", 1);
        wo.addProperty("allowTechSignOff", 0);
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        FloatingActionButton fab = fab(show(detail, 0));
        Harness.waitUntil("dial icon", () -> icon(fab) == R.mipmap.ic_dial_sign_off);
        Harness.finishRequests();

        wo.addProperty("allowTechSignOff", 1);
        // The fetch was due in at most 120 seconds. Some time has passed since it was scheduled,
        // so the remaining delay is checked against a window above 60 rather than an exact value.
        // For example, a fetch scheduled 120 s ahead and read 3 s later reports 117.
        long delay = runNextPoll(detail);
        assertTrue("next fetch in " + delay + " s", delay > 60 && delay <= 120);
        Harness.waitUntil("sign-off icon", () -> icon(fab) == R.mipmap.ic_sign_off);
        // Page 1's button shows the same sign-off state, because it reflects the work order and
        // not just the page it sits on.
        assertEquals(R.mipmap.ic_sign_off, icon(fab(show(detail, 1))));
    }

    @Test
    public void toolbarGoesBackAndItsMenuSyncsCallsAndShowsTheBadge() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        // Drains the services started while the screen opened, so the next read returns only the
        // service that the sync row starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        ViewGroup rows = menu(detail);
        // An installer's context menu has four rows. Row 0 is not tapped here.
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(1).performClick();
        assertEquals("Sync start", ShadowToast.getTextOfLatestToast());
        assertEquals(UpdateWorkorderService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Drops one started activity left in the queue, so the next read is the call row's dial
        // intent.
        Harness.nextStarted();
        menu(detail).getChildAt(2).performClick();
        assertEquals("tel:555-010-0199", Harness.nextStarted().getDataString());

        menu(detail).getChildAt(3).performClick();
        Intent badge = Harness.nextStarted();
        assertEquals(VirtualBadgeActivity.class.getName(), badge.getComponent().getClassName());
        assertEquals("Buyer Stores", badge.getStringExtra("show_client"));

        Toolbar toolbar = (Toolbar) detail.findViewById(R.id.toolbar);
        // The toolbar's navigation button is its ImageButton child, and clicking it must finish
        // the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(detail.isFinishing());
    }

    @Test
    public void onlyInstallersGetTheInvoiceTabAndBadgeAndClientsNoSignButton() {
        WorkOrderDetailActivity employee = openFromHome(server, "employee", "1001");
        // Installers reach the invoice page at position 10, so a count of 10 means employees have
        // no invoice page. Their menu also has one row fewer (no badge).
        assertEquals(10, ((ViewPager) employee.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(3, menu(employee).getChildCount());
        assertEquals(View.VISIBLE, fab(show(employee, 0)).getVisibility());

        WorkOrderDetailActivity client = openFromHome(server, "client", "1001");
        assertEquals(10, ((ViewPager) client.findViewById(R.id.pager)).getAdapter().getCount());
        // A client sees no floating button on any of these pages.
        for (int position : new int[]{0, 1, 2, 4, 5}) {
            assertEquals(View.GONE, fab(show(client, position)).getVisibility());
        }
        // Clears the dialog record, so a null after the click proves this click opened no dialog.
        ShadowDialog.reset();
        ((FloatingActionButton) client.findViewById(R.id.button_floating_action)).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- shared with the tab tests in net.rallalia.mobi.fragment

    /** Signs in, taps the work order on Home's first tab and opens the detail screen that starts. */
    public static WorkOrderDetailActivity openFromHome(StubServer server, String user, String workOrderId) {
        // Every user in these tests signs in with the same password, "secret".
        Harness.signIn(server, user, "secret");
        HomeActivity home = Harness.follow(HomeActivity.class);
        ListView list = (ListView) page(home, 0).getView().findViewById(R.id.listView);
        // Waits until Home's list has loaded and contains the row. row rebuilds each view, so it
        // finds the row even before the views are laid out.
        Harness.waitUntil("work orders on Home", () -> list.getCount() > 0 && row(list, workOrderId) >= 0);
        int position = row(list, workOrderId);
        // Clicks using a freshly built view for the row, the way the ListView's click listener
        // expects a view, position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Returns only after the Details page has data, so callers can read tabs without their own
        // wait.
        return loaded(server, Harness.follow(WorkOrderDetailActivity.class), workOrderId);
    }

    /** Opens the detail screen as Home does, for a work order Home's first tab does not list. */
    public static WorkOrderDetailActivity open(StubServer server, String workOrderId, String siteId) {
        Transaction trans = new Transaction(RuntimeEnvironment.getApplication());
        // Removes the previous selection first, so only one selected id is stored when the
        // activity reads it during setup.
        trans.deleteSelectedId();
        trans.insertSelectedId(workOrderId, siteId);
        return loaded(server, Robolectric.buildActivity(WorkOrderDetailActivity.class).setup().get(), workOrderId);
    }

    private static WorkOrderDetailActivity loaded(StubServer server, WorkOrderDetailActivity detail, String workOrderId) {
        // The Details page (position 1) counts as loaded once its ListView has an adapter. Before
        // that, the page or its view may still be null.
        Harness.waitUntil("details", () -> page(detail, 1) != null && page(detail, 1).getView() != null
                && ((ListView) page(detail, 1).getView().findViewById(R.id.listview)).getAdapter() != null);
        return detail;
    }

    private static int row(ListView list, String workOrderId) {
        // Scans the adapter's rows and returns the first whose tag starts with the id followed by
        // "####". It returns -1 when there is no adapter or no match. Because of the separator,
        // "1001" matches "1001####…" but not "10010####…".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object tag = list.getAdapter().getView(i, null, list).getTag();
            if (tag != null && tag.toString().startsWith(workOrderId + "####")) {
                return i;
            }
        }
        return -1;
    }

    /** The pager's page at this position, or null while it is not created. */
    public static Fragment page(FragmentActivity activity, int position) {
        // FragmentPagerAdapter tags each page it adds as "android:switcher:<pager id>:<position>".
        // The lookup returns null until that page has been created.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Turns the pager to this tab, as a tap on its title does, and returns the page once its view exists. */
    public static Fragment show(WorkOrderDetailActivity detail, int position) {
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(position);
        // The page is created lazily once it is selected, so this waits for both the fragment and
        // its view.
        Harness.waitUntil("tab " + position, () -> page(detail, position) != null && page(detail, position).getView() != null);
        return page(detail, position);
    }

    /** Each row of the list as its shown texts joined by "|". */
    public static List<String> rows(ListView list) {
        // Builds each row's view fresh from the adapter, so rows that are not on screen are
        // included too.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Views that are not VISIBLE add nothing. A TextView, including any subclass such as a button,
     * gives its text. A ViewGroup joins its children's non-empty texts depth-first. For example,
     * children "Status", a hidden view and "Scheduled" give "Status|Scheduled". Any other view
     * gives "".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // Adds the separator only between two non-empty parts, so empty children leave no
            // doubled or leading "|".
            joined.append(joined.length() > 0 && !text.isEmpty() ? "|" : "").append(text);
        }
        return joined.toString();
    }

    public static FloatingActionButton fab(Fragment page) {
        return (FloatingActionButton) page.getView().findViewById(R.id.button_floating_action);
    }

    public static int icon(FloatingActionButton fab) {
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    /** The stand-in server's stored work order. */
    public static JsonObject workOrder(StubServer server, String id) {
        // Returns the element held inside server.data itself, so properties that tests add or
        // change through it change server.data. An unknown id fails the test with that id.
        for (JsonElement e : server.data.getAsJsonArray("workorders")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }

    /** Runs the screen's scheduled status fetch now instead of when it is due; returns the seconds it was due in. */
    private static long runNextPoll(WorkOrderDetailActivity detail) {
        try {
            // The executor is a private field of the activity, read by reflection. A rename of
            // that field shows up here as an AssertionError.
            Field field = WorkOrderDetailActivity.class.getDeclaredField("scheduleTaskExecutor");
            field.setAccessible(true);
            ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field.get(detail);
            // The fetch is scheduled after the response is handled, so the queue can still be
            // empty when this is called.
            Harness.waitUntil("scheduled fetch", () -> !executor.getQueue().isEmpty());
            // The head of a ScheduledThreadPoolExecutor's queue is the task due soonest, and
            // getDelay gives the time left until it is due.
            RunnableScheduledFuture<?> next = (RunnableScheduledFuture<?>) executor.getQueue().peek();
            long delay = ((Delayed) next).getDelay(TimeUnit.SECONDS);
            // Taking the task out before running it here keeps the executor's own thread from also
            // running it when it comes due.
            executor.getQueue().remove(next);
            next.run();
            return delay;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the toolbar's context menu and returns its rows. */
    private static ViewGroup menu(WorkOrderDetailActivity detail) {
        // Waits for any earlier context menu to close first. Otherwise the lookup below could
        // return the old fragment instead of the new one.
        Harness.waitUntil("menu closed", () -> detail.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null);
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Harness.waitUntil("context menu", () -> detail.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) != null);
        Dialog dialog = ((ContextMenuDialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag(ContextMenuDialogFragment.TAG)).getDialog();
        // The dialog's content frame holds the menu layout as its first child, and each of that
        // layout's children is one menu row.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
