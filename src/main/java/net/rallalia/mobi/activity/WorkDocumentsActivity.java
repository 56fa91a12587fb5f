/*
 * Collects the documents for the final application step and posts them as one multipart request:
 * worker compensation insurance (or a written "not required to carry" statement), general
 * liability insurance, a W9 form and a head photo, with expiry dates. Each upload button starts
 * FileChooser or the camera for a result, and onActivityResult stores the chosen File and name in
 * fields and marks the button as selected. When the action icon is tapped, checkNotNull validates
 * those fields and the date views, then postApplicationData signs a shared header and calls one of
 * four RestService overloads. The volatile posted flag blocks repeat submissions until a REST
 * callback clears it. The W9 download button first looks for a recorded local copy, and otherwise
 * runs a DownloadFile task whose callbacks record the file and open it in a PDF viewer.
 */
package net.rallalia.mobi.activity;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fileexplorer.DownloadFile;
import net.rallalia.mobi.fileexplorer.FileChooser;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.UserModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.DatePickerUtility;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.MediaStoreMgr;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Takes three callback roles: View.OnClickListener for the buttons and date fields, RestCallback
 * for the application POST (three-argument onSuccess, two-argument onFailure), and
 * DownloadFile.CallBack for the W9 download (onSuccess(String), onFailure()).
 */
