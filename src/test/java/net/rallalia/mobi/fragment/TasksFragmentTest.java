/*
 * Covers the tasks tab, page 4 of the detail screen, as seen by an installer and by a client. The
 * tests check grouping into approved and pending sections, a total over approved tasks only, and a
 * blank quantity. They also check approval through a row's menu after the activity is recreated
 * from saved state, and a task list delivered after the tab was removed. tasksTab is the common
 * entry: it shows the tab and waits until the list has an adapter, since tasks arrive
 * asynchronously.
 */
package net.rallalia.mobi.fragment;

import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.openFromHome;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.rows;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.TaskListModel;
import net.rallalia.mobi.utils.GlobalVariables;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit.client.Header;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class TasksFragmentTest extends ServerTest {

    @Test
    public void installerSeesApprovedAndPendingTasksWithTheirNumbersAndCosts() {
        View page = tasksTab(openFromHome(server, "installer", "1001"));
        ListView list = (ListView) page.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Approved Tasks", "1.|Router|Mount and configure|1 x $80.00",
                "Pending Approval", "1.|Extra cabling|Run CAT6 to the back office|3 x $25.00\n"), rows(list));
        // Only the approved task counts toward the total: 1 x $80.00 gives $80.0, and the pending
        // 3 x $25.00 is left out.
        assertEquals("$80.0", ((TextView) page.findViewById(R.id.textView2)).getText().toString());
        // Row 3 is the pending task; for an installer its approval flag stays hidden.
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.settingFlag).getVisibility());
    }

    @Test
    public void aTaskWithAnEmptyQuantityIsListedAndAddsNothingToTheTotal() {
        // Blanks the qty of the first task of 1001 in the server data; afterwards the total falls
        // to $0.0 while all four rows remain.
        server.data.getAsJsonObject("tasks").getAsJsonArray("1001").get(0).getAsJsonObject().addProperty("qty", "");
        View page = tasksTab(openFromHome(server, "installer", "1001"));
        assertEquals(4, ((ListView) page.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("$0.0", ((TextView) page.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void clientApprovesAPendingTaskThroughItsMenuOnTheRecreatedScreen() {
        WorkOrderDetailActivity first = openFromHome(server, "client", "1001");
        tasksTab(first);
        Bundle state = new Bundle(); // the screen is recreated as after a rotation
        // Saves the first activity's state and builds a new activity from the same intent with it,
        // so the menu and dialog below must work on the recreated one.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(first, state);
        WorkOrderDetailActivity detail = Robolectric.buildActivity(WorkOrderDetailActivity.class, first.getIntent())
                .setup(state).get();
        View page = tasksTab(detail);
        ListView list = (ListView) page.findViewById(R.id.listview);
        rows(list);
        // For a client, approved row 1 has no flag and pending row 3 shows one.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.settingFlag).getVisibility());
        View flag = list.getAdapter().getView(3, null, list).findViewById(R.id.settingFlag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        flag.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.approve));
        // The dialog opened by the approval is built on the recreated activity, not on the one
        // whose state was saved.
        assertSame(detail, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

        // A third GET of the task list shows that the tab reloaded after the POST; three rows mean
        // the pending section is gone.
        Harness.waitUntil("approved", () -> server.calls("GET", "/api/1/workorder/1001/task").size() == 3
                && list.getAdapter().getCount() == 3);
        assertEquals("1", server.calls("POST", "/api/1/workorder/1001/task/2").get(0).params.get("approved"));
        assertEquals(Arrays.asList("Approved Tasks", "1.|Router|Mount and configure|Total: $80.00",
                "2.|Extra cabling|Run CAT6 to the back office|Total: $75.00"), rows(list));
        // Both tasks now count: $80.00 plus $75.00 gives $155.0.
        assertEquals("$155.0", ((TextView) page.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void tasksArrivingAfterTheTabLeftItsScreenAreStoredWithoutACrash() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        TasksFragment tasks = (TasksFragment) show(detail, 4);
        detail.getSupportFragmentManager().beginTransaction().remove(tasks).commitNow();
        server.data.getAsJsonObject("tasks").getAsJsonArray("1001").get(0).getAsJsonObject().addProperty("item", "Patch panel");
        // Delivers a success straight to the detached fragment, built from the server's modified
        // task list, as if the response had come late.
        tasks.onSuccess(new Gson().fromJson("{\"data\":" + server.data.getAsJsonObject("tasks").get("1001") + "}", TaskListModel.class),
                new Response(server.url() + "/api/1/workorder/1001/task", 200, "OK", new ArrayList<Header>(), null), GlobalVariables.SERVICE_MODE.GET_TASKS);
        // The late result still reaches the local database, which now holds the renamed item.
        assertTrue(new Transaction(detail).getWOTasks("1001")[0].contains("Patch panel"));
    }

    private static View tasksTab(WorkOrderDetailActivity detail) {
        View page = show(detail, 4).getView();
        Harness.waitUntil("tasks", () -> ((ListView) page.findViewById(R.id.listview)).getAdapter() != null);
        return page;
    }
}
