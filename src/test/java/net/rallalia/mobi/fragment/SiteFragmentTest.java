/*
 * Exercises the site tab, page 0 of the detail screen: its rows, the map and dialer intents that
 * two rows start, and retry-then-alert handling of end-of-stream failures. It also covers the
 * empty state when no sites are loaded and a fetched site joining a stored site list. Work order
 * 1001 is reached from the home screen, while 1003 is opened directly after signing in, which
 * leaves the sites unloaded.
 */
package net.rallalia.mobi.fragment;

import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.open;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.openFromHome;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.rows;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.show;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.utils.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class SiteFragmentTest extends ServerTest {

    @Test
    public void siteTabShowsTheSiteAndOpensTheMapAndTheDialer() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        ListView list = (ListView) show(detail, 0).getView().findViewById(R.id.listview);
        // Site requests still in flight are finished before the rows are read, so the list is
        // compared only once it is filled.
        Harness.finishRequests();
        assertEquals(Arrays.asList(
                "Site Id:|S-1001",
                "Site Name:|Buyer Stores #12",
                "Address:|12 Market St, Springfield, IL, US, 62701",
                "Phone:|555-010-2001",
                "Contact 1:|Name: Dana Store\nEMail: dana@client.example\nPhone: 555-010-2101\n",
                "Contact 2:|Name: Lee Night\nEMail: lee@client.example\nPhone: 555-010-2102\n",
                "Notes:|Loading dock at the rear; ask for the duty manager.",
                "Other Informations",
                "Store hours|8:00-20:00",
                "Parking|Rear lot"), rows(list));

        // The returned intent is dropped here, so the nextStarted call after the click sees the
        // intent that the click starts.
        Harness.nextStarted();
        // Row 2 is the address row and row 3 is the phone row; the same index is passed as
        // position and id.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent map = Harness.nextStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("google.navigation:q=39.8017,-89.6436", map.getDataString());
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent dial = Harness.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-010-2001", dial.getDataString());
    }

    @Test
    public void endOfStreamFailuresAskOnceMoreThenAlertAndNoMoreOnceTheTabIsGone() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        SiteFragment tab = (SiteFragment) show(detail, 0);
        // endOfStreamTwice yields the message the tab alerts with after the site request fails
        // twice at end of stream.
        assertEquals(detail.getString(R.string.check_internet),
                Harness.endOfStreamTwice(server, tab, "/api/1/site/1", GlobalVariables.SERVICE_MODE.SITE));
        // commitNow detaches the tab at once, so the failure delivered next reaches a fragment
        // that is no longer on the screen.
        detail.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        tab.onFailure(RetrofitError.networkError(server.url() + "/api/1/site/1", new IOException(new EOFException())),
                GlobalVariables.SERVICE_MODE.SITE);
        // Still one GET after that late failure: the detached tab does not ask again.
        assertEquals(1, server.calls("GET", "/api/1/site/1").size());
    }

    @Test
    public void withoutTheSitesLoadedTheTabSaysSo() {
        Harness.signIn(server, "installer", "secret");
        WorkOrderDetailActivity detail = open(server, "1003", "1");
        View page = show(detail, 0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.overlayed).getVisibility());
        assertEquals(detail.getString(R.string.no_site), ((TextView) page.findViewById(R.id.txt_error)).getText().toString());
    }

    @Test
    public void aSiteFetchedForTheTabJoinsAStoredListOfOtherSites() {
        Harness.signIn(server, "installer", "secret");
        // The stored site master list holds only ids 8 and 9, so the site fetched for this work
        // order is not already in it.
        new Transaction(RuntimeEnvironment.getApplication()).insertSiteMaster("{\"code\":200,\"data\":[{\"id\":\"8\"},{\"id\":\"9\"}]}", "");
        SiteFragment tab = (SiteFragment) show(open(server, "1003", "1"), 0);
        // Calls the fetch directly; the list becomes visible only once the fetched site has
        // arrived.
        tab.getSite();
        ListView list = (ListView) tab.getView().findViewById(R.id.listview);
        Harness.waitUntil("the fetched site", () -> list.getVisibility() == View.VISIBLE);
        assertEquals("Site Id:|S-1001", rows(list).get(0));
    }
}
