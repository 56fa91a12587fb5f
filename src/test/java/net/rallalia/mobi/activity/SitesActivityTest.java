/*
 * Robolectric tests of the site screens against the ServerTest server: the site list, its search,
 * and site detail with its three tabs and their links. Helpers build each screen and read it back
 * as text: sites waits for the list or its message, rows and texts flatten list rows into
 * "|"-joined strings, tap clicks a row, and page opens a detail tab and returns its fragment's
 * view. connected switches the shadowed network on or off, and detail signs in and opens a site
 * from the list. Menu and started-intent checks come from HomeActivityTest.
 */
package net.rallalia.mobi.activity;

import static net.rallalia.mobi.activity.HomeActivityTest.contextMenu;
import static net.rallalia.mobi.activity.HomeActivityTest.started;
import static net.rallalia.mobi.activity.HomeActivityTest.startedAction;
import static net.rallalia.mobi.activity.HomeActivityTest.startedService;
import static net.rallalia.mobi.activity.HomeActivityTest.tapContextMenu;
import static net.rallalia.mobi.activity.HomeActivityTest.toolbar;
import static net.rallalia.mobi.activity.HomeActivityTest.toolbarBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.services.UpdateWorkorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SitesActivityTest extends ServerTest {

    /** Opens the sites screen and waits until it shows the list or its message. */
    private SitesActivity sites() {
        SitesActivity sites = Robolectric.buildActivity(SitesActivity.class).setup().get();
        // The list is loaded asynchronously and ends up either with an adapter or with the overlay
        // message shown, so the helper waits for whichever comes first.
        Harness.waitUntil("sites", () -> ((ListView) sites.findViewById(R.id.listView)).getAdapter() != null
                || sites.findViewById(R.id.overlayed).getVisibility() == View.VISIBLE);
        return sites;
    }

    /** The texts of each row of a list, joined by "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(View view) {
        // A hidden TextView adds an empty string; the visibility of the groups that contain it is
        // not checked.
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder all = new StringBuilder();
        // Children are read depth-first, and views that are neither text nor groups add nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            // A "|" is added only between non-empty pieces, so "Contact 1", a hidden field and
            // then "Dana Store" join as "Contact 1|Dana Store".
            all.append(all.length() > 0 && !text.isEmpty() ? "|" : "").append(text);
        }
        return all.toString();
    }

    private static void tap(ListView list, int position) {
        // The row is built fresh from the adapter and passed as the clicked view, so the list need
        // not have been laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String selectedSite(Context context) {
        return context.getSharedPreferences("MyPrefsFile", 0).getString("selectedSiteId", null);
    }

    static void connected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting the active network to null is how the shadow reports that there is no
        // connection; otherwise a connected Wi-Fi network is reported.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static View page(FragmentActivity screen, int tab) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(tab).performClick();
        // The pager fragment is looked up by the tag "android:switcher:<pager id>:<position>",
        // which FragmentPagerAdapter gives its pages, and this waits until that page exists.
        Harness.waitUntil("tab " + tab, () -> screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab) != null);
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return page.getView();
    }

    private SiteDetailActivity detail(String siteId) {
        Harness.signIn(server, "installer", "secret");
        // The server has two sites, so S-1001 is at row 0 and any other id opens row 1.
        tap((ListView) sites().findViewById(R.id.listView), siteId.equals("S-1001") ? 0 : 1);
        return Harness.follow(SiteDetailActivity.class);
    }

    @Test
    public void sitesListTheServersSitesKeepThemAndATapOpensOne() {
        Harness.signIn(server, "installer", "secret");
        SitesActivity sites = sites();
        assertEquals("Sites (On Device)", ((Toolbar) sites.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(1, server.calls("GET", "/api/1/site").size());
        ListView list = (ListView) sites.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Buyer Stores #12|ID: S-1001\nContact: 12 Market St, Springfield, IL, US",
                "Buyer Stores #15|ID: S-1002\nContact: 40 Lake Rd, Peoria, IL, US"), rows(list));

        tap(list, 1);
        assertTrue(started(SiteDetailActivity.class) != null);
        // Tapping a row stores that site's id in the "MyPrefsFile" preferences before the detail
        // screen starts.
        assertEquals("S-1002", selectedSite(sites));
    }

    @Test
    public void offlineTheSitesComeFromTheDeviceOrTheUserIsTold() {
        Harness.signIn(server, "installer", "secret");
        connected(false);
        Robolectric.buildActivity(SitesActivity.class).setup();
        // With no network the screen alerts at once and does not call the server.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Failure", shadowOf(alert).getTitle().toString());
        assertEquals(0, server.calls("GET", "/api/1/site").size());

        connected(true);
        // This first online load fetches the sites and keeps them on the device.
        sites().finish();
        HomeActivityTest.goOffline(server);
        SitesActivity offline = sites();
        // The count is still one GET, so the offline list of two sites came from the device rather
        // than the server.
        assertEquals(1, server.calls("GET", "/api/1/site").size());
        assertEquals(2, ((ListView) offline.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void withoutSitesTheScreensSaySo() {
        server.data.add("sites", new JsonArray());
        Harness.signIn(server, "installer", "secret");
        SiteSearchActivity noneStored = Robolectric.buildActivity(SiteSearchActivity.class).setup().get();
        // The search screen, with nothing stored, reports it in a toast while the list and search
        // screens below show their own messages.
        assertEquals("No Site found", ShadowToast.getTextOfLatestToast());
        noneStored.finish();

        SitesActivity sites = sites();
        assertEquals(View.GONE, sites.findViewById(R.id.listView).getVisibility());
        assertEquals("No sites found", ((TextView) sites.findViewById(R.id.txt_error)).getText().toString());
        toolbar(sites, R.id.action_search);
        SiteSearchActivity search = Harness.follow(SiteSearchActivity.class);
        assertEquals("No Sites", ((TextView) search.findViewById(R.id.txt_error)).getText().toString());
    }

    @Test
    public void siteSearchFiltersBySiteIdAndATapOpensTheSite() {
        Harness.signIn(server, "installer", "secret");
        toolbar(sites(), R.id.action_search);
        SiteSearchActivity search = Harness.follow(SiteSearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.list_view);
        EditText input = (EditText) search.findViewById(R.id.et_input_search);
        assertEquals(Arrays.asList("Site Id: S-1001", "Site Id: S-1002"), rows(list));

        input.setText("S-1002");
        // Filtering follows the typed text asynchronously, so each check waits for the list to
        // settle.
        Harness.waitUntil("one match", () -> list.getCount() == 1);
        assertEquals(Arrays.asList("Site Id: S-1002"), rows(list));
        input.setText("X");
        Harness.waitUntil("no match", () -> search.findViewById(R.id.overlayed).getVisibility() == View.VISIBLE);
        assertEquals("No Results", ((TextView) search.findViewById(R.id.txt_error)).getText().toString());
        // With no match the list is hidden and the overlay shows "No Results".
        assertEquals(View.GONE, list.getVisibility());

        input.setText("s-1");
        // The lowercase "s-1" still matches both ids, so matching here ignores case.
        Harness.waitUntil("both", () -> list.getVisibility() == View.VISIBLE && list.getCount() == 2);
        tap(list, 0);
        assertTrue(started(SiteDetailActivity.class) != null);
        assertEquals("S-1001", selectedSite(search));
    }

    @Test
    public void siteDetailShowsDetailsContactsAndNotesAndTheirLinks() {
        SiteDetailActivity detail = detail("S-1001");
        assertEquals("SITE ID #S-1001", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("DETAILS|CONTACTS|NOTES", texts(detail.findViewById(R.id.tabs)));

        ListView details = (ListView) page(detail, 0).findViewById(R.id.listview);
        assertEquals(Arrays.asList("Site Id:|S-1001", "Site Name:|Buyer Stores #12", "Address:|12 Market St, Springfield, IL, US, 62701",
                "Phone:|555-010-2001", "Other Information", "Store hours|8:00-20:00", "Parking|Rear lot"), rows(details));
        // Row 2, the address, starts navigation to the site's coordinates, and row 3, the phone,
        // opens the dialer.
        tap(details, 2);
        assertEquals("google.navigation:q=39.8017,-89.6436", startedAction(Intent.ACTION_VIEW).getDataString());
        tap(details, 3);
        assertEquals("tel:555-010-2001", startedAction(Intent.ACTION_DIAL).getDataString());

        ViewGroup contacts = (ViewGroup) page(detail, 1).findViewById(R.id.layout_contacts);
        assertEquals("Contact 1|Dana Store|dana@client.example|555-010-2101", texts(contacts.getChildAt(0)));
        assertEquals("Contact 2|Lee Night|lee@client.example|555-010-2102", texts(contacts.getChildAt(1)));
        contacts.getChildAt(0).findViewById(R.id.textView_contact_email).performClick();
        assertEquals("mailto:dana@client.example", startedAction(Intent.ACTION_SENDTO).getDataString());
        contacts.getChildAt(1).findViewById(R.id.textView_contact_phone).performClick();
        assertEquals("tel:555-010-2102", startedAction(Intent.ACTION_DIAL).getDataString());

        assertEquals("Loading dock at the rear; ask for the duty manager.",
                ((TextView) page(detail, 2).findViewById(R.id.textView_site_note)).getText().toString());
    }

    @Test
    public void siteDetailLeavesOutWhatTheSiteLacks() {
        SiteDetailActivity detail = detail("S-1002");
        // Only four detail rows appear, because this site has none of the extra information rows.
        assertEquals(4, ((ListView) page(detail, 0).findViewById(R.id.listview)).getCount());
        ViewGroup contacts = (ViewGroup) page(detail, 1).findViewById(R.id.layout_contacts);
        assertEquals(1, contacts.getChildCount());
        assertEquals("Contact 1|Sam Shop|sam@client.example|555-010-2201", texts(contacts.getChildAt(0)));
        View notes = page(detail, 2);
        // With no note, the note text is hidden and the error message takes its place.
        assertEquals(View.GONE, notes.findViewById(R.id.textView_site_note).getVisibility());
        assertEquals("No notes found", ((TextView) notes.findViewById(R.id.txt_error)).getText().toString());
    }

    @Test
    public void siteScreensToolbarsGoBackAndOfferSyncCallAndBadge() {
        SiteDetailActivity detail = detail("S-1001");
        // The list screen is built again while the detail screen is still open, so all three
        // screens can be checked in the same test.
        SitesActivity sites = Robolectric.buildActivity(SitesActivity.class).setup().get();
        toolbar(sites, R.id.action_search);
        SiteSearchActivity search = Harness.follow(SiteSearchActivity.class);
        Activity[] all = {sites, search, detail};
        // The list screen dials a different dispatch number from the search and detail screens, so
        // the expected numbers are matched to the screens by index.
        String[] dialled = {"tel:555-010-0199", "tel:555-555-0100", "tel:555-555-0100"};
        for (int i = 0; i < all.length; i++) {
            assertEquals(Arrays.asList("Close", "Force Sync", "Call Dispatch", "Show Virtual Badge"), contextMenu(all[i]));
            // Menu item 1, "Force Sync", starts UpdateWorkorderService; item 2 dials dispatch, and
            // item 3 opens the virtual badge.
            tapContextMenu(all[i], 1);
            startedService(UpdateWorkorderService.class);
            tapContextMenu(all[i], 2);
            assertEquals(dialled[i], startedAction(Intent.ACTION_DIAL).getDataString());
            tapContextMenu(all[i], 3);
            assertTrue(started(VirtualBadgeActivity.class) != null);
        }
        // The toolbar back button finishes the search and detail screens; the list screen is not
        // checked here.
        toolbarBack(search);
        assertTrue(search.isFinishing());
        toolbarBack(detail);
        assertTrue(detail.isFinishing());
    }
}
