/*
 * Robolectric tests that drive HomeActivity against the inherited StubServer `server`. The static
 * helpers sign in, find each tab's pager fragment, read its list rows or overlay text, tap toolbar
 * and context-menu rows, and drain the queues of started activities and services. Most tests
 * change `server.data` to steer what the stub returns. When the first fetch must see a change, it
 * has to be made before home() is called. Because loading is asynchronous, assertions poll with
 * Harness.waitUntil. Results are checked in the views, the Transaction store, shared preferences,
 * started intents and the server's recorded calls.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.TodayFragment;
import net.rallalia.mobi.model.SelectedIdModel;
import net.rallalia.mobi.model.WorkOrderModel;
import net.rallalia.mobi.services.UpdateWorkorderService;
import net.rallalia.mobi.utils.DateUtils;
import net.rallalia.mobi.utils.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import retrofit.client.Header;
import retrofit.client.Response;

import stubserver.StubServer;

/**
 * RobolectricTestRunner supplies the shadows used throughout, and ServerTest supplies `server` and
 * puts the default time zone back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ServerTest {

    // ---- helpers shared with SitesActivityTest

    /** Signs in and waits until Home has listed today's work orders from the server. */
    static HomeActivity home(StubServer server, String user) {
        // Every fixture user signs in with the same password, and Harness.follow then takes the
        // HomeActivity that sign-in started.
        Harness.signIn(server, user, "secret");
        HomeActivity home = Harness.follow(HomeActivity.class);
        // Today's list counts as loaded once its fragment has a view and the overlay no longer
        // shows the loading text; an error or "none" overlay also counts as loaded.
        Harness.waitUntil("today's list", () -> loaded(home, 0));
        // Requests still outstanding after the first list are finished here, so callers see
        // settled server calls and stored data before they assert.
        Harness.finishRequests();
        return home;
    }

    /** Taps one item of a screen's toolbar menu. */
    static void toolbar(Activity screen, int item) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /** Opens the toolbar's context menu and returns the titles of its rows. */
    static List<String> contextMenu(Activity screen) {
        // The settings item opens the context menu as a Dialog, which is why the rows are read
        // from ShadowDialog rather than from a menu.
        toolbar(screen, R.id.action_settings);
        // getLatestDialog is null before any dialog exists, so it is checked for null before its
        // isShowing state is read.
        Harness.waitUntil("context menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        List<String> titles = new ArrayList<>();
        // Each row is a ViewGroup whose child at index 1 holds the title text; the collected
        // titles keep the menu's order.
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles.add(((TextView) ((ViewGroup) rows().getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return titles;
    }

    /**
     * Positions are zero-based, so for an installer 0 is Close, 1 Force Sync, 2 Call Dispatch and
     * 3 Show Virtual Badge. The wait for the dialog to close matters: otherwise the next
     * contextMenu call could find this old, still-showing dialog and read its rows.
     */
    static void tapContextMenu(Activity screen, int position) {
        contextMenu(screen);
        rows().getChildAt(position).performClick();
        Harness.waitUntil("menu closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The dialog's content frame holds one inflated layout, and its children are taken to be the
     * menu rows in order.
     */
    private static ViewGroup rows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The network is gone: the app sees no connection and the server no longer answers. */
    static void goOffline(StubServer server) {
        // Both steps are needed: stopping the server makes any request fail, and a null active
        // network makes the app's own connectivity check report offline.
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Intents for other screens are consumed and skipped, including implicit ones with no
     * component. The result is null when the screen was never started, so callers assert it is
     * non-null.
     */
    static Intent started(Class<?> screen) {
        Intent intent = Harness.nextStarted();
        while (intent != null && (intent.getComponent() == null || !screen.getName().equals(intent.getComponent().getClassName()))) {
            intent = Harness.nextStarted();
        }
        return intent;
    }

    /**
     * Works like started() but over started services, and it asserts here so a missing service
     * fails with its simple name.
     */
    static Intent startedService(Class<?> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !service.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertTrue(service.getSimpleName() + " started", intent != null);
        return intent;
    }

    /**
     * Matches on the intent action instead of the component; callers use it for ACTION_VIEW links
     * and ACTION_DIAL, and read the data string of the result.
     */
    static Intent startedAction(String action) {
        Intent intent = Harness.nextStarted();
        while (intent != null && !action.equals(intent.getAction())) {
            intent = Harness.nextStarted();
        }
        return intent;
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". The result
     * is null until the pager has created that tab's fragment.
     */
    private static View page(HomeActivity home, int tab) {
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return page == null ? null : page.getView();
    }

    /**
     * A visible error or "none" message also counts as loaded; only the loading text or a missing
     * page means still loading.
     */
    private static boolean loaded(HomeActivity home, int tab) {
        return page(home, tab) != null && !home.getString(R.string.loading_txt).equals(overlay(home, tab));
    }

    /**
     * Returns the message only while the overlay is VISIBLE, and null otherwise; callers read null
     * as "the list is showing".
     */
    private static String overlay(HomeActivity home, int tab) {
        View page = page(home, tab);
        if (page == null || page.findViewById(R.id.overlayed).getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) page.findViewById(R.id.txt_error)).getText().toString();
    }

    /** Taps a tab as a user would and returns the work orders its list shows, in order. */
    private static List<String> tab(HomeActivity home, int tab) {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(tab).performClick();
        // Tapping a tab may create its fragment and start a fetch, so the list is read only after
        // it has loaded.
        Harness.waitUntil("tab " + tab, () -> loaded(home, tab));
        return workOrders(home, tab);
    }

    /**
     * Gives an empty list when an overlay covers the page. Rows without a name view, such as
     * section headers, are skipped, so only work order names are returned.
     */
    private static List<String> workOrders(HomeActivity home, int tab) {
        List<String> found = new ArrayList<>();
        if (overlay(home, tab) != null) {
            return found;
        }
        ListView list = (ListView) page(home, tab).findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            // Asking the adapter for a fresh view with a null convertView builds each row whether
            // or not it is on screen.
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            if (name != null) {
                found.add(name.getText().toString());
            }
        }
        return found;
    }

    /**
     * Besides finding the row, this clicks it with the position used as the id, which is what
     * opens the work order; a missing name throws AssertionError.
     */
    private static View row(HomeActivity home, int tab, String workOrder) {
        ListView list = (ListView) page(home, tab).findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.name);
            if (name != null && name.getText().toString().equals(workOrder)) {
                list.performItemClick(row, i, i);
                return row;
            }
        }
        throw new AssertionError("no row " + workOrder);
    }

    /**
     * Ids are one-based and the users array is zero-based, so id 1 reads element 0; this assumes
     * the fixture lists users in id order.
     */
    private static JsonObject user(StubServer server, int id) {
        return server.data.getAsJsonArray("users").get(id - 1).getAsJsonObject();
    }

    /**
     * Reads project_mgr_id of the most recent work order GET. It is null when the parameter was
     * not sent, and it throws when no such call was made.
     */
    private String lastWorkOrderQuery() {
        List<StubServer.Call> calls = server.calls("GET", "/api/1/workorder");
        return calls.get(calls.size() - 1).params.get("project_mgr_id");
    }

    // ---- the tabs

    @Test
    public void installerTabsListTheirWorkOrdersByDayAndATapOpensOne() {
        // An installer gets four tabs, and each tab index shows its own subset of the five fixture
        // work orders; today lists them in the order the list shows.
        HomeActivity home = home(server, "installer");
        assertEquals(4, ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
        assertEquals(Arrays.asList("WO# 1005", "WO# 1001"), workOrders(home, 0));
        // For installers the work order query carries no project_mgr_id.
        assertEquals(null, lastWorkOrderQuery());
        assertEquals(Arrays.asList("WO# 1003"), tab(home, 2));
        assertEquals(Arrays.asList("WO# 1002"), tab(home, 1));
        assertEquals(Arrays.asList("WO# 1004"), tab(home, 3));

        // The test goes back to tab 0 before tapping, so row() reads the today page that is
        // currently shown.
        tab(home, 0);
        row(home, 0, "WO# 1001");
        assertTrue(started(WorkOrderDetailActivity.class) != null);
        // Tapping a row stores the chosen work order id and its site id in Transaction, and the
        // detail screen reads them from there.
        SelectedIdModel selected = new Transaction(home).getSelectedIdData();
        assertEquals("1001", selected.getWorkorderId());
        assertEquals("1", selected.getSiteId());
    }

    @Test
    public void clientsGetThreeTabsTheWebsiteLinkAndNoBadge() {
        // Clients get three tabs and the website link (`lay`) but no employee dropdown, and their
        // context menu lacks the badge row.
        HomeActivity home = home(server, "client");
        assertEquals(3, ((ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lay).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ll_roll_dropdown).getVisibility());
        assertEquals(Arrays.asList("Close", "Force Sync", "Call Dispatch"), contextMenu(home));
        home.findViewById(R.id.lay).performClick();
        assertEquals("https://portal.example", startedAction(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void offlineTheTabsShowTheStoredWorkOrders() {
        // The first, online run stores the work orders. The second activity is built directly
        // because the user is still signed in, so its lists can only come from the store.
        home(server, "installer").finish();
        goOffline(server);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Harness.waitUntil("today's list", () -> loaded(home, 0));
        assertEquals(Arrays.asList("WO# 1005", "WO# 1001"), workOrders(home, 0));
        assertEquals(Arrays.asList("WO# 1002"), tab(home, 1));
    }

    @Test
    public void withoutWorkOrdersTheTabsSayNoneOnlineAndOffline() {
        // With the "workorders" entry removed from the stub data, both the online fetch and the
        // later offline run must show the same "none" message.
        server.data.remove("workorders");
        HomeActivity home = home(server, "installer");
        assertEquals("No upcoming work orders", overlay(home, 0));
        tab(home, 2);
        assertEquals("No upcoming work orders", overlay(home, 2));
        home.finish();

        goOffline(server);
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Offline, the test waits for the overlay itself, and it switches tabs away and back to
        // check the message is rebuilt when today's page is shown again.
        Harness.waitUntil("today's list", () -> overlay(offline, 0) != null);
        assertEquals("No upcoming work orders", overlay(offline, 0));
        tab(offline, 1);
        tab(offline, 0);
        assertEquals("No upcoming work orders", overlay(offline, 0));
    }

    @Test
    public void todayStoresAndShowsFreshWorkOrdersWhenAStoredOneHasNoLastModified() {
        // The first fixture work order loses lastModified before sign-in, so the stored copy has
        // none. It is put back afterwards, and 1006, a copy of 1005 with the same schedule, is
        // added. Leaving today and returning must then store and show the fresh list, with 1006
        // sorted next to 1005.
        JsonObject first = server.data.getAsJsonArray("workorders").get(0).getAsJsonObject();
        JsonObject modified = first.remove("lastModified").getAsJsonObject();
        HomeActivity home = home(server, "installer");
        first.add("lastModified", modified);
        JsonObject added = server.data.getAsJsonArray("workorders").get(4).getAsJsonObject().deepCopy();
        added.addProperty("id", "1006");
        server.data.getAsJsonArray("workorders").add(added);
        tab(home, 1);
        tab(home, 0);
        Harness.waitUntil("the fresh work orders", () -> workOrders(home, 0).contains("WO# 1006"));
        assertEquals(Arrays.asList("WO# 1005", "WO# 1006", "WO# 1001"), workOrders(home, 0));
    }

    @Test
    public void todayAsksOnceMoreAfterAnEndOfStreamFailureThenAlerts() {
        HomeActivity home = home(server, "installer");
        // The fragment is looked up by the pager's tag so its callback can be driven directly; the
        // helper's returned alert text must be the check-internet message.
        TodayFragment today = (TodayFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        assertEquals(home.getString(R.string.check_internet),
                Harness.endOfStreamTwice(server, today, "/api/1/workorder", GlobalVariables.SERVICE_MODE.WORKORDER));
    }

    @Test
    public void workOrdersArrivingAfterTodayLeftItsScreenAreStoredWithoutACrash() {
        HomeActivity home = home(server, "installer");
        TodayFragment today = (TodayFragment) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // commitNow removes the fragment synchronously so it has no view, and deleteWorkOrder
        // empties the store. A success delivered afterwards must still store the work orders, with
        // 1005's id, without touching the missing views.
        home.getSupportFragmentManager().beginTransaction().remove(today).commitNow();
        new Transaction(home).deleteWorkOrder();
        // The model is built the way the fragment receives it, as a code-200 envelope whose data
        // is the stub's work order array, together with a matching 200 Response.
        today.onSuccess(new Gson().fromJson("{\"code\":200,\"data\":" + server.data.get("workorders") + "}", WorkOrderModel.class),
                new Response(server.url() + "/api/1/workorder", 200, "OK", new ArrayList<Header>(), null), GlobalVariables.SERVICE_MODE.WORKORDER);
        assertTrue(new Transaction(home).getWorkorderMaster()[0].contains("\"1005\""));
    }

    @Test
    public void upcomingHeadsAWorkOrderWithItsLocalDate() {
        // At GMT-06:00, moving the GMT time from 14:00 to 02:00 puts the work order at 20:00 on
        // the day before its GMT date, so the header must show that GMT date minus one day.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-06:00")); // ServerTest puts the time zone back
        JsonObject scheduled = server.data.getAsJsonArray("workorders").get(2).getAsJsonObject().getAsJsonObject("scheduled");
        String gmt = scheduled.get("gmtTime").getAsString().replace("14:00:00", "02:00:00");
        scheduled.addProperty("gmtTime", gmt);
        HomeActivity home = home(server, "installer");
        tab(home, 2);
        ListView list = (ListView) page(home, 2).findViewById(R.id.listView);
        // The item at count-2 is taken as the section header directly above the last row, which is
        // this work order.
        View header = list.getAdapter().getView(list.getCount() - 2, null, list);
        assertEquals(DateUtils.formatToCustomDate(LocalDate.parse(gmt.substring(0, 10)).minusDays(1).toString()),
                ((TextView) header.findViewById(R.id.textView_item_section_text)).getText().toString());
    }

    @Test
    public void upcomingWithNothingStoredYetSaysNoneWithoutAnError() {
        // Going offline before Home opens means nothing was ever stored, so the upcoming tab must
        // show "none" and no error toast.
        Harness.signIn(server, "installer", "secret");
        goOffline(server);
        HomeActivity home = Harness.follow(HomeActivity.class);
        tab(home, 2);
        assertEquals("No upcoming work orders", overlay(home, 2));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    // ---- the employee switcher

    @Test
    public void employeesChooseWhoseWorkOrdersToSeeAndTheChoiceIsKept() {
        // An employee starts on their own work orders, so the query sends their user id, 2.
        HomeActivity home = home(server, "employee");
        TextView name = (TextView) home.findViewById(R.id.text_drop_down);
        assertEquals("Emma Planner", name.getText().toString());
        assertEquals("2", lastWorkOrderQuery());
        assertEquals(Arrays.asList("WO# 1001"), workOrders(home, 0));

        // The employee list is fetched separately, with role=employee, and the dropdown is only
        // opened once that call has been made.
        Harness.waitUntil("employees", () -> server.calls("GET", "/api/1/user").size() > 0);
        assertEquals("employee", server.calls("GET", "/api/1/user").get(0).params.get("role"));
        home.findViewById(R.id.ll_roll_dropdown).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView names = (ListView) popup.getContentView();
        assertEquals(2, names.getCount());
        View omar = names.getAdapter().getView(1, null, names);
        assertEquals("Omar Lead", ((TextView) omar.findViewById(R.id.myProfilePop)).getText().toString());
        // Picking the second employee, id 5, relabels the dropdown, closes the popup and refetches
        // today's list with project_mgr_id 5.
        names.performItemClick(omar, 1, 1);

        assertEquals("Omar Lead", name.getText().toString());
        assertFalse(popup.isShowing());
        Harness.waitUntil("Omar's work orders", () -> "5".equals(lastWorkOrderQuery()) && workOrders(home, 0).size() == 1
                && workOrders(home, 0).get(0).equals("WO# 1005"));
        home.finish();

        // A fresh activity shows the same employee and queries id 5 again on start, which shows
        // the choice was kept.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Omar Lead", ((TextView) again.findViewById(R.id.text_drop_down)).getText().toString());
        Harness.waitUntil("Omar's work orders", () -> workOrders(again, 0).equals(Arrays.asList("WO# 1005")));
        assertEquals("5", lastWorkOrderQuery());
    }

    // ---- the toolbar

    @Test
    public void searchFiltersTheWorkOrderIdsAndATapOpensOne() {
        HomeActivity home = home(server, "installer");
        toolbar(home, R.id.action_search);
        WorkOrderSearchActivity search = Harness.follow(WorkOrderSearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.list_view);
        EditText input = (EditText) search.findViewById(R.id.et_input_search);
        // Search lists all five stored work orders. The filter matches ids, so "1003" leaves one
        // row, and "9" matches none, which hides the list behind a "No Results" overlay.
        assertEquals(5, list.getCount());

        input.setText("1003");
        Harness.waitUntil("one match", () -> list.getCount() == 1);
        input.setText("9");
        Harness.waitUntil("no match", () -> search.findViewById(R.id.overlayed).getVisibility() == View.VISIBLE);
        assertEquals("No Results", ((TextView) search.findViewById(R.id.txt_error)).getText().toString());
        assertEquals(View.GONE, list.getVisibility());

        input.setText("1002");
        Harness.waitUntil("one match", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // Opening a search result stores the same selection as a Home row does: work order 1002
        // and its site 2.
        list.performItemClick(row, 0, 0);
        assertTrue(started(WorkOrderDetailActivity.class) != null);
        SelectedIdModel selected = new Transaction(search).getSelectedIdData();
        assertEquals("1002", selected.getWorkorderId());
        assertEquals("2", selected.getSiteId());

        toolbarBack(search);
        assertTrue(search.isFinishing());
    }

    /**
     * Clicks every ImageButton child of the toolbar; the navigation (up) button is one, so this
     * acts as the toolbar back arrow.
     */
    static void toolbarBack(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void installersContextMenuCallsAndShowsTheBadge() {
        // The photo string gives the badge an image to decode, so the badge must end up showing a
        // BitmapDrawable.
        user(server, 1).addProperty("photo", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        HomeActivity home = home(server, "installer");
        assertEquals(Arrays.asList("Close", "Force Sync", "Call Dispatch", "Show Virtual Badge"), contextMenu(home));
        // Row 0, Close, only dismisses the dialog.
        rows().getChildAt(0).performClick();
        Harness.waitUntil("menu closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        tapContextMenu(home, 2);
        assertEquals("tel:555-010-0199", startedAction(Intent.ACTION_DIAL).getDataString());
        // With checkActivities(true), Robolectric resolves only activities that can be found, so
        // the dial intent fails and the toast appears. It is switched back off so later starts are
        // recorded again.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a device without a dialer
        tapContextMenu(home, 2);
        assertEquals("Sorry! This device does not support phone calls", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        tapContextMenu(home, 3);
        VirtualBadgeActivity badge = Harness.follow(VirtualBadgeActivity.class);
        assertEquals("Ivan Fitter", ((TextView) badge.findViewById(R.id.textView_BadgeName)).getText().toString());
        assertEquals("ID #1", ((TextView) badge.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Company: Acme Field Crew", ((TextView) badge.findViewById(R.id.textView2)).getText().toString());
        assertTrue(((ImageView) badge.findViewById(R.id.imageview_badge)).getDrawable() instanceof BitmapDrawable);
        // The floating button closes the badge screen.
        badge.findViewById(R.id.button_floating_action).performClick();
        assertTrue(badge.isFinishing());
    }

    @Test
    public void forceSyncFetchesEverythingAndHomeReloads() {
        HomeActivity home = home(server, "employee");
        // The chosen employee is written straight into pref_notif, so the sync fetches work orders
        // for id 5 without using the dropdown.
        home.getSharedPreferences("pref_notif", 0).edit().putString("cur_emp", "{\"id\":\"5\",\"name\":\"Omar Lead\"}").commit();
        JsonObject added = server.data.getAsJsonArray("workorders").get(4).getAsJsonObject().deepCopy();
        added.addProperty("id", "1006");
        server.data.getAsJsonArray("workorders").add(added);
        user(server, 2).addProperty("fname", "Emily");
        // Only calls made after this count are compared, which leaves out those from sign-in and
        // the first load.
        int before = server.calls.size();

        tapContextMenu(home, 1);
        assertEquals("Sync start", ShadowToast.getTextOfLatestToast());
        // Force Sync only starts the service, and Robolectric does not run started services, so
        // the test builds and runs the service itself with the captured intent.
        Intent sync = startedService(UpdateWorkorderService.class);
        Robolectric.buildService(UpdateWorkorderService.class, sync).create().startCommand(0, 1);
        Harness.waitUntil("home reloads", home::isFinishing);

        List<String> asked = new ArrayList<>();
        for (StubServer.Call call : server.calls.subList(before, server.calls.size())) {
            asked.add(call.method + " " + call.path + (call.params.containsKey("project_mgr_id") ? "?" + call.params.get("project_mgr_id") : ""));
        }
        // One pass asks, in order, for the signed-in user, the employee list, the chosen
        // employee's work orders and the sites, and then Home finishes to reload.
        assertEquals(Arrays.asList("GET /api/1/user/2", "GET /api/1/user", "GET /api/1/workorder?5", "GET /api/1/site"), asked);
        HomeActivity again = Harness.follow(HomeActivity.class);
        Harness.waitUntil("Omar's work orders", () -> workOrders(again, 0).equals(Arrays.asList("WO# 1005", "WO# 1006")));
        // The restarted Home shows the added work order and the changed first name, both fetched
        // by the sync.
        assertEquals("Emily Planner", ((TextView) again.findViewById(R.id.profileName)).getText().toString());
    }

    @Test
    public void aSyncPassThatEndsEarlyLeavesTheNextOneFree() {
        UpdateWorkorderService sync = Robolectric.buildService(UpdateWorkorderService.class).create().get();
        // A pass started before anyone has signed in must end without a crash and must not block
        // later passes.
        sync.onStartCommand(null, 0, 1); // no one has signed in yet
        HomeActivity home = home(server, "installer");
        JsonObject codes = new JsonObject();
        server.data.add("codes", codes);
        // `codes` makes the stub answer a path with a fixed status: first 201, then 500 while
        // offline. After each early end, the next pass must still be able to start.
        codes.addProperty("/api/1/user/1", 201); // user info neither new (200) nor unchanged (204)
        syncStarts(sync, false);
        codes.addProperty("/api/1/user/1", 500); // user info fails once the device is offline
        syncStarts(sync, true);
        Harness.waitUntil("the failure", () -> ShadowLog.getLogsForTag("HTTPRest").stream().anyMatch(l -> l.msg.contains("status : 500")));
        SitesActivityTest.connected(true);
        codes.remove("/api/1/user/1");
        // A 204 for work orders means nothing new, yet the pass still fetches the sites and makes
        // Home finish to reload.
        codes.addProperty("/api/1/workorder", 204); // no new work orders: the sites are still fetched
        syncStarts(sync, false);
        Harness.waitUntil("sites fetched, Home reloads", home::isFinishing);
    }

    /** Asks the sync service for one pass, as Force Sync does, until it starts; offline: the device then loses the network. */
    private void syncStarts(UpdateWorkorderService sync, boolean offline) {
        // A new GET of /api/1/user/<id> is the sign that a pass began. Until one appears, the
        // request is repeated with the network up, and in offline mode the network is dropped
        // again right after each request.
        int before = server.calls("GET", "/api/1/user/\\d+").size();
        Harness.waitUntil("a sync pass", () -> {
            if (server.calls("GET", "/api/1/user/\\d+").size() > before) {
                return true;
            }
            SitesActivityTest.connected(true);
            sync.onStartCommand(null, 0, 0);
            SitesActivityTest.connected(!offline);
            return false;
        });
    }

    // ---- the side menu and back

    @Test
    public void sideMenuShowsTheProfileOpensTheScreensAndLinksAndKeepsTheReminderChoice() {
        HomeActivity home = home(server, "installer");
        // The installer side menu shows the role, hides the client guide and opens the privacy and
        // tech guide links.
        assertEquals("installer", ((TextView) home.findViewById(R.id.type)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.clientGuide).getVisibility());
        home.findViewById(R.id.privacyPolicy).performClick();
        assertEquals("https://portal.company.example/app/privacy", startedAction(Intent.ACTION_VIEW).getDataString());
        home.findViewById(R.id.techGuide).performClick();
        assertEquals("https://portal.company.example/app/techguide", startedAction(Intent.ACTION_VIEW).getDataString());

        CheckBox reminders = (CheckBox) home.findViewById(R.id.cb_reminder_toggle);
        assertTrue(reminders.isChecked());
        // Unchecking reminders stores the string "false" under enable_gcm, and a new Home reads it
        // back as unchecked.
        reminders.performClick();
        assertEquals("false", home.getSharedPreferences("pref_notif", 0).getString("enable_gcm", null));

        // Choosing work orders while already on Home keeps it open, while choosing another screen
        // starts it and finishes Home.
        home.findViewById(R.id.workOrders).performClick();
        assertFalse(home.isFinishing());
        home.findViewById(R.id.availableWorkOrder).performClick();
        assertTrue(started(AvailableJobsActivity.class) != null);
        assertTrue(home.isFinishing());

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_reminder_toggle)).isChecked());
        again.findViewById(R.id.sites).performClick();
        assertTrue(started(SitesActivity.class) != null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void sideMenuOfEmployeesAndClientsHasTheirGuidesAndNoAvailableWorkOrders() {
        HomeActivity employee = home(server, "employee");
        assertEquals(View.GONE, employee.findViewById(R.id.availableWorkOrder).getVisibility());
        assertEquals(View.VISIBLE, employee.findViewById(R.id.techGuide).getVisibility());
        employee.findViewById(R.id.clientGuide).performClick();
        assertEquals("https://portal.company.example/app/clientguide", startedAction(Intent.ACTION_VIEW).getDataString());
        // Logging out lets home() sign in again as the client in the same test.
        employee.findViewById(R.id.logout).performClick();

        HomeActivity client = home(server, "client");
        assertEquals(View.GONE, client.findViewById(R.id.availableWorkOrder).getVisibility());
        assertEquals(View.GONE, client.findViewById(R.id.techGuide).getVisibility());
        assertEquals(View.VISIBLE, client.findViewById(R.id.clientGuide).getVisibility());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        // The first back press only shows a toast. After sleeping 2.1 seconds, past the two-second
        // window, the next press starts a new window instead of exiting, and the third press,
        // inside that window, finishes Home.
        HomeActivity home = home(server, "installer");
        home.onBackPressed();
        assertEquals("Tap back button in order to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        Thread.sleep(2100);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
