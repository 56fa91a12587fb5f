/*
 * Tests the invoice tab at position 10, which only installers have. readyInvoiceTab sets the
 * flags, answers and signature on the server and in Transaction's cache, loads the Tasks tab, and
 * waits for the invoice panel (rootView1). Until the work order is ready, the grey panel
 * (rootView2) shows instead. The submit dialog refuses an empty number with a toast and posts the
 * invoice once a number is entered. Tests also cover a stopped server, where the invoice shows the
 * cached data, and a rate that cannot be read.
 */
package net.rallalia.mobi.fragment;

import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.open;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.openFromHome;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.rows;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.show;
import static net.rallalia.mobi.activity.WorkOrderDetailActivityTest.workOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.utils.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InvoiceFragmentTest extends ServerTest {

    @Test
    public void installerSubmitsTheInvoiceNumber() {
        View invoice = readyInvoiceTab(openFromHome(server, "installer", "1001"));
        // Approved and pending tasks come under their own headings, shown as "count x $rate". The
        // pending row's text keeps its trailing newline.
        assertEquals(Arrays.asList("Approved Tasks", "1.|Router|Mount and configure|1 x $80.00",
                "Pending Approval", "1.|Extra cabling|Run CAT6 to the back office|3 x $25.00\n"),
                rows((ListView) invoice.findViewById(R.id.listview)));
        // The total counts only approved tasks: 1 × $80.00 gives 80.0, and the pending 3 × $25.00
        // is left out.
        assertEquals("$80.0", ((TextView) invoice.findViewById(R.id.textView2)).getText().toString());
        TextView submit = (TextView) invoice.findViewById(R.id.submitText);
        assertEquals("SUBMIT INVOICE", submit.getText().toString());

        submit.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.textview_submit).performClick();
        // With the field empty, the submit shows the no-invoice-number toast and sends no invoice
        // POST.
        assertEquals(invoice.getContext().getString(R.string.no_invoice_number), ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls("POST", "/api/1/workorder/1001/invoice").isEmpty());

        ((EditText) dialog.findViewById(R.id.editText_signeeName)).setText("INV-7");
        dialog.findViewById(R.id.textview_submit).performClick();
        Harness.waitUntil("submitted", () -> "SUBMITTED".equals(submit.getText().toString()));
        JsonObject wo = workOrder(server, "1001");
        // The server records that the invoice was added, along with the number typed in.
        assertEquals(1, wo.get("invoiceAdded").getAsInt());
        assertEquals("INV-7", wo.get("invoiceNumber").getAsString());
    }

    @Test
    public void beforeTheWorkOrderIsReadyToInvoiceTheTabIsGrey() {
        WorkOrderDetailActivity detail = openFromHome(server, "installer", "1001");
        // Without readyToInvoice, the invoice page shows the grey panel and the grey button
        // instead of the task list.
        View invoice = show(detail, 10).getView();
        Harness.waitUntil("grey panel", () -> invoice.findViewById(R.id.rootView2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, invoice.findViewById(R.id.rootView1).getVisibility());
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.button_floating_action_grey).getVisibility());
    }

    @Test
    public void whenTheServerCannotBeReachedTheInvoiceShowsWhatWasLoaded() {
        readyInvoiceTab(openFromHome(server, "installer", "1001"));
        // With the server stopped, the reopened screen must build the invoice from what the first
        // visit stored.
        server.stop();
        View invoice = show(open(server, "1001", "1"), 10).getView();
        Harness.waitUntil("invoice panel", () -> invoice.findViewById(R.id.rootView1).getVisibility() == View.VISIBLE);
        // Four rows: two headings and two tasks, as loaded before the server stopped.
        assertEquals(4, ((ListView) invoice.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("$80.0", ((TextView) invoice.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void aTaskWithAnUnreadableRateStaysOnTheInvoice() {
        // Replacing the approved task's rate with text that is not a number keeps the row, shown
        // as "$n/a". That row then adds nothing to the total, so 80.0 becomes 0.0.
        server.data.getAsJsonObject("tasks").getAsJsonArray("1001").get(0).getAsJsonObject().addProperty("rate", "n/a");
        View invoice = readyInvoiceTab(openFromHome(server, "installer", "1001"));
        assertEquals("1.|Router|Mount and configure|1 x $n/a", rows((ListView) invoice.findViewById(R.id.listview)).get(1));
        assertEquals("$0.0", ((TextView) invoice.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void endOfStreamFailuresAskOnceMoreThenAlert() {
        InvoiceFragment tab = (InvoiceFragment) show(openFromHome(server, "installer", "1001"), 10);
        assertEquals(tab.getString(R.string.check_internet),
                Harness.endOfStreamTwice(server, tab, "/api/1/workorder/1001/basic", GlobalVariables.SERVICE_MODE.WO_DETAILS));
    }

    /** The installer signed off complete, answered the questions and signed (on the server and in the cache the
     * Questions and Signature tabs keep); the Tasks tab was seen. */
    private View readyInvoiceTab(WorkOrderDetailActivity detail) {
        // Marks the work order signed on, signed off and ready to invoice on the server.
        JsonObject wo = workOrder(server, "1001");
        wo.addProperty("techSignedOn", 1);
        wo.addProperty("techSignedOff", 1);
        wo.addProperty("readyToInvoice", 1);
        for (JsonElement question : server.data.getAsJsonObject("questions").getAsJsonArray("1001")) {
            question.getAsJsonObject().addProperty("answer", "Yes");
        }
        JsonObject signature = new JsonObject();
        signature.addProperty("name", "Dana Store");
        signature.addProperty("filedata", "c2lnbg==");
        server.data.getAsJsonObject("signatures").add("1001", signature);
        Transaction trans = new Transaction(detail);
        // Stores the questions and signature in the local cache too, wrapped under "data" as the
        // server's responses are.
        trans.insertQuestions("1001", "{\"data\":" + server.data.getAsJsonObject("questions").get("1001") + "}", "");
        trans.insertNewSignature("1001", "{\"data\":" + signature + "}", "");
        // Loads the Tasks tab first, so its data has been fetched before the invoice tab opens.
        View tasks = show(detail, 4).getView();
        Harness.waitUntil("tasks", () -> ((ListView) tasks.findViewById(R.id.listview)).getAdapter() != null);
        View invoice = show(detail, 10).getView();
        // The invoice counts as ready once rootView1, the panel with the task list and total, is
        // visible.
        Harness.waitUntil("invoice panel", () -> invoice.findViewById(R.id.rootView1).getVisibility() == View.VISIBLE);
        return invoice;
    }
}