public class WorkDocumentsActivity extends BaseActivity implements View.OnClickListener,
        RestCallback, DownloadFile.CallBack {

    private static final String W9_File_id = "11224896";
    /**
     * Request codes route each result in onActivityResult to the field it fills. They must stay
     * distinct from each other and from CAMERA_PIC_REQUEST, or a picked file would be stored under
     * the wrong document.
     */
    private static final int OPEN_REQUEST_DOC_CODE = 40;
    private static final int OPEN_REQUEST_EXP_CODE = 50;
    private static final int OPEN_REQUEST_W9_CODE = 60;
    private static final int OPEN_REQUEST_PHOTO_CODE = 70;
    /**
     * The running W9 download task, kept so that a repeated tap can cancel it before a new one
     * replaces it.
     */
    private DownloadFile dnld_w9_file;
    /**
     * Each File stays null until a picker returns one under the size limit, and is set back to
     * null when a later pick is too big. checkNotNull treats null or zero length as not uploaded,
     * and postApplicationData wraps the non-null ones as multipart parts.
     */
    private File doc_workerscompFile;
    private String doc_workerscompFileName;
    private File exp_workerscompFile;
    private String exp_workerscompFileName;
    private File doc_w9File;
    private String doc_w9FileName;
    private File photoFile;
    private String photoFileName;
    private TextView mWorkOrderDate;
    private TextView mLiabilityDate;
    /**
     * Copy of the exemption text, refreshed by the TextWatcher after every edit and null until the
     * first edit. postApplicationData trims it to choose between the exempt_workerscomp and
     * exp_workerscomp fields and between the request overloads.
     */
    private String str_carry_statement;
    private static final String SELECTED = "SELECTED";
    public static final int CAMERA_PIC_REQUEST = 80;
    /**
     * Labels of the required sections. setCompulsoryTextView appends a red asterisk to each one.
     */
    private int[] idsTextViews = {
            R.id.textView_worker_compensation_insurance,
            R.id.textView_general_liability,
            R.id.textView_general_liability_again,
            R.id.textView_photo
    };

    /**
     * Set before the request is built and cleared by onFailure or onSuccess, so further taps on
     * the action icon do nothing while a POST is in progress.
     */
    private volatile boolean posted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_documents);
        initializeWidget();
        UtilitySingleton.getInstance(this).setupUI(this, findViewById(R.id.ll_content));
    }

    private void initializeWidget() {
        setupCustomActionBar(this, SubmissionComplete.class, InstallerSkillActivity.class);
        // This step shows a fixed 85 percent. The bar value and the text label are set separately,
        // so changing one means changing both.
        View progressView = findViewById(R.id.include_progress);
        ((ProgressBar) progressView.findViewById(R.id.progressBar)).setProgress(85);
        ((TextView) progressView.findViewById(R.id.textView_progress)).setText("85%");
        // Each call appends another asterisk to the current label text, so this must run once per
        // created view.
        setCompulsoryTextView();
        // Posting happens only after checkNotNull passes. checkNotNull shows one toast for the
        // first missing item and returns false.
        imageActionSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNotNull()) {
                    postApplicationData();
                }
            }
        });
        ((Button) findViewById(R.id.btn_genral_liability_upload)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_work_comp_upload)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_wfileUpload)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_head_upload)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_file_download)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_head_upload_camera)).setOnClickListener(this);

        mWorkOrderDate = (TextView) findViewById(R.id.txt_workorder_date);
        mWorkOrderDate.setOnClickListener(this);

        mLiabilityDate = (TextView) findViewById(R.id.txt_liability_date);
        mLiabilityDate.setOnClickListener(this);

        // A stored "avail_liabl" of "0" hides the liability label, upload row and copy hint.
        // checkNotNull reads the row's visibility to decide whether the liability document and
        // date are required. A missing key leaves the section visible and required.
        String hasInsurance = getSharedPreferences("pref_notif", Context.MODE_PRIVATE)
                .getString("avail_liabl", null);
        if (hasInsurance != null && hasInsurance.equals("0")) {
            ((TextView) findViewById(R.id.textView_general_liability)).setVisibility(View.GONE);
            ((ViewGroup) findViewById(R.id.ll_genral_liability_upload)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textView_upload_current_copy)).setVisibility(View.GONE);
        }
        watchNotReqToCarryStatement();
    }

    private void setCompulsoryTextView() {
        for (int i = 0; i < idsTextViews.length; i++) {
            TextView textview = (TextView) findViewById(idsTextViews[i]);
            String colored = " *";
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(textview.getText().toString());
            // start and end bracket only the appended " *". For example, a label "Photo" of 5
            // characters gives a span from 5 to 7, so only the asterisk turns red.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span from picking
            // up the colour.
            int start = builder.length();
            builder.append(colored);
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textview.setText(builder);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // for work comp
            case R.id.btn_work_comp_upload:
                // FileChooser is expected to return "GetPath" and "GetFileName" extras, which
                // onActivityResult joins into the selected File.
                Intent intent = new Intent(WorkDocumentsActivity.this, FileChooser.class);
                startActivityForResult(intent, OPEN_REQUEST_DOC_CODE);
                break;

            // for work comp date
            case R.id.txt_workorder_date:
                // The utility is built with the date view as its target, and its listener and
                // starting year, month and day feed the dialog.
                DatePickerUtility dpF = new DatePickerUtility(this, mWorkOrderDate);
                (new DatePickerDialog(this, dpF.pDateSetListener, dpF.pYear, dpF.pMonth, dpF.pDay)).show();
                break;

            // for general liability
            case R.id.btn_genral_liability_upload:
                Intent liabilityIntent = new Intent(WorkDocumentsActivity.this, FileChooser.class);
                startActivityForResult(liabilityIntent, OPEN_REQUEST_EXP_CODE);
                break;

            // for liability date
            case R.id.txt_liability_date:
                DatePickerUtility dp = new DatePickerUtility(this, mLiabilityDate);
                (new DatePickerDialog(this, dp.pDateSetListener, dp.pYear, dp.pMonth, dp.pDay)).show();
                break;

            // for w9 upload
            case R.id.btn_wfileUpload:
                Intent w9Intent = new Intent(WorkDocumentsActivity.this, FileChooser.class);
                startActivityForResult(w9Intent, OPEN_REQUEST_W9_CODE);
                break;

            // for w9 download
            case R.id.btn_file_download:
                Transaction mTransaction = new Transaction(this);
                // W9_File_id is the key under which the downloaded W9 path is stored. The download
                // callback inserts it with the same key, so later taps open the saved file instead
                // of downloading again.
                Transaction.DocumentModel dbData = mTransaction.getDownDocOrPic(W9_File_id);
                // A stored path whose file is gone downloads the form again.
                if (dbData != null && new File(dbData.itemData).exists()) {
                    String filePath = dbData.itemData;
                    File file = new File(filePath);
                    updateButton(R.id.btn_file_download, "DOWNLOADED");
                    openPDFFile(file);
                } else {
                    // Cancels any earlier task before the reference is replaced, so that only the
                    // newest download is kept and the older one is asked to stop.
                    if (dnld_w9_file != null) {
                        dnld_w9_file.cancel(true);
                    }
                    // The URL can be overridden with the "techlink.w9form" system property and
                    // otherwise falls back to GlobalVariables.DOWNLOAD_W9_URL. The folder and file
                    // name given here must match the path onSuccess rebuilds, or the finished file
                    // is neither recorded nor opened.
                    dnld_w9_file = new DownloadFile(
                            this,
                            System.getProperty("techlink.w9form", GlobalVariables.DOWNLOAD_W9_URL),
                            "/TechLink/Documents/W9/",
                            "fw9.pdf");
                    // The callback is attached before the task starts, so completion reaches
                    // onSuccess(String) or onFailure().
                    dnld_w9_file.setCallBack(this);
                    dnld_w9_file.startExecute();
                }
                break;

            // for head upload
            case R.id.btn_head_upload:
                Intent photoIntent = new Intent(WorkDocumentsActivity.this, FileChooser.class);
                startActivityForResult(photoIntent, OPEN_REQUEST_PHOTO_CODE);
                break;

            case R.id.btn_head_upload_camera:
                // No output location is passed to the camera. The captured image is located
                // afterwards through MediaStoreMgr rather than read from the returned Intent.
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intentCamera, CAMERA_PIC_REQUEST);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled picker or camera leaves the previous selection and button state
            // unchanged.
            if (resultCode == RESULT_CANCELED)
                return;
            switch (requestCode) {

                case OPEN_REQUEST_DOC_CODE:
                    if (data != null) {
                        // Picking a worker compensation file clears and disables the exemption
                        // field, which keeps the two choices exclusive. Clearing the text fires
                        // the watcher's empty branch: the upload button and date listener are
                        // re-enabled and str_carry_statement becomes "".
                        EditText txt_carry_statement = (EditText) findViewById(R.id.txt_carry_statement);
                        doc_workerscompFileName = data.getStringExtra("GetFileName");
                        // The File is built from GetPath, a slash and the name. Passing the joined
                        // string through Uri.parse and then toString leaves a plain path
                        // unchanged.
                        doc_workerscompFile = new File(Uri.parse(data.getStringExtra("GetPath") + "/"
                                + doc_workerscompFileName).toString());
                        // MAX_UPLOAD_DATA_SIZE is 12 MiB. A file of exactly that size
                        // is refused here, while the camera branch accepts it because it tests
                        // with ">".
                        if (doc_workerscompFile.length() < GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                            LogUtils.v("File length @@@ ", doc_workerscompFile.length() + "");
                            txt_carry_statement.setEnabled(false);
                            txt_carry_statement.setText("");
                            updateButton(R.id.btn_work_comp_upload, SELECTED);
                        } else {
                            // A null field makes checkNotNull report this document as missing, so
                            // an oversized file cannot be submitted.
                            doc_workerscompFile = null;
                            UtilitySingleton.getInstance(this).ShowToast(getString(R.string.upload_data_too_big), this);
                        }
                    }
                    break;

                case OPEN_REQUEST_EXP_CODE:
                    if (data != null) {
                        exp_workerscompFileName = data.getStringExtra("GetFileName");
                        exp_workerscompFile = new File(Uri.parse(data.getStringExtra("GetPath") + "/"
                                + exp_workerscompFileName).toString());
                        // Same pick-and-check flow as the worker compensation branch, but it
                        // leaves the exemption field alone.
                        if (exp_workerscompFile.length() < GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                            LogUtils.v("File length @@@ ", exp_workerscompFile.length() + "");
                            updateButton(R.id.btn_genral_liability_upload, SELECTED);
                        } else {
                            exp_workerscompFile = null;
                            UtilitySingleton.getInstance(this).ShowToast(getString(R.string.upload_data_too_big), this);
                        }
                    }
                    break;

                case OPEN_REQUEST_W9_CODE:
                    if (data != null) {
                        doc_w9FileName = data.getStringExtra("GetFileName");
                        doc_w9File = new File(Uri.parse(data.getStringExtra("GetPath") + "/"
                                + doc_w9FileName).toString());
                        if (doc_w9File.length() < GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                            LogUtils.v("File length @@@ ", doc_w9File.length() + "");
                            updateButton(R.id.btn_wfileUpload, SELECTED);
                        } else {
                            doc_w9File = null;
                            UtilitySingleton.getInstance(this).ShowToast(getString(R.string.upload_data_too_big), this);
                        }
                    }
                    break;

                case OPEN_REQUEST_PHOTO_CODE:
                    if (data != null) {
                        photoFileName = data.getStringExtra("GetFileName");
                        photoFile = new File(Uri.parse(data.getStringExtra("GetPath") + "/"
                                + photoFileName).toString());
                        if (photoFile.length() < GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                            LogUtils.v("File length @@@ ", photoFile.length() + "");
                            updateButton(R.id.btn_head_upload, SELECTED);
                        } else {
                            photoFile = null;
                            UtilitySingleton.getInstance(this).ShowToast(getString(R.string.upload_data_too_big), this);
                        }
                        // Once the gallery path has been used, the camera button is hidden and
                        // detached, and the camera branch does the reverse. Only one photo source
                        // remains for the rest of this screen's life. This happens here whether or
                        // not the file passed the size check.
                        Button btn_head_upload_camera = (Button) findViewById(R.id.btn_head_upload_camera);
                        btn_head_upload_camera.setOnClickListener(null);
                        btn_head_upload_camera.setVisibility(View.GONE);
                    }
                    break;

                case CAMERA_PIC_REQUEST:
                    if (requestCode == CAMERA_PIC_REQUEST) {
                        MediaStoreMgr mediaStoreMgr = new MediaStoreMgr();
                        // Asks MediaStoreMgr for the most recent camera image. The full-size path
                        // is read from the "main" entry, and a null map or a missing file shows
                        // the failure toast.
                        HashMap<String, String> pic_map = mediaStoreMgr.getLastCameraImages(this);
                        if (pic_map != null) {
                            String largeImage = pic_map.get("main");
                            File file = new File(largeImage);
                            if (file.exists()) {
                                // The name is the text after the last slash. For example,
                                // ".../Camera/IMG_1.jpg" gives "IMG_1.jpg". With no slash,
                                // lastIndexOf returns -1 and the whole string is used.
                                photoFileName = largeImage.substring(largeImage.lastIndexOf("/") + 1);
                                photoFile = new File(largeImage);
                                if (photoFile.length() > GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                                    photoFile = null;
                                    String message = getString(R.string.upload_data_too_big);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                } else {
                                    // Marks the camera button, then hides and detaches the gallery
                                    // button, mirroring the gallery branch.
                                    updateButton(R.id.btn_head_upload_camera, SELECTED);
                                    Button btn_head_upload = (Button) findViewById(R.id.btn_head_upload);
                                    btn_head_upload.setOnClickListener(null);
                                    btn_head_upload.setVisibility(View.GONE);
                                }
                            } else {
                                Toast.makeText(this, "Taking Picture failed", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, "Taking Picture failed", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Marks a button as done: sets its label, a green background and a leading check icon, and
     * sizes it to wrap its content. Ids that do not resolve to a Button are ignored.
     */
    private void updateButton(int iButtonResId, String status) {
        View view = findViewById(iButtonResId);
        if (view instanceof Button) {
            Button button = (Button) view;
            if (button != null) {
                button.setText(status);
                Drawable doneIcon = getResources().getDrawable(R.mipmap.ic_done);
                ColorDrawable greenBackground = new ColorDrawable(getResources().getColor(R.color.hover_green));
                button.setBackground(greenBackground);

                button.setCompoundDrawablesWithIntrinsicBounds(doneIcon, null, null, null);
                // The layout params are changed in place and then set again, because
                // setLayoutParams asks for a new layout. The params can be null if the button has
                // not been laid out in a parent.
                ViewGroup.LayoutParams params = button.getLayoutParams();
                if (params != null) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    button.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Checks in this order and stops at the first failure: worker compensation file or exemption
     * statement, then the worker compensation date unless exempt, then the liability file and date
     * when that section is visible, then the W9 file, then the photo.
     */
    private boolean checkNotNull() {
        EditText txt_carry_statement = (EditText) findViewById(R.id.txt_carry_statement);
        // File.length() returns 0 for a file that no longer exists, so a selection deleted after
        // it was picked also fails here. The upload button is disabled only by the watcher while
        // exemption text is present, so the else branch checks that text.
        if (doc_workerscompFile == null || doc_workerscompFile.length() <= 0) {
            Button btn_insurance = (Button) findViewById(R.id.btn_work_comp_upload);
            if (btn_insurance.isEnabled()) {
                Toast.makeText(this, "Upload Worker Compensation document", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (txt_carry_statement.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this, "You have not made \"Not required to carry\" statement.", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        // The expiry date is needed only without an exemption. The watcher also clears the date
        // view when exemption text is entered.
        if (txt_carry_statement.getText().toString().trim().isEmpty()) {
            if (mWorkOrderDate.getText().toString().equals("")) {
                Toast.makeText(this, "Choose Worker Compensation date of expiry", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // This requirement follows the visibility set in initializeWidget from the "avail_liabl"
        // preference.
        ViewGroup ll_genral_liability_upload = (ViewGroup) findViewById(R.id.ll_genral_liability_upload);
        if (ll_genral_liability_upload.getVisibility() == View.VISIBLE) {
            if (exp_workerscompFile == null || exp_workerscompFile.length() <= 0) {
                Toast.makeText(this, "Upload General Liability document", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (mLiabilityDate.getText().toString().equals("")) {
                Toast.makeText(this, "Choose General Liability date of expiry", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (doc_w9File == null || doc_w9File.length() <= 0) {
            Toast.makeText(this, "Upload W9 document", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (photoFile == null || photoFile.length() <= 0) {
            Toast.makeText(this, "Upload photo head document", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void postApplicationData() {
        if (!posted) {
            // The flag is set first, so a second tap during request setup is ignored.
            posted = true;
            String userId = null;
            String token = null;
            Transaction trans = new Transaction(this);
            // Credentials come from the stored login response when it is non-empty, and otherwise
            // from the stored user-info response, where the token sits one level deeper
            // (getToken().getToken()).
            String jsonFromLoginDB = trans.getLoginResponse();
            if (jsonFromLoginDB.length() > 0) {
                PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB,
                        PostAuthTokenModel.class);
                userId = String.valueOf(postAuthTokenModel.getData().getUserId());
                token = postAuthTokenModel.getData().getToken();
            } else {
                String userInfoResponse = trans.getUserInfoData();
                UserModel model = new Gson().fromJson(userInfoResponse, UserModel.class);
                userId = String.valueOf(model.getData().getUserId());
                token = model.getData().getToken().getToken();
            }

            // The header instance is shared. Method, URI, token and parameter are all set before
            // the timestamp and signature are taken, and the same timestamp is reused in the
            // authorization value.
            CustomHeader.header = CustomHeader.getInstance();
            CustomHeader.header.setMethod("POST");
            CustomHeader.header.setUri("/api/1/application/" + userId);
            CustomHeader.header.setToken(token);
            // Example: with liability date L and no exemption the parameter is
            // "exp_insurance=L&exp_workerscomp=W". With exemption text S and no liability date it
            // is "exempt_workerscomp=S". The values are joined as they stand, with no URL encoding
            // here.
            String parameter = "";
            if (!mLiabilityDate.getText().toString().trim().equals("")) {
                parameter = "exp_insurance=" + mLiabilityDate.getText().toString() + "&";
            }
            if (str_carry_statement!=null && !str_carry_statement.trim().isEmpty()) {
                parameter += "exempt_workerscomp=" + str_carry_statement;
            } else {
                parameter += "exp_workerscomp=" + mWorkOrderDate.getText().toString();
            }
            LogUtils.v("USER", parameter);
            CustomHeader.header.setParameter(parameter);
            String timeStamp = CustomHeader.header.getTimestamp();
            LogUtils.v("USER", timeStamp);
            String signature = CustomHeader.header.getSignature(timeStamp);
            // The signature is MD5-hashed before it goes into the authorization value, which takes
            // the form token:timestamp:hash.
            signature = ConvertStringToMD5.getMd5Hash(signature);
            String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
            CustomHeader.header.setxAuthorization(authorization);

            // The insurance files are optional parts and are wrapped only when selected.
            TypedFile typedFile_docWorkersCompFile = null;
            if (doc_workerscompFile != null) {
                typedFile_docWorkersCompFile = new TypedFile("multipart/form-data", doc_workerscompFile);
            }

            TypedFile typedFile_expWorkersCompFile = null;
            if (exp_workerscompFile != null) {
                typedFile_expWorkersCompFile = new TypedFile("multipart/form-data", exp_workerscompFile);
            }

            // The W9 and photo are wrapped without a null test because checkNotNull has already
            // required both.
            TypedFile typedFile_docW9File = new TypedFile("multipart/form-data", doc_w9File);
            TypedFile typedFile_photoFile = new TypedFile("multipart/form-data", photoFile);

            // Four overloads are chosen by two facts, exemption text and a selected liability
            // file: exemption with liability, exemption only, worker compensation with liability,
            // or worker compensation only.
            if (str_carry_statement!=null && !str_carry_statement.trim().isEmpty()) {
                if (typedFile_expWorkersCompFile != null) {
                    getRestAdaptor().create(RestService.class).postApplicationDataDocuments(
                            userId,
                            typedFile_expWorkersCompFile,
                            typedFile_docW9File,
                            typedFile_photoFile,
                            mLiabilityDate.getText().toString(),
                            str_carry_statement,
                            new MyCallback<Response>(this, this, true, null, "Loading...",
                                    GlobalVariables.SERVICE_MODE.POST_APPLICATION));
                } else {
                    getRestAdaptor().create(RestService.class).postApplicationDataDocuments(
                            userId,
                            typedFile_docW9File,
                            typedFile_photoFile,
                            str_carry_statement,
                            new MyCallback<Response>(this, this, true, null, "Loading...",
                                    GlobalVariables.SERVICE_MODE.POST_APPLICATION));
                }
            } else {
                if (typedFile_docWorkersCompFile != null) {
                    if (typedFile_expWorkersCompFile != null) {
                        getRestAdaptor().create(RestService.class).postApplicationDataDocuments(
                                userId,
                                typedFile_docWorkersCompFile,
                                typedFile_expWorkersCompFile,
                                typedFile_docW9File,
                                typedFile_photoFile,
                                mLiabilityDate.getText().toString(),
                                mWorkOrderDate.getText().toString(),
                                new MyCallback<Response>(this, this, true, null, "Loading...",
                                        GlobalVariables.SERVICE_MODE.POST_APPLICATION));
                    } else {
                        getRestAdaptor().create(RestService.class).postApplicationDataDocuments(
                                userId,
                                typedFile_docWorkersCompFile,
                                typedFile_docW9File,
                                typedFile_photoFile,
                                mWorkOrderDate.getText().toString(),
                                new MyCallback<Response>(this, this, true, null, "Loading...",
                                        GlobalVariables.SERVICE_MODE.POST_APPLICATION));
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        // Clearing posted lets the user tap the action icon again after an error.
        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        posted = false;
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        switch (mode) {
            case POST_APPLICATION:
                try {
                    // Cleared before parsing, so a malformed response still allows another
                    // submission.
                    posted = false;
                    String result = UtilitySingleton.getInstance(this).getResponse(response);
                    // Expects a body of the form
                    // {"data":{"step":...,"issues":...,"readyToSubmit":n}}. A missing key throws a
                    // JSONException, which the catch below reports in a toast.
                    JSONObject data = new JSONObject(result).getJSONObject("data");
                    String step = data.getString("step");
                    String issues = data.getString("issues");
                    int readyToSubmit = data.getInt("readyToSubmit");
                    // readyToSubmit equal to 1 moves on to SubmissionComplete. Otherwise an alert
                    // listing the issues appears only when step is "docs"; any other step shows
                    // nothing.
                    if (readyToSubmit == 1) {
                        Intent intent = new Intent(this, SubmissionComplete.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    } else {
                        if (step.equals("docs")) {
                            UtilityDialog.openAlert(
                                    this,
                                    "Please complete the documentations procedure",
                                    "" + issues);
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Some Error Has occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Keeps the exemption statement and the worker compensation upload mutually exclusive, and
     * mirrors the text into str_carry_statement.
     */
    private void watchNotReqToCarryStatement() {
        final EditText txt_carry_statement = (EditText) findViewById(R.id.txt_carry_statement);
        final Button btn_work_comp_upload = (Button) findViewById(R.id.btn_work_comp_upload);
        final TextView txt_workorder_date = (TextView) findViewById(R.id.txt_workorder_date);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is empty after trimming counts as no statement. A statement disables
                // and greys the upload button, detaches the date picker and clears the date.
                // Removing the statement restores the button and listener, but not the cleared
                // date.
                if (!txt_carry_statement.getText().toString().trim().isEmpty()) {
                    btn_work_comp_upload.setEnabled(false);
                    txt_workorder_date.setOnClickListener(null);
                    txt_workorder_date.setText(null);
                    int text_color_grey = getResources().getColor(R.color.hover_grey);
                    btn_work_comp_upload.setTextColor(text_color_grey);
                } else {
                    btn_work_comp_upload.setEnabled(true);
                    txt_workorder_date.setOnClickListener(WorkDocumentsActivity.this);
                    int text_color_white = getResources().getColor(R.color.white);
                    btn_work_comp_upload.setTextColor(text_color_white);
                }
                // Stores the raw, untrimmed text. Readers trim it before testing whether it is
                // empty.
                str_carry_statement = txt_carry_statement.getText().toString();
            }
        };
        txt_carry_statement.addTextChangedListener(watcher);
    }

    /**
     * Runs when the W9 download finishes. The file is recorded under W9_File_id so later taps open
     * it directly, and then it is shown.
     */
    @Override
    public void onSuccess(final String message) {
        updateButton(R.id.btn_file_download, "DOWNLOADED");
        UtilitySingleton.getInstance(this).ShowToast(message, context);

        // Must equal the folder and name passed to DownloadFile in onClick.
        String w9_path_and_file_name = "/TechLink/Documents/W9/fw9.pdf";
        File file = new File(Environment.getExternalStorageDirectory(), w9_path_and_file_name);
        // The record is written and the viewer opened only if the file is actually on external
        // storage.
        if (file.exists()) {
            Transaction mTransaction = new Transaction(this);
            mTransaction.
                    insertDownDocOrPic(W9_File_id,
                            GlobalVariables.DOWNLOAD_W9_URL,
                            file.getAbsolutePath());
            openPDFFile(file);
        }
    }

    private void openPDFFile(File file) {
        Uri path = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure() {
        // Restores the download button's label and click listener so the user can try the download
        // again.
        Button btn_file_download = (Button) findViewById(R.id.btn_file_download);
        btn_file_download.setText("DOWNLOAD");
        btn_file_download.setOnClickListener(this);
        UtilitySingleton.getInstance(this).ShowToast("Download Failed", context);
    }
}
