/*
 * Robolectric tests drive the notes, questions, pictures, documents and signature tabs of
 * WorkOrderDetailActivity through their views and dialogs. Each test then checks what the lists
 * show and what the inherited `server` recorded in its data and call log. Every test enters
 * through open(), which signs in, stores the selected work order, rebuilds the activity and turns
 * the ViewPager to a tab index. close() runs at the start of open() and again in tearDown, so only
 * one detail screen is alive at a time. Asynchronous results are awaited with Harness.waitUntil on
 * list or call counts, while settle() runs posted main-looper work. Offline cases set the
 * connectivity shadow's active network to null, then restore it to drive the upload queue kept by
 * Transaction.
 */
package net.rallalia.mobi.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.MediaStoreRows;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fileexplorer.FileChooser;
import net.rallalia.mobi.model.GetSignatureModel;
import net.rallalia.mobi.utils.DateUtils;
import net.rallalia.mobi.utils.GlobalVariables;

import org.junit.After;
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

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.client.Response;

/** The notes, questions, pictures, documents and signature tabs of a work order, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest extends ServerTest {

    /**
     * ViewPager positions given to setCurrentItem and used in the fragment tag built by open() and
     * signaturePage(); they must follow the order of the pager's pages.
     */
    private static final int NOTES = 3, PICTURES = 6, DOCUMENTS = 7, QUESTIONS = 8, SIGNATURE = 9;
    /**
     * Controller of the activity open() last built; null when none is open, which close() checks
     * before tearing it down.
     */
    private ActivityController<WorkOrderDetailActivity> screen;
    /**
     * The activity instance, used for views that live outside the tab fragments (the add-note
     * layout, the pager), for string lookups and for delivering activity results.
     */
    private WorkOrderDetailActivity detail;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    }

    @After
    public void tearDown() {
        // Ends the last test's requests and activity, so its polling cannot answer into the next
        // test's server.
        close();
    }

    @Test
    public void installerSeesTheNotesAndAddsOne() {
        // count() is -1 until the adapter is set and the list is visible, so this wait cannot pass
        // on a half-built list.
        ListView list = list(open("installer", "1001", NOTES));
        Harness.waitUntil("notes", () -> count(list) == 1);
        View row = row(list, 0);
        assertEquals("Emma Planner", text(row, R.id.textView_site_title));
        assertEquals("Customer asked for a morning visit.", text(row, R.id.textView_desc));
        // For the installer the visibility label of a note row is hidden; the employee test below
        // shows it.
        assertEquals(View.GONE, row.findViewById(R.id.textView_site_Visibility).getVisibility());
        // The add-note control belongs to the activity layout, not to the tab fragment, so it is
        // found through detail.
        detail.findViewById(R.id.addNoteLay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The installer's note dialog hides the visibility selector, so the note is sent without
        // one being chosen here.
        assertEquals(View.GONE, dialog.findViewById(R.id.selectLayVisibility).getVisibility());
        ((TextView) dialog.findViewById(R.id.editText_companyName)).setText("Router mounted");
        dialog.findViewById(R.id.textview_accept).performClick();
        // The new note is appended at position 1 and carries the signed-in installer's name as its
        // title.
        Harness.waitUntil("new note", () -> count(list) == 2);
        assertEquals("Ivan Fitter", text(row(list, 1), R.id.textView_site_title));
        assertEquals("Router mounted", text(row(list, 1), R.id.textView_desc));
        // The dialog closes only on success; the empty-note test shows it staying open after a
        // refusal.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void employeePicksTheVisibilityAndTheClientDoesNotSeeAnEmployeeNote() {
        ListView list = list(open("employee", "1001", NOTES));
        Harness.waitUntil("notes", () -> count(list) == 1);
        // Employees see each note's visibility; the fixture note reads "all".
        assertEquals("all", text(row(list, 0), R.id.textView_site_Visibility));
        detail.findViewById(R.id.addNoteLay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editText_companyName)).setText("Check the invoice first");
        dialog.findViewById(R.id.visibilityDropdown).performClick();
        // The dropdown opens a popup whose content view is a ListView; clicking position 1 chooses
        // "employee", as the row and server checks below confirm.
        ListView choices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        choices.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.textview_accept).performClick();
        Harness.waitUntil("new note", () -> count(list) == 2);
        assertEquals("employee", text(row(list, 1), R.id.textView_site_Visibility));
        // Checks that the server stored the chosen visibility, not only that the row displays it.
        assertEquals("employee", server.data.getAsJsonObject("notes").getAsJsonArray("1001").get(1).getAsJsonObject().get("visibility").getAsString());

        // open() closes the employee's screen first, then signs in as the client on the same work
        // order.
        ListView clientList = list(open("client", "1001", NOTES));
        // Three note GETs: the employee screen's load and reload after adding, plus the client's
        // load. The client's list then holds one row, although the server now stores two notes.
        Harness.waitUntil("client notes", () -> server.calls("GET", ".*/note").size() == 3 && count(clientList) == 1);
    }

    @Test
    public void anEmptyNoteIsRefusedWithTheServersMessageAndAFailedConnectionWithTheNetworkAlert() {
        Fragment tab = open("installer", "1001", NOTES);
        ListView list = list(tab);
        Harness.waitUntil("notes", () -> count(list) == 1);
        detail.findViewById(R.id.addNoteLay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Accepting with no text still sends the note; the refusal arrives as an alert carrying
        // the server's message.
        dialog.findViewById(R.id.textview_accept).performClick();
        Harness.waitUntil("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The note is empty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the refusal the input dialog stays open and the server's note array for 1001 has
        // not grown.
        assertTrue(dialog.isShowing());
        assertEquals(1, server.data.getAsJsonObject("notes").getAsJsonArray("1001").size());
        // Kept so the next wait can tell a new alert from this refusal.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        server.stop(); // the note is sent with the server out of reach
        ((TextView) dialog.findViewById(R.id.editText_companyName)).setText("Router mounted");
        dialog.findViewById(R.id.textview_accept).performClick();
        // The wait ends only on a different alert, whose message must be the check_internet string
        // the app shows when the request fails.
        Harness.waitUntil("network alert", () -> ShadowAlertDialog.getLatestAlertDialog() != refusal);
        assertEquals(detail.getString(R.string.check_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void installerAnswersAQuestionAndTheAnswerAppears() {
        ListView list = list(open("installer", "1001", QUESTIONS));
        // The fixture has two questions: row 1 already answered, with its text shown and its
        // button hidden, and row 0 still open.
        Harness.waitUntil("questions", () -> count(list) == 2);
        assertEquals("RT-55821", text(row(list, 1), R.id.textview_answer));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.btn_answer).getVisibility());
        View open = row(list, 0);
        assertEquals(View.GONE, open.findViewById(R.id.textview_answer).getVisibility());
        assertEquals(View.VISIBLE, open.findViewById(R.id.btn_answer).getVisibility());
        open.findViewById(R.id.btn_answer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Was the uplink tested?", text(dialog.findViewById(R.id.questionText)));
        // An empty answer is refused locally with a toast, and no POST reaches the question.
        dialog.findViewById(R.id.textview_accept).performClick();
        assertEquals(detail.getString(R.string.enter_answer), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.calls("POST", ".*/question/1").size());
        ((TextView) dialog.findViewById(R.id.editText_answer)).setText("Yes, 940 Mbit/s");
        dialog.findViewById(R.id.textview_accept).performClick();
        // After the answer is posted the tab reloads its questions (the second GET). The wait also
        // requires row 0's answer to be visible, since the count alone is 2 both before and after
        // the reload.
        Harness.waitUntil("answer", () -> server.calls("GET", ".*/question").size() == 2 && count(list) == 2
                && row(list, 0).findViewById(R.id.textview_answer).getVisibility() == View.VISIBLE);
        assertEquals("Yes, 940 Mbit/s", text(row(list, 0), R.id.textview_answer));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlyTheInstallerAnswersQuestionsAndAddsTheSignature() {
        ListView list = list(open("employee", "1001", QUESTIONS));
        Harness.waitUntil("questions", () -> count(list) == 2);
        // Employees get no answer button even on an unanswered question.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_answer).getVisibility());
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(SIGNATURE);
        settle();
        Fragment signature = signaturePage().getChildFragmentManager().findFragmentById(R.id.root_frame);
        Harness.waitUntil("signature", () -> server.calls("GET", ".*/signature").size() == 1);
        // A second settle lets the response's view updates land before the floating add button is
        // checked.
        settle();
        assertEquals(View.GONE, signature.getView().findViewById(R.id.button_floating_action).getVisibility());
    }

    @Test
    public void picturesAreGroupedByDateAndOneIsAddedFromTheGallery() throws Exception {
        Fragment tab = open("installer", "1001", PICTURES);
        ListView list = list(tab);
        Harness.waitUntil("pictures", () -> count(list) == 1);
        // The section header is compared with DateUtils.formatToCustomDate of the fixture date, so
        // the test follows whatever format the app uses.
        assertEquals(DateUtils.formatToCustomDate("2025-06-02"), text(row(list, 0), R.id.textView_item_section_text));
        assertEquals("front-door.png", text(cell(list, 0, 0), R.id.picName));
        // Set before the result is delivered, because the app resolves the returned content URI
        // through MediaStoreRows to get the file path.
        MediaStoreRows.path = photo("site.png");
        tab.getView().findViewById(R.id.action_gallery).performClick();
        // Harness.nextStarted gives the intent the tab started for the gallery; receiveResult
        // answers it on the activity with the picked URI.
        shadowOf(detail).receiveResult(Harness.nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The upload dialog names the file from the path resolved out of the media store.
        assertEquals("site.png", text(dialog.findViewById(R.id.textView_picName)));
        ((TextView) dialog.findViewById(R.id.editText_comment)).setText("Rack after the install");
        dialog.findViewById(R.id.textview_add).performClick();
        // The new picture forms a second date group, since it is dated now and the fixture picture
        // 2025-06-02.
        Harness.waitUntil("uploaded picture", () -> count(list) == 2);
        assertEquals("site.png", text(cell(list, 1, 0), R.id.picName));
        JsonObject uploaded = pictures().get(1).getAsJsonObject();
        assertEquals("Rack after the install", uploaded.get("comment").getAsString());
    }

    @Test
    public void tapDownloadsThePictureAndLongPressDeletesItWithinTwelveHours() throws Exception {
        // A copy of the fixture picture with a new id and GMT timestamps of the current time. The
        // list then has one old picture and one fresh one to test the twelve-hour delete rule.
        JsonObject fresh = pictures().get(0).getAsJsonObject().deepCopy();
        // Anonymous subclass whose instance initializer sets GMT before format runs, to match the
        // literal 'GMT' suffix in the pattern.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US) {{
            setTimeZone(TimeZone.getTimeZone("GMT"));
        }}.format(new Date());
        fresh.addProperty("id", 50);
        fresh.addProperty("created", now);
        fresh.addProperty("lastModified", now);
        // Added to the server data before opening, so the first picture GET already returns both.
        pictures().add(fresh);
        ListView list = list(open("installer", "1001", PICTURES));
        Harness.waitUntil("pictures", () -> count(list) == 2);
        // Settling lays out the list and its grids, which shown() needs for on-screen child views.
        settle();
        // shown() returns the laid-out view because touches must go to an attached view; row() and
        // cell() bind fresh, detached views fit only for reading.
        View old = shown(list, 0, 0);
        old.performClick();
        Dialog picture = ShadowDialog.getLatestDialog();
        assertEquals("Front door before the install", text(picture.findViewById(R.id.textview_description)));
        // Download asks again in a second dialog, whose bt_download starts the fetch.
        picture.findViewById(R.id.textview_download).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_download).performClick();
        // The app shows the downloaded file through an ACTION_VIEW intent; its bytes must equal
        // the base64-decoded filedata on the server.
        Intent view = awaitViewed();
        assertEquals(1, server.calls("GET", ".*/picture/1").size());
        assertArrayEquals(Base64.getDecoder().decode(pictures().get(0).getAsJsonObject().get("filedata").getAsString()),
                Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        // Long-pressing the old picture offers delete, but the delete is refused with an OK dialog
        // and the server still has two pictures.
        longPress(old);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.findViewById(R.id.textView2)).contains("front-door.png"));
        confirm.findViewById(R.id.textview_delete).performClick();
        Harness.waitUntil("refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.textView_ok) != null);
        assertEquals(2, pictures().size());
        // The fresh picture sits in the second date group and is deleted, leaving one group.
        longPress(shown(list, 1, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_delete).performClick();
        Harness.waitUntil("deleted", () -> count(list) == 1);
        assertEquals(1, pictures().size());
    }

    @Test
    public void offlinePicturesAreQueuedAndUploadFromTheQueueBackOnline() throws Exception {
        Fragment tab = open("installer", "1001", PICTURES);
        ListView list = list(tab);
        Harness.waitUntil("pictures", () -> count(list) == 1);
        // Keeps the prior network so the same NetworkInfo can be restored later.
        NetworkInfo online = offline();
        queuePhoto(tab, "camera1.png", "Cable run");
        queuePhoto(tab, "camera2.png", "Patch panel");
        // Both camera pictures are queued offline: the toast confirms it, bOffLine reads
        // view_sync_pics and the list shows the two queued rows.
        assertEquals("Saved offline", ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.view_sync_pics), text(tab.getView().findViewById(R.id.bOffLine)));
        assertEquals(2, count(list));
        assertEquals("Comment: Cable run", text(row(list, 0), R.id.tv_file_comment));
        assertEquals(0, server.calls("POST", ".*/picture").size());
        settle();
        // Long-pressing a queued row opens no viewer, since viewed() finds no ACTION_VIEW intent.
        // It raises an alert whose positive button removes the row, so "Cable run" is gone and one
        // row is left.
        longPress(list.getChildAt(0));
        assertNull(viewed());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, count(list));

        // Back online, tapping sync on the remaining queued row ("Patch panel") uploads it. The
        // list returns to two picture groups and the queue empties.
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        row(list, 0).findViewById(R.id.iv_sync).performClick();
        Harness.waitUntil("upload from the queue", () -> pictures().size() == 2 && count(list) == 2);
        assertEquals("Patch panel", pictures().get(1).getAsJsonObject().get("comment").getAsString());
        assertTrue(queue("picture").isEmpty());
    }

    @Test
    public void aCameraResultWithNoPictureInTheStoreIsReportedAsFailed() {
        Fragment tab = open("installer", "1001", PICTURES);
        // With no store row and no result data, the camera result has no picture to find and a
        // failure toast follows.
        MediaStoreRows.path = null;
        tab.getView().findViewById(R.id.action_camera).performClick();
        shadowOf(detail).receiveResult(Harness.nextStarted(), Activity.RESULT_OK, null);
        assertEquals("Taking Picture failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentsAreGroupedAndOneIsDownloadedAndOpenedButNotFromTheQueue() throws Exception {
        Fragment tab = open("installer", "1001", DOCUMENTS);
        ListView list = list(tab);
        // Four rows: two section headers, each followed by one document (the checklist at 1, the
        // receipt at 3).
        Harness.waitUntil("documents", () -> count(list) == 4);
        assertEquals("Required Close-out Documents", text(row(list, 0), R.id.textView_item_section_text));
        assertEquals("Receipts or Technician Quote", text(row(list, 2), R.id.textView_item_section_text));
        assertEquals("cable-receipt.txt", text(row(list, 3), R.id.textView_row_label));
        Dialog before = ShadowDialog.getLatestDialog();
        // Clicking the receipt row opens no dialog; the latest dialog is still the one from
        // before.
        list.performItemClick(null, 3, 3);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        // The checklist is downloaded and viewed twice, yet only one GET is asserted below, so the
        // second view is served without fetching again.
        for (int time = 0; time < 2; time++) {
            list.performItemClick(null, 1, 1);
            Dialog download = ShadowDialog.getLatestDialog();
            assertTrue(text(download.findViewById(R.id.message)).contains("closeout-checklist.txt"));
            download.findViewById(R.id.bt_download).performClick();
            assertTrue(awaitViewed().getData().getPath().endsWith("closeout-checklist.txt"));
        }
        assertEquals(1, server.calls("GET", ".*/document/2").size());

        // Two documents are queued directly through Transaction, as an offline save would leave
        // them.
        for (String name : new String[]{"a.txt", "b.txt"}) {
            Transaction.UpDocModel queued = new Transaction.UpDocModel();
            queued.filePath = name;
            new Transaction(detail).insertUpDocOrPic("1001", "documents", queued);
        }
        // bOffLine switches the list to the queue of two rows; tapping one opens no download
        // dialog.
        tab.getView().findViewById(R.id.bOffLine).performClick();
        assertEquals(2, count(list));
        Dialog shown = ShadowDialog.getLatestDialog();
        list.performItemClick(null, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog() == shown);
    }

    @Test
    public void documentFromTheFileChooserUploadsWithItsTypeAndNote() throws Exception {
        // Created under external storage so the FileChooser can step into "Quotes/" and find the
        // file.
        File quote = new File(Environment.getExternalStorageDirectory(), "Quotes/quote.txt");
        quote.getParentFile().mkdirs();
        Files.write(quote.toPath(), "Quote: 2 h labour".getBytes());
        Fragment tab = open("installer", "1001", DOCUMENTS);
        ListView list = list(tab);
        Harness.waitUntil("documents", () -> count(list) == 4);
        tab.getView().findViewById(R.id.action_file).performClick();
        Intent choose = Harness.nextStarted();
        // The FileChooser is built from the intent the tab started; its result code and intent are
        // handed back to the detail activity as the real hand-off would.
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, choose).setup().get();
        pick(chooser, "Quotes/");
        pick(chooser, "quote.txt");
        shadowOf(detail).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Dialog type = ShadowDialog.getLatestDialog();
        // Next without a type chosen shows the select_type toast and keeps the type dialog.
        type.findViewById(R.id.textview_next).performClick();
        assertEquals(detail.getString(R.string.select_type), ShadowToast.getTextOfLatestToast());
        type.findViewById(R.id.radio_installer).performClick();
        type.findViewById(R.id.textview_next).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals("quote.txt", text(note.findViewById(R.id.textView_fileName)));
        ((TextView) note.findViewById(R.id.editText_comment)).setText("Extra labour");
        note.findViewById(R.id.textview_add).performClick();
        // The upload adds a fifth row; on the server it is the third document of 1001, stored with
        // the chosen group and the note.
        Harness.waitUntil("uploaded document", () -> count(list) == 5);
        assertEquals("quote.txt", text(row(list, 4), R.id.textView_row_label));
        JsonObject stored = documents().get(2).getAsJsonObject();
        assertEquals("installer", stored.get("group").getAsString());
        assertEquals("Extra labour", stored.get("note").getAsString());
    }

    @Test
    public void aGalleryPictureWithoutAFilePathIsReportedAsFailed() {
        Fragment tab = open("installer", "1001", DOCUMENTS);
        MediaStoreRows.path = null;
        // action_camera_btn opens the source choices and upload_btn picks from the gallery; with a
        // null store path, resolving the URI fails with a toast.
        tab.getView().findViewById(R.id.action_camera_btn).performClick();
        tab.getView().findViewById(R.id.upload_btn).performClick();
        shadowOf(detail).receiveResult(Harness.nextStarted(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("Selecting Picture failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfflineDocumentIsQueuedAndUploadsFromTheQueueBackOnline() throws Exception {
        Fragment tab = open("installer", "1001", DOCUMENTS);
        ListView list = list(tab);
        Harness.waitUntil("documents", () -> count(list) == 4);
        // Offline, the camera document goes to the queue: one queued row with type closeout, and
        // no POST.
        NetworkInfo online = offline();
        MediaStoreRows.path = photo("meter.png");
        tab.getView().findViewById(R.id.action_camera_btn).performClick();
        tab.getView().findViewById(R.id.camera_btn).performClick();
        shadowOf(detail).receiveResult(Harness.nextStarted(), Activity.RESULT_OK, null);
        Dialog type = ShadowDialog.getLatestDialog();
        type.findViewById(R.id.radio_close_out).performClick();
        type.findViewById(R.id.textview_next).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.editText_comment)).setText("Meter reading");
        note.findViewById(R.id.textview_add).performClick();
        assertEquals("Saved offline", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(list));
        assertEquals("Type: closeout", text(row(list, 0), R.id.tv_file_type));
        assertEquals(0, server.calls("POST", ".*/document").size());

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        row(list, 0).findViewById(R.id.iv_sync).performClick();
        // The sync upload adds the document under a new "Completed Close-out Documents" section,
        // so the list grows from four rows to six, with the header at 4.
        Harness.waitUntil("upload from the queue", () -> count(list) == 6);
        assertEquals("Completed Close-out Documents", text(row(list, 4), R.id.textView_item_section_text));
        assertEquals("Meter reading", documents().get(2).getAsJsonObject().get("note").getAsString());
        assertTrue(queue("documents").isEmpty());
    }

    @Test
    public void theStoredSignatureShowsWithTheSignersName() {
        // The signature tab reads the signer's name from cached work-order details, so they are
        // stored first.
        cacheDetails("1004");
        open("client", "1004", SIGNATURE);
        Fragment signature = signaturePage().getChildFragmentManager().findFragmentById(R.id.root_frame);
        ListView list = list(signature);
        Harness.waitUntil("signature", () -> count(list) == 1);
        assertEquals("Dana Store", text(row(list, 0), R.id.textView_name));
        // The stored signature is decoded into a BitmapDrawable on the row's image view.
        assertTrue(((ImageView) row(list, 0).findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable);
        // Clients get no add button on the signature tab.
        assertEquals(View.GONE, signature.getView().findViewById(R.id.button_floating_action).getVisibility());
    }

    @Test
    public void installerDrawsTheSignatureAndItUploadsWithTheName() {
        cacheDetails("1001");
        open("installer", "1001", SIGNATURE);
        FragmentManager frames = signaturePage().getChildFragmentManager();
        Fragment signature = frames.findFragmentById(R.id.root_frame);
        // After the first GET, the fragment's success callback is fed an empty GetSignatureModel
        // with a 200 response, which puts the tab in its no_signature state.
        Harness.waitUntil("no signature", () -> server.calls("GET", ".*/signature").size() == 1);
        ((SignatureFragment) signature).onSuccess(new GetSignatureModel(),
                new Response(server.url(), 200, "OK", new ArrayList<>(), null), GlobalVariables.SERVICE_MODE.SIGNATURE);
        settle();
        assertEquals(detail.getString(R.string.no_signature), text(signature.getView().findViewById(R.id.txt_error)));
        View add = signature.getView().findViewById(R.id.button_floating_action);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        // Accepting with no name shows a toast and keeps the dialog.
        name.findViewById(R.id.textview_accept).performClick();
        assertEquals("Please enter Name", ShadowToast.getTextOfLatestToast());
        ((TextView) name.findViewById(R.id.editText_signeeName)).setText("Dana Store");
        name.findViewById(R.id.textview_accept).performClick();
        settle();
        // Accepting replaces root_frame's fragment with the signature pad, so it is looked up
        // again rather than taken from the older reference.
        View pad = frames.findFragmentById(R.id.root_frame).getView();
        assertEquals("Dana Store", text(pad.findViewById(R.id.textView_signeeName)));
        draw(pad.findViewById(R.id.view_signature));
        // Clear empties the drawn stroke, so proceed answers "Please Sign" and posts nothing.
        pad.findViewById(R.id.btn_clear).performClick();
        pad.findViewById(R.id.btn_proceed).performClick();
        assertEquals("Please Sign", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.calls("POST", ".*/signature").size());
        draw(pad.findViewById(R.id.view_signature));
        pad.findViewById(R.id.btn_proceed).performClick();
        // Proceeding with a stroke posts the signature, and the tab fetches it again (second GET).
        Harness.waitUntil("signed", () -> server.calls("GET", ".*/signature").size() == 2);
        settle();
        // root_frame now holds the list fragment again, showing the stored signature and name.
        ListView list = list(frames.findFragmentById(R.id.root_frame));
        Harness.waitUntil("signature shown", () -> count(list) == 1);
        assertEquals("Dana Store", text(row(list, 0), R.id.textView_name));
        assertEquals("Dana Store", server.data.getAsJsonObject("signatures").getAsJsonObject("1001").get("name").getAsString());
    }

    // ---- helpers

    /** Signs in, opens the work order as the Home screen does and turns to the tab. */
    private Fragment open(String user, String workOrder, int tab) {
        // Signs in through Harness with the shared password before the activity reads the session.
        Harness.signIn(server, user, "secret");
        Transaction trans = new Transaction(RuntimeEnvironment.getApplication());
        // Replaces the stored selection so the rebuilt activity opens this work order.
        trans.deleteSelectedId();
        trans.insertSelectedId(workOrder, "1");
        // Any previous screen is closed first, so only one detail activity talks to the server.
        close();
        screen = Robolectric.buildActivity(WorkOrderDetailActivity.class).setup();
        detail = screen.get();
        // Drains the intents started during setup, so later nextStarted calls return only those
        // the test triggers.
        while (Harness.nextStarted() != null) {
        }
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(tab);
        settle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>"; this finds
        // the tab's fragment without touching the adapter.
        return detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    /** Closes the open work order once its requests have ended, which stops its status polling. */
    private void close() {
        // Does nothing when no screen is open, so tearDown may follow an open() that already
        // closed one.
        if (screen != null) {
            // Waits out in-flight requests before destroying the activity, so no callback lands on
            // a destroyed screen.
            Harness.finishRequests();
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    private Fragment signaturePage() {
        return detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + SIGNATURE);
    }

    /** Caches the work order's details as the details tab does; the signature tab reads the signer's name there. */
    private void cacheDetails(String workOrder) {
        // Stores the matching work order wrapped in a {"code":200,"data":...} envelope; with no
        // match nothing is cached.
        for (JsonElement e : server.data.getAsJsonArray("workorders")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(workOrder)) {
                new Transaction(RuntimeEnvironment.getApplication()).insertWODetails(workOrder, "{\"code\":200,\"data\":" + e + "}", "");
            }
        }
    }

    private JsonArray pictures() {
        return server.data.getAsJsonObject("pictures").getAsJsonArray("1001");
    }

    private JsonArray documents() {
        return server.data.getAsJsonObject("documents").getAsJsonArray("1001");
    }

    private static List<Transaction.UpDocModel> queue(String type) {
        // The Transaction queue of uploads for work order 1001 of one type: "picture" or
        // "documents", as the tests pass.
        return new Transaction(RuntimeEnvironment.getApplication()).getUpDocOrPic("1001", type).alUpDocModel;
    }

    private void queuePhoto(Fragment tab, String name, String comment) throws Exception {
        // Same flow as a camera shot: the store path is set, the result comes with no data and the
        // comment dialog is filled and sent.
        MediaStoreRows.path = photo(name);
        tab.getView().findViewById(R.id.action_camera).performClick();
        shadowOf(detail).receiveResult(Harness.nextStarted(), Activity.RESULT_OK, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.editText_comment)).setText(comment);
        dialog.findViewById(R.id.textview_add).performClick();
    }

    /** A picture file in the shared storage, as the camera or the gallery would leave it. */
    private String photo(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        // Writes the fixture picture's decoded bytes, so the file is a real image the app can
        // read.
        Files.write(file.toPath(), Base64.getDecoder().decode(pictures().get(0).getAsJsonObject().get("filedata").getAsString()));
        return file.getAbsolutePath();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Takes the device off the network and returns the network it had. */
    private static NetworkInfo offline() {
        // Reads the active network before clearing it, so the caller can restore that same
        // NetworkInfo.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return online;
    }

    /** The file the app last asked another app to show, or null. */
    private static Intent viewed() {
        // Consumes started intents until an ACTION_VIEW one; other intents passed on the way are
        // dropped.
        for (Intent i; (i = Harness.nextStarted()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static Intent awaitViewed() {
        Intent[] view = new Intent[1];
        // A one-element array carries the result out of the lambda, since a captured local must be
        // effectively final.
        Harness.waitUntil("a file shown", () -> (view[0] = viewed()) != null);
        return view[0];
    }

    private static void pick(FileChooser chooser, String name) {
        ListView files = (ListView) chooser.findViewById(R.id.listView_files);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Adapter items compare as names, with folders ending in "/", as the "Quotes/" step
            // shows.
            if (files.getAdapter().getItem(i).equals(name)) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        // Fails at once when the entry is missing, instead of leaving the result unset.
        throw new AssertionError("No " + name + " in the file chooser");
    }

    /** Presses and holds the view as a finger would, then lifts. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idles the looper 200 ms past the long-press timeout, so the pending long-press callback
        // fires before the UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    private static void draw(View pad) {
        long down = SystemClock.uptimeMillis();
        // One stroke of DOWN, MOVE and UP from (10,10) through (80,40) to (120,60) over 100 ms of
        // event time.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 120, 60, 0));
    }

    private static void settle() {
        // Runs the main looper for 500 ms, so posted and short-delayed work such as layout and
        // dialog display completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static ListView list(Fragment tab) {
        return (ListView) tab.getView().findViewById(R.id.listview);
    }

    private static int count(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // -1 while the adapter is missing or the list hidden, so a wait for 1 cannot match a list
        // that is not yet shown.
        return adapter == null || list.getVisibility() != View.VISIBLE ? -1 : adapter.getCount();
    }

    private static View row(ListView list, int i) {
        // Binds a new row view without a convertView; it is detached and only for reading.
        return list.getAdapter().getView(i, null, list);
    }

    /** A picture of one date group, as bound by its grid. */
    private static View cell(ListView list, int group, int i) {
        // Each date row holds a GridView whose adapter binds the pictures of that group.
        GridView grid = (GridView) row(list, group).findViewById(R.id.gridView1);
        return grid.getAdapter().getView(i, null, grid);
    }

    /** A picture as shown on the screen, so that it can be touched. */
    private static View shown(ListView list, int group, int i) {
        // Uses the children laid out on screen, so settle() must have run after the list changed.
        return ((GridView) list.getChildAt(group).findViewById(R.id.gridView1)).getChildAt(i).findViewById(R.id.imageLayout);
    }

    private static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    private static String text(View view) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

}
