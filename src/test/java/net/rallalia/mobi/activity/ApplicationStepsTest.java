/*
 * Tests the applicant's later screens against the stub server. resumeAt puts into the server's
 * record for applicant 4 every step that comes before the one under test, signs in and follows the
 * app to the screen it resumes at. Helpers drive the real widgets: the agreement name dialog, the
 * skill seek bars, FileChooser for uploads, the date pickers and the camera through a media-store
 * provider. Assertions read the server's stored application and its recorded calls, the toasts and
 * the intents started.
 */
package net.rallalia.mobi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.rallalia.mobi.Harness;
import net.rallalia.mobi.MediaStoreRows;
import net.rallalia.mobi.R;
import net.rallalia.mobi.ServerTest;
import net.rallalia.mobi.customviews.SeekbarWithIntervals;
import net.rallalia.mobi.fileexplorer.FileChooser;
import net.rallalia.mobi.utils.DatePickerUtility;
import net.rallalia.mobi.utils.GlobalVariables;
import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;
import stubserver.StubServer;

/** The applicant's later steps, each opened as a signed-in applicant resumes at it: agreements, skills, documents. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStepsTest extends ServerTest {

    /**
     * Step order on the server. resumeAt copies every step before the named one, and a step not
     * listed, such as "submit", copies all six.
     */
    private static final String[] STEPS = {"info", "agree_hse", "agree_tech", "agree_tool", "skills", "docs"};
    private static final String STATEMENT = "No employees, so not required to carry workers' compensation";

    @Test
    public void agreementsShowTheServersTextAndEachSignatureOpensTheNextStep() {
        // Each sign call checks the agreement text, signs it and follows to the next screen. The
        // chain ends at the skills screen.
        HSEAgreementActivity hse = resumeAt("agree_hse", HSEAgreementActivity.class);
        TechAgreementActivity tech = sign(hse, "hse", TechAgreementActivity.class);
        ToolsAgreementActivity tools = sign(tech, "tech", ToolsAgreementActivity.class);
        sign(tools, "tool", InstallerSkillActivity.class);
        // All three agreements must carry the signer's name in what the server stored.
        for (String step : new String[]{"agree_hse", "agree_tech", "agree_tool"}) {
            assertTrue(application().getAsJsonObject(step).toString().contains("\"Anna Newcomer\""));
        }
    }

    @Test
    public void agreementIsNotSignedWithoutAName() {
        HSEAgreementActivity hse = resumeAt("agree_hse", HSEAgreementActivity.class);
        // The action button opens the name dialog, and accepting with the name left empty must
        // fail.
        hse.imageActionSetting.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.textview_accept).performClick();
        assertEquals("Fill your name please.", ((EditText) dialog.findViewById(R.id.editText_companyName)).getError().toString());
        assertTrue(dialog.isShowing());
        // No POST shows that the refused signature never reached the server.
        assertEquals(0, server.calls("POST", "/api/1/application/4").size());
    }

    @Test
    public void anAgreementAnswerWithoutItsNextStepSaysSo() {
        ToolsAgreementActivity tools = resumeAt("agree_tool", ToolsAgreementActivity.class);
        // onSuccess is called directly with a code-200 body that names no next step, so the screen
        // has nowhere to go.
        tools.onSuccess(null, new Response(server.url() + "/api/1/application/4", 200, "OK", new ArrayList<Header>(),
                new TypedByteArray("application/json", "{\"code\":200}".getBytes(StandardCharsets.UTF_8))), GlobalVariables.SERVICE_MODE.POST_APPLICATION);
        assertEquals("Some error has occurred!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skillRatingsArePostedAsIdLevelPairsAndOpenTheDocuments() {
        InstallerSkillActivity skills = resumeAt("skills", InstallerSkillActivity.class);
        skills.imageActionSetting.performClick();
        // Pressing next before any bar has moved is refused with a toast.
        assertEquals("Select at least one skill", ShadowToast.getTextOfLatestToast());
        // Child 1 of a SeekbarWithIntervals holds one label per interval. Five labels means levels
        // 1 to 5, and the last reads "5".
        LinearLayout labels = (LinearLayout) ((SeekbarWithIntervals) skills.findViewById(R.id.seekbarWithIntervals3g)).getChildAt(1);
        assertEquals(5, labels.getChildCount());
        assertEquals("5", ((TextView) labels.getChildAt(4)).getText().toString());
        // The posted pairs show level = progress + 1: progress 2 gives 3G level 3 and progress 4
        // gives CCTV level 5.
        rate(skills, R.id.seekbarWithIntervals3g, 2);
        rate(skills, R.id.seekbarWithIntervalscctv, 4);
        // The latest toast shows the level just chosen on the CCTV bar.
        assertEquals("5", ShadowToast.getTextOfLatestToast());
        skills.imageActionSetting.performClick();
        Harness.follow(WorkDocumentsActivity.class);
        // Skills go as "id:level" joined by commas: 3G is id 1 and CCTV is id 24.
        assertEquals("1:3,24:5", application().getAsJsonObject("skills").get("skills").getAsString());
        assertEquals(1, server.calls("POST", "/api/1/application/4").size());
    }

    @Test
    public void documentsWithInsuranceAreUploadedAndTheReadyApplicationIsSubmitted() throws Exception {
        WorkDocumentsActivity docs = resumeAt("docs", WorkDocumentsActivity.class);
        pick(docs, R.id.btn_work_comp_upload, "comp.pdf");
        // A picked file turns its button's text to SELECTED.
        assertEquals("SELECTED", ((Button) docs.findViewById(R.id.btn_work_comp_upload)).getText().toString());
        // Picker months start at 0, so (2030, 0, 31) is stored below as "2030-1-31".
        pickDate(docs, R.id.txt_workorder_date, 2030, 0, 31);
        pick(docs, R.id.btn_genral_liability_upload, "liability.pdf");
        pickDate(docs, R.id.txt_liability_date, 2029, 11, 5);
        pick(docs, R.id.btn_wfileUpload, "w9.pdf");
        pick(docs, R.id.btn_head_upload, "photo.jpg");
        // Choosing a photo file hides the camera button, the other way to supply the photo.
        assertEquals(View.GONE, docs.findViewById(R.id.btn_head_upload_camera).getVisibility());
        docs.imageActionSetting.performClick();

        // The documents POST must be recorded before the submission screen is followed.
        Harness.waitUntil("the documents", () -> server.calls("POST", "/api/1/application/4").size() == 1);
        SubmissionComplete complete;
        SubmissionComplete again;
        // The block runs while the submission's answer is still pending. The button is therefore
        // still hidden, and the second screen is built from the saved state of the first.
        synchronized (server) { // the submit waits for its answer while the screen is recreated as after a rotation
            complete = Harness.follow(SubmissionComplete.class);
            assertEquals(View.GONE, complete.findViewById(R.id.button_goto_login).getVisibility());
            Bundle state = new Bundle();
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(complete, state);
            again = Robolectric.buildActivity(SubmissionComplete.class, complete.getIntent()).setup(state).get();
        }
        View done = complete.findViewById(R.id.button_goto_login);
        // The button appears once the submit answer reaches the first screen.
        Harness.waitUntil("submission", () -> done.getVisibility() == View.VISIBLE);
        assertEquals("Thank you, your application has been submitted for review.", ShadowToast.getTextOfLatestToast());
        JsonObject stored = application().getAsJsonObject("docs");
        assertEquals("2030-1-31", stored.get("exp_workerscomp").getAsString());
        assertEquals("2029-12-5", stored.get("exp_insurance").getAsString());
        for (String part : new String[]{"doc_workerscomp:comp.pdf", "doc_insurance:liability.pdf", "doc_w9:w9.pdf", "photo:photo.jpg"}) {
            String[] file = part.split(":");
            assertEquals(file[1], stored.getAsJsonObject(file[0]).get("filename").getAsString());
        }
        assertTrue(application().has("submitted"));
        Harness.finishRequests();
        // The recreated screen must also show the button once all requests finish, so its state
        // was not lost.
        assertEquals(View.VISIBLE, again.findViewById(R.id.button_goto_login).getVisibility());
        // The pattern matches the submit path for any numeric applicant id. There must be exactly
        // one submit, not one per screen instance.
        assertEquals(1, server.calls("POST", "/api/1/application/\\d+/submit").size());

        done.performClick();
        Intent login = Harness.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK means the login screen replaces the whole task rather than stacking on it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void statementAndCameraPhotoWithoutInsuranceAreUploaded() throws Exception {
        // "0": what BusinessInfoActivity keeps for an applicant who said "no" to liability insurance.
        WorkDocumentsActivity docs = resumeAt("docs", WorkDocumentsActivity.class, "0");
        // With "no" to liability insurance, the liability upload block is hidden.
        assertEquals(View.GONE, docs.findViewById(R.id.ll_genral_liability_upload).getVisibility());
        ((EditText) docs.findViewById(R.id.txt_carry_statement)).setText(STATEMENT);
        // The written exemption statement disables the workers' compensation upload.
        assertFalse(docs.findViewById(R.id.btn_work_comp_upload).isEnabled());
        pick(docs, R.id.btn_wfileUpload, "w9.pdf");

        // The provider reports this file as the camera's newest image, so the screen finds the
        // shot through the media store.
        MediaStoreRows.path = file("DCIM/camera.jpg").getPath();
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        docs.findViewById(R.id.btn_head_upload_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(docs).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result carries no data. The screen has to locate the photo by querying the media
        // store.
        shadowOf(docs).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("SELECTED", ((Button) docs.findViewById(R.id.btn_head_upload_camera)).getText().toString());
        // A camera photo hides the file-picker photo button, the reverse of the case in the test
        // above.
        assertEquals(View.GONE, docs.findViewById(R.id.btn_head_upload).getVisibility());

        docs.imageActionSetting.performClick();
        Harness.follow(SubmissionComplete.class);
        JsonObject stored = application().getAsJsonObject("docs");
        assertEquals(STATEMENT, stored.get("exempt_workerscomp").getAsString());
        assertEquals("camera.jpg", stored.getAsJsonObject("photo").get("filename").getAsString());
        // With an exemption statement, no workers' compensation document is stored.
        assertFalse(stored.has("doc_workerscomp"));
    }

    @Test
    public void missingDocumentsAreRefusedInOrderWithoutPosting() throws Exception {
        WorkDocumentsActivity docs = resumeAt("docs", WorkDocumentsActivity.class);
        // Each refusal names the first requirement still missing. The requirements are checked in
        // the order the lines below fill them.
        submitRefused(docs, "Upload Worker Compensation document");
        // A separate name keeps the oversized file from replacing comp.pdf, which file never
        // rewrites once it exists.
        pick(docs, R.id.btn_work_comp_upload, tooBig("comp-scan.pdf").getName());
        assertEquals("The file is too large to upload (limit 12 MB).", ShadowToast.getTextOfLatestToast());
        // The too-large file was refused, so the same first requirement is still missing.
        submitRefused(docs, "Upload Worker Compensation document");
        pick(docs, R.id.btn_work_comp_upload, "comp.pdf");
        submitRefused(docs, "Choose Worker Compensation date of expiry");
        pickDate(docs, R.id.txt_workorder_date, 2030, 0, 31);
        submitRefused(docs, "Upload General Liability document");
        pick(docs, R.id.btn_genral_liability_upload, "liability.pdf");
        submitRefused(docs, "Choose General Liability date of expiry");
        pickDate(docs, R.id.txt_liability_date, 2029, 11, 5);
        submitRefused(docs, "Upload W9 document");
        pick(docs, R.id.btn_wfileUpload, "w9.pdf");
        submitRefused(docs, "Upload photo head document");
        // The camera photo is also oversized, so the photo requirement stays unmet after the
        // camera returns.
        MediaStoreRows.path = tooBig("DCIM/camera.jpg").getPath();
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        docs.findViewById(R.id.btn_head_upload_camera).performClick();
        shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        submitRefused(docs, "Upload photo head document");
        // Every refusal happened on the device, and nothing was posted.
        assertEquals(0, server.calls("POST", "/api/1/application/4").size());
    }

    @Test
    public void eachDateFieldTakesTheDateOfItsOwnPicker() {
        WorkDocumentsActivity docs = resumeAt("docs", WorkDocumentsActivity.class);
        // The first picker is left open while the second field's picker is used and confirmed.
        // Only then is the first one confirmed, which shows each dialog writes to its own field.
        docs.findViewById(R.id.txt_workorder_date).performClick();
        DatePickerDialog first = (DatePickerDialog) ShadowDialog.getLatestDialog();
        pickDate(docs, R.id.txt_liability_date, 2029, 11, 5);
        first.updateDate(2030, 0, 31);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2030-1-31", ((TextView) docs.findViewById(R.id.txt_workorder_date)).getText().toString());
        assertEquals("2029-12-5", ((TextView) docs.findViewById(R.id.txt_liability_date)).getText().toString());

        // A field with no text makes DatePickerUtility open on the current year.
        TextView empty = new TextView(docs);
        DatePickerDialog opened = (DatePickerDialog) new DatePickerUtility(docs, empty).onCreateDialog(0);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), opened.getDatePicker().getYear());
    }

    @Test
    public void theWholeApplicationPostsAsOneMultipartCall() throws Exception {
        WorkDocumentsActivity docs = resumeAt("docs", WorkDocumentsActivity.class);
        TypedFile w9 = new TypedFile("application/pdf", file("w9.pdf"));
        // Calls the REST interface directly, without the screen's checks. Only the business name
        // and the W9 file are checked below.
        docs.getRestAdaptor().create(RestService.class).postApplicationData("4", "Anna Installs", "1 Main St", "Springfield",
                "IL", "US", "62701", "LLC", "3", "2", "1", "", "0", "0", "", "IL", "0", "Anna Newcomer", "Anna Newcomer",
                "Anna Newcomer", "1:5", null, w9, "", "", new TypedFile("image/jpeg", file("photo.jpg")), new MyCallback<>(docs, false, null));
        Harness.waitUntil("the application", () -> !server.calls("POST", "/api/1/application/4").isEmpty());
        StubServer.Call call = server.calls("POST", "/api/1/application/4").get(0);
        assertEquals("Anna Installs", call.params.get("dba"));
        // The files map holds entries whose key is the uploaded filename.
        assertEquals("w9.pdf", call.files.get("doc_w9").getKey());
    }

    @Test
    public void w9FormIsDownloadedFromTheStandInServerAndOpened() throws Exception {
        WorkDocumentsActivity docs = resumeAt("docs", WorkDocumentsActivity.class);
        Button download = (Button) docs.findViewById(R.id.btn_file_download);
        download.performClick();
        Harness.waitUntil("download", () -> download.getText().toString().equals("DOWNLOADED"));
        // The download lands under the external storage folder shown, and its bytes must form a
        // whole PDF.
        File pdf = new File(Environment.getExternalStorageDirectory(), "TechLink/Documents/W9/fw9.pdf");
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("%PDF-1.4") && text.endsWith("%%EOF\n"));
        assertEquals(pdf.getPath(), nextPdfShown().getData().getPath());

        // The second tap must show the stored file without fetching it again, so the GET count
        // stays the same.
        int fetched = server.calls("GET", "/forms/fw9.pdf").size();
        download.performClick();
        assertEquals(pdf.getPath(), nextPdfShown().getData().getPath());
        assertEquals(fetched, server.calls("GET", "/forms/fw9.pdf").size());
    }

    @Test
    public void applicantWithAReadyApplicationSignsInToSubmissionComplete() {
        // "submit" is not in STEPS, so all six steps are already stored and the app resumes at the
        // completion screen.
        SubmissionCompleteActivity complete = resumeAt("submit", SubmissionCompleteActivity.class);
        complete.findViewById(R.id.button_goto_login).performClick();
        assertEquals(LoginActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
        // Leaving through the login button must not submit again.
        assertEquals(0, server.calls("POST", "/api/1/application/4/submit").size());
    }

    private <T extends Activity> T resumeAt(String step, Class<T> screen) {
        return resumeAt(step, screen, null);
    }

    /**
     * Applicant 4 with the steps before the given one done on the server (and the liability answer that
     * BusinessInfoActivity keeps on the device, if any) signs in, and the step that the app resumes at opens.
     */
    private <T extends Activity> T resumeAt(String step, Class<T> screen, String hasInsurance) {
        // seeded is the current record, read before it is replaced below.
        JsonObject seeded = application();
        JsonObject application = new JsonObject();
        for (String done : STEPS) {
            if (done.equals(step)) {
                break;
            }
            // A step with no seeded data is added as an empty object, which still marks it as
            // done.
            application.add(done, seeded.has(done) ? seeded.get(done) : new JsonObject());
        }
        // Replaces applicant 4's record on the server before sign-in, so the app resumes where the
        // copied steps end.
        server.data.getAsJsonObject("applications").add("4", application);
        if (hasInsurance != null) {
            // Stored only when given. With null, the preference is left as it was.
            RuntimeEnvironment.getApplication().getSharedPreferences("pref_notif", Context.MODE_PRIVATE)
                    .edit().putString("avail_liabl", hasInsurance).commit();
        }
        Harness.signIn(server, "applicant", "secret");
        return Harness.follow(screen);
    }

    private JsonObject application() {
        return server.data.getAsJsonObject("applications").getAsJsonObject("4");
    }

    /** Checks the agreement's text, signs it as Anna Newcomer and follows to the next step. */
    private <T extends Activity> T sign(BaseActivity screen, String agreement, Class<T> next) {
        WebView web = (WebView) screen.findViewById(R.id.webView);
        // The screen loads the agreement HTML asynchronously, so the test waits for the WebView's
        // first load.
        Harness.waitUntil(agreement + " agreement", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The page must show exactly the agreement text the server holds under this key.
        assertEquals(server.data.getAsJsonObject("agreements").get(agreement).getAsString(), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, web.getVisibility());
        screen.imageActionSetting.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_companyName)).setText("Anna Newcomer");
        dialog.findViewById(R.id.textview_accept).performClick();
        return Harness.follow(next);
    }

    private static void rate(Activity screen, int bar, int progress) {
        ((SeekBar) ((SeekbarWithIntervals) screen.findViewById(bar)).getChildAt(0)).setProgress(progress);
    }

    /** A small file of that name in the storage that FileChooser shows. */
    private static File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        // An existing file is never rewritten, so a file that tooBig enlarged keeps its size.
        if (!file.exists()) {
            Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** A file just over 12 MiB, which the documents screen refuses from the picker and the camera. */
    private static File tooBig(String name) throws Exception {
        File file = file(name);
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            // 12 × 1,048,576 = 12,582,912 bytes, plus one byte to cross the limit.
            big.setLength(12582913L);
        }
        return file;
    }

    /** Taps the upload button, picks the file in FileChooser and hands its answer back to the screen. */
    private static void pick(WorkDocumentsActivity docs, int button, String name) throws Exception {
        // The file must exist before the chooser lists the folder.
        file(name);
        docs.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(docs).getNextStartedActivityForResult();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.listView_files);
        // Every row whose item equals the name is clicked. If none matches, nothing is clicked,
        // and the finishing check below fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(chooser.isFinishing());
        // The chooser's own result code and intent are handed back as if it had returned.
        shadowOf(docs).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private static void pickDate(Activity screen, int field, int year, int month, int day) {
        screen.findViewById(field).performClick();
        // The latest dialog is the picker this tap opened, as long as no other dialog opens in
        // between.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the confirm posted to the main looper, so the field shows the date when this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submitRefused(WorkDocumentsActivity docs, String message) {
        docs.imageActionSetting.performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static Intent nextPdfShown() {
        // A one-element array lets the lambda hand out the intent it found.
        Intent[] shown = new Intent[1];
        Harness.waitUntil("PDF viewer", () -> {
            // Drains started intents and drops everything until the first VIEW intent. Once the
            // queue is empty, it returns false and is polled again.
            for (Intent next; (next = Harness.nextStarted()) != null; ) {
                if (Intent.ACTION_VIEW.equals(next.getAction())) {
                    shown[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertEquals("application/pdf", shown[0].getType());
        return shown[0];
    }

}
