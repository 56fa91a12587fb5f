/*
 * Checks the parts tab of the work-order detail screen through the helpers shared from
 * WorkOrderDetailActivityTest, run against the test server from ServerTest. The first test reads
 * the single part row of work order 1001. The second blanks the description of 1003, opens that
 * work order directly after signing in, and expects an empty-state message on the description,
 * parts and tasks tabs. Each message is read through message, which first asserts that the overlay
 * is visible.
 */
package net.rallalia.mobi.fragment;

import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.open;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.openFromHome;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.rows;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.show;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.workOrder;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PartsFragmentTest extends ServerTest {

    @Test
    public void partsTabShowsMakerDepotAndStatus() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        ListView list = (ListView) show(detail, 5).getView().findViewById(R.id.listview);
        assertEquals(Collections.singletonList("Netgear\nSpringfield|Delivered"), rows(list));
    }

    @Test
    public void aWorkOrderWithoutDescriptionPartsOrTasksSaysSoOnEachTab() {
        workOrder(server, "1003").addProperty("description", "");
        Harness.signIn(server, "installer", "secret");
        WorkOrderDetailActivity detail = open(server, "1003", "1");
        assertEquals(detail.getString(R.string.no_description), message(show(detail, 2).getView()));
        assertEquals(detail.getString(R.string.no_parts), message(show(detail, 5).getView()));
        View tasks = show(detail, 4).getView();
        // The tasks tab loads over the network, so the wait needs both the request to have been
        // made and the overlay to be shown before its text is read.
        Harness.waitUntil("tasks", () -> !server.calls("GET", "/api/1/workorder/1003/task").isEmpty()
                && tasks.findViewById(R.id.overlayed).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.no_tasks), message(tasks));
    }

    private static String message(View page) {
        assertEquals(View.VISIBLE, page.findViewById(R.id.overlayed).getVisibility());
        return ((TextView) page.findViewById(R.id.txt_error)).getText().toString();
    }
}
