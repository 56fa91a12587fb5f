/*
 * Tests the installer's job board and what opens from it against the stub server, after signing in
 * as installer before each test. openJobs finds or builds the board and waits until it has fetched
 * the jobs once, made the tabs and cached the data. page moves the pager to a tab and looks up its
 * fragment, and rows, message and tap work on that fragment's list. agreementFor goes from a row
 * through the job detail to the agreement screen. Assertions compare the screens with the server's
 * jobs and recorded calls.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fragment.NewJobs;
import net.rallalia.mobi.services.UpdateWorkorderService;
import net.rallalia.mobi.utils.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AvailableJobsActivityTest extends ServerTest {

    /**
     * Tab positions in the board's pager.
     */
    private static final int NEW = 0, AVAILABLE = 1, UNAVAILABLE = 2;

    @Before
    public void setUp() {
        Harness.signIn(server, "installer", "secret");
    }

    @Test
    public void sideMenuOpensTabsOfEachStatusFromTheServer() {
        HomeActivity home = Harness.follow(HomeActivity.class);
        // Tapping the side-menu entry starts the board, and openJobs picks up that intent.
        home.findViewById(R.id.availableWorkOrder).performClick();
        AvailableJobsActivity jobs = openJobs().get();
        assertEquals(Arrays.asList("WO Type: Survey|1:00 PM  GMT|40 Lake Rd, Peoria, IL",
                "WO Type: Install|9:00 AM  GMT|12 Market St, Springfield, IL"), rows(jobs, NEW));
        assertEquals(Arrays.asList("WO Type: Repair|10:30 AM  GMT|12 Market St, Springfield, IL"), rows(jobs, AVAILABLE));
        assertEquals(new ArrayList<String>(), rows(jobs, UNAVAILABLE));
        // An empty tab shows the no_jobs text instead of rows.
        assertEquals(jobs.getString(R.string.no_jobs), message(jobs, UNAVAILABLE));
    }

    @Test
    public void offlineTheTabsShowTheCache() {
        // The cache is filled first, then the active network is removed, so the board can only use
        // the stored jobs.
        new Transaction(RuntimeEnvironment.getApplication()).insertJobsData(
                "{\"code\":200,\"data\":" + server.data.get("jobs") + "}", "");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AvailableJobsActivity jobs = Robolectric.buildActivity(AvailableJobsActivity.class).setup().get();
        // The tabs are created asynchronously, so the test waits until the available tab's
        // fragment exists.
        Harness.waitUntil("tabs", () -> page(jobs, AVAILABLE) != null);
        assertEquals(2, rows(jobs, NEW).size());
        assertEquals(1, rows(jobs, AVAILABLE).size());
        // No GET at all shows the lists came from the cache.
        assertEquals(0, server.calls("GET", "/api/1/job").size());
    }

    @Test
    public void aTapOnAJobShowsItsDetailAndTasks() {
        AvailableJobsActivity jobs = openJobs().get();
        // Row 1 of the new tab is the install job, shown as work order 1007.
        tap(jobs, NEW, 1);
        JobsDetailActivity detail = Harness.follow(JobsDetailActivity.class);
        assertEquals("Work Order #1007", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        View details = detailPage(detail, 0).getView();
        assertEquals("2026-12-20 09:00:00 GMT", text(details, R.id.textView_job_schedule_value));
        assertEquals("Install", text(details, R.id.textView_job_work_value));
        assertEquals("Install and configure a branch router.", text(details, R.id.textView_jobs_summary_value));
        details.findViewById(R.id.layout_site_address).performClick();
        Intent map = Harness.nextStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The site address goes into the geo query URL-encoded: spaces become %20 and commas %2C.
        assertEquals("geo:0,0?q=12%20Market%20St%2C%20Springfield%2C%20IL", map.getData().toString());

        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        ListView tasks = (ListView) detailPage(detail, 1).getView().findViewById(R.id.listview);
        View row = tasks.getAdapter().getView(1, null, tasks);
        assertEquals("Cabling", text(row, R.id.textView_task_title));
        // The cost column reads "quantity X price".
        assertEquals("3 X $25.00", text(row, R.id.textView_task_cost));
        // A new job offers the respond button. The accepted job opened below does not.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_job_respond).getVisibility());

        tap(jobs, AVAILABLE, 0);
        JobsDetailActivity accepted = Harness.follow(JobsDetailActivity.class);
        assertEquals(View.GONE, accepted.findViewById(R.id.button_job_respond).getVisibility());
    }

    @Test
    public void agreeAcceptsAJobAndItMovesToTheAvailableTab() {
        ActivityController<AvailableJobsActivity> jobs = openJobs();
        // Row 1 of the new tab opens job 7's agreement, which comes from the app's assets.
        JobAgreementActivity agreement = agreementFor(jobs.get(), 1);
        assertEquals("file:///android_asset/techlink_bid_agreement.html",
                shadowOf((WebView) agreement.findViewById(R.id.web_agreement)).getLastLoadedUrl());
        agreement.findViewById(R.id.agree).performClick();
        Harness.waitUntil("agreement closes", agreement::isFinishing);
        StubServer.Call post = server.calls("POST", "/api/1/job/7").get(0);
        assertEquals("accepted", post.params.get("status"));
        // A job that takes no bids is accepted with an empty bid.
        assertEquals("", post.params.get("bid"));
        // One GET came from opening the board. The second shows the jobs were fetched again after
        // the answer.
        assertEquals(2, server.calls("GET", "/api/1/job").size());

        // Pausing and resuming makes the tabs show the refetched lists, with job 7 now among the
        // available ones.
        jobs.pause().resume();
        assertEquals(1, rows(jobs.get(), NEW).size());
        assertEquals(2, rows(jobs.get(), AVAILABLE).size());
    }

    @Test
    public void aJobThatTakesBidsAsksForTheAmountAndRefusesNone() {
        // Row 0 of the new tab is job 8, whose agreement asks for a bid.
        JobAgreementActivity agreement = agreementFor(openJobs().get(), 0);
        agreement.findViewById(R.id.agree).performClick();
        Dialog bid = ShadowDialog.getLatestDialog();
        assertEquals("8", ((TextView) bid.findViewById(R.id.tv_workorderId)).getText().toString());
        EditText amount = (EditText) bid.findViewById(R.id.editText_amount);
        bid.findViewById(R.id.textview_accept).performClick();
        // Accepting with no amount sets an error on the field and posts nothing.
        assertEquals("Enter Bit", amount.getError().toString());
        assertEquals(0, server.calls("POST", "/api/1/job/8").size());

        amount.setText("150");
        bid.findViewById(R.id.textview_accept).performClick();
        Harness.waitUntil("agreement closes", agreement::isFinishing);
        assertEquals("150", server.calls("POST", "/api/1/job/8").get(0).params.get("bid"));
        assertEquals("accepted", job("8").get("status").getAsString());
    }

    @Test
    public void disagreeRefusesAndAnEmptiedTabSaysSo() {
        ActivityController<AvailableJobsActivity> jobs = openJobs();
        // Row 0 is refused twice. Each refusal removes a row, so the two passes refuse both new
        // jobs, the second being job 7.
        for (int i = 0; i < 2; i++) {
            JobAgreementActivity agreement = agreementFor(jobs.get(), 0);
            agreement.findViewById(R.id.disAgree).performClick();
            Harness.waitUntil("agreement closes", agreement::isFinishing);
            jobs.pause().resume();
        }
        assertEquals("refused", job("7").get("status").getAsString());
        assertEquals(new ArrayList<String>(), rows(jobs.get(), NEW));
        // The overlay and the no_jobs message replace the emptied list.
        assertEquals(View.VISIBLE, page(jobs.get(), NEW).getView().findViewById(R.id.overlayed).getVisibility());
        assertEquals(jobs.get().getString(R.string.no_jobs), message(jobs.get(), NEW));
        assertEquals(2, rows(jobs.get(), UNAVAILABLE).size());
    }

    @Test
    public void aRefusedAnswerIsShownAndTheScreenStays() {
        JobAgreementActivity agreement = agreementFor(openJobs().get(), 1);
        // Removing the server's first job, job 7, makes its accept fail with the server's message.
        server.data.getAsJsonArray("jobs").remove(0);
        agreement.findViewById(R.id.agree).performClick();
        Harness.waitUntil("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No job 7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After an error the agreement screen stays open.
        assertFalse(agreement.isFinishing());
    }

    @Test
    public void endOfStreamFailuresAskOnceMoreThenAlert() {
        AvailableJobsActivity jobs = openJobs().get();
        NewJobs tab = (NewJobs) page(jobs, NEW);
        // Harness.endOfStreamTwice returns a message, which must be the check_internet text.
        assertEquals(jobs.getString(R.string.check_internet),
                Harness.endOfStreamTwice(server, tab, "/api/1/job", GlobalVariables.SERVICE_MODE.AVAILABLE_JOBS));
    }

    @Test
    public void toolbarMenuSyncsCallsAndShowsTheBadge() {
        AvailableJobsActivity jobs = openJobs().get();
        // Context menu row 1 syncs, row 2 dials and row 3 opens the badge.
        contextMenuRow(jobs, 1).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started earlier, so they are skipped until the sync
        // service's intent turns up.
        while (!UpdateWorkorderService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("Sync start", ShadowToast.getTextOfLatestToast());
        contextMenuRow(jobs, 2).performClick();
        Intent dial = Harness.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-555-0100", dial.getDataString());
        contextMenuRow(jobs, 3).performClick();
        assertEquals(VirtualBadgeActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());

        // The toolbar's own items open the badge and show a toast, without the context menu.
        shadowOf(jobs).clickMenuItem(R.id.action_badgeView);
        assertEquals(VirtualBadgeActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        shadowOf(jobs).clickMenuItem(R.id.action_settings);
        assertEquals("Setting is Selected", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the job board started by the app (or a fresh one) and waits for the jobs fetched from the server. */
    private ActivityController<AvailableJobsActivity> openJobs() {
        // Skips started intents until one targets the board. If none is left, intent is null and a
        // plain board is built.
        Intent intent = Harness.nextStarted();
        while (intent != null && !AvailableJobsActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = Harness.nextStarted();
        }
        ActivityController<AvailableJobsActivity> jobs = (intent == null ? Robolectric.buildActivity(AvailableJobsActivity.class)
                : Robolectric.buildActivity(AvailableJobsActivity.class, intent)).setup();
        // One GET only, so a refetch would break the wait. The available tab must also exist and
        // the jobs must be cached.
        Harness.waitUntil("jobs", () -> server.calls("GET", "/api/1/job").size() == 1 && page(jobs.get(), AVAILABLE) != null
                && new Transaction(jobs.get()).getJobsData() != null);
        return jobs;
    }

    private JobAgreementActivity agreementFor(AvailableJobsActivity jobs, int row) {
        tap(jobs, NEW, row);
        Harness.follow(JobsDetailActivity.class).findViewById(R.id.button_job_respond).performClick();
        return Harness.follow(JobAgreementActivity.class);
    }

    private static View contextMenuRow(AvailableJobsActivity jobs, int row) {
        // Waits for a previous context menu to close before opening the next.
        Harness.waitUntil("menu closed", () -> jobs.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null);
        ((Toolbar) jobs.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Harness.waitUntil("context menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup list = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The first child of the dialog's content holds the menu rows in order.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(row);
    }

    private JsonObject job(String id) {
        for (JsonElement e : server.data.getAsJsonArray("jobs")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        // A missing id gives null, and chained calls on it then throw.
        return null;
    }

    private static Fragment page(AvailableJobsActivity jobs, int tab) {
        ((ViewPager) jobs.findViewById(R.id.pager)).setCurrentItem(tab);
        // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" scheme.
        return jobs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    private static Fragment detailPage(JobsDetailActivity detail, int tab) {
        // Detail tabs are created after setup, so the test waits for the fragment before returning
        // it.
        Harness.waitUntil("detail tab", () -> detail.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab) != null);
        return detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    /** The rows a tab shows, as "title|time|address". */
    private static List<String> rows(AvailableJobsActivity jobs, int tab) {
        ListView list = (ListView) page(jobs, tab).getView().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // A hidden list yields no rows, which is what an empty tab gives.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.name) + "|" + text(row, R.id.date) + "|" + text(row, R.id.address));
        }
        return rows;
    }

    private static String message(AvailableJobsActivity jobs, int tab) {
        return text(page(jobs, tab).getView(), R.id.txt_error);
    }

    private static void tap(AvailableJobsActivity jobs, int tab, int row) {
        ListView list = (ListView) page(jobs, tab).getView().findViewById(R.id.listView);
        // The row view comes from the adapter because the list may not have laid out its children.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
