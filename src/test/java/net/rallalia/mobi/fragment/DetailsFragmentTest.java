/*
 * Tests the Details and Description tabs of the detail screen. Details (position 1) lists labelled
 * rows that rows reads as "label|value". Description (position 2) loads HTML into a WebView.
 * End-of-stream failures end in the check-internet alert. With no active network, a screen opened
 * through open shows Details, Description and Tasks from what the earlier online visit stored, and
 * it makes no new task request.
 */
package net.rallalia.mobi.fragment;

import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.open;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.openFromHome;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.rows;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.utils.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest extends ServerTest {

    @Test
    public void detailsAndDescriptionTabsShowTheWorkOrder() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        List<String> rows = rows((ListView) show(detail, 1).getView().findViewById(R.id.listview));
        assertEquals("Status|Scheduled", rows.get(0));
        // The date part varies with the day the test runs, so only its shape is matched, while the
        // time and the GMT suffix, after two spaces, are fixed.
        assertTrue(rows.get(1), rows.get(1).matches("Service Date\\|\\w{3}, \\w{3} \\d\\d 11:00 PM  GMT"));
        assertEquals(Arrays.asList("Client|Buyer Stores", "Work Type|Install", "PO Number|PO-1001", "Contact|Dana Store"),
                rows.subList(2, rows.size()));
        // Opening the details also saves the client name in the pref_notif preferences under
        // "client".
        assertEquals("Buyer Stores", detail.getSharedPreferences("pref_notif", Context.MODE_PRIVATE).getString("client", ""));

        WebView description = (WebView) show(detail, 2).getView().findViewById(R.id.webView);
        assertEquals("<p>Install the branch router in rack #2 and <b>test</b> the uplink.</p>", shadowOf(description).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void endOfStreamFailuresAskOnceMoreThenAlert() {
        DetailsFragment tab = (DetailsFragment) show(openFromHome(server, "installer", "1001"), 1);
        // endOfStreamTwice must give back the check-internet string, the alert shown after the
        // retry also fails.
        assertEquals(tab.getString(R.string.check_internet),
                Harness.endOfStreamTwice(server, tab, "/api/1/workorder/1001/basic", GlobalVariables.SERVICE_MODE.WO_DETAILS));
    }

    @Test
    public void offlineTheTabsShowWhatTheLastVisitLoaded() {
        WorkOrderDetailActivity online = openFromHome(server, "installer", "1001");
        ListView tasks = (ListView) show(online, 4).getView().findViewById(R.id.listview);
        Harness.waitUntil("tasks", () -> tasks.getAdapter() != null);
        // Records how many task requests the online visit made, so the offline check can prove
        // none was added.
        int taskCalls = server.calls("GET", "/api/1/workorder/1001/task").size();

        // Clearing the active network info makes the app see the device as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Opens the detail screen directly, because Home cannot list work orders while offline.
        WorkOrderDetailActivity offline = open(server, "1001", "1");
        assertEquals("Status|Scheduled", rows((ListView) show(offline, 1).getView().findViewById(R.id.listview)).get(0));
        assertEquals("<p>Install the branch router in rack #2 and <b>test</b> the uplink.</p>",
                shadowOf((WebView) show(offline, 2).getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        // The offline Tasks tab still shows the four rows the online visit loaded.
        assertEquals(4, rows((ListView) show(offline, 4).getView().findViewById(R.id.listview)).size());
        assertEquals(taskCalls, server.calls("GET", "/api/1/workorder/1001/task").size());
    }
}
