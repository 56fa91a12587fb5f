/*
 * Shows a work order's documents in a sectioned list and lets users attach new files from the
 * camera, the gallery or a file chooser. On creation the list is fetched from the server with a
 * signed GET through the shared CustomHeader when connected, or rebuilt from locally stored JSON
 * when offline; setData stores each server response so addDataToList can rebuild the list from it
 * later. A new file moves through onActivityResult (size checks), then chooseDocumentDialog (type
 * into mTypeValue), then showAddDocumentDialog (comment), then uploadNewDocument, which either
 * queues it in the local database or posts it and refetches the list on success. Tapping a
 * required or completed entry opens a download dialog that opens a cached copy or fetches it
 * through getDocumentById. Fields such as mUploadFile, mTypeValue, selectedPictureComingFrom and
 * items carry state between these asynchronous steps, so each step depends on earlier steps having
 * set them.
 */
package net.rallalia.mobi.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.activity.WorkOrderDetailActivity.UpdateFragmentListener;
import net.rallalia.mobi.adapter.DocumentsAdapter;
import net.rallalia.mobi.adapter.OfflineItemsAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.fileexplorer.FileChooser;
import net.rallalia.mobi.fileexplorer.OpenFile;
import net.rallalia.mobi.model.DocumentListModel;
import net.rallalia.mobi.model.DownloadDocumentModel;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.EntryItem.DocType;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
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
 * Acts as click listener for its own buttons and for the dialog buttons wired with this, and as
 * RestCallback, where onSuccess and onFailure branch on the SERVICE_MODE each request was started
 * with.
 */
public class DocumentsFragment extends Fragment implements OnClickListener, RestCallback, UpdateFragmentListener {


    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_POSITION = "position";
    private int position;
    /**
     * The three request codes (1, 0 and 40 for the file chooser) are distinct, so onActivityResult
     * can switch on them; they are also stored in selectedPictureComingFrom to remember where the
     * pending file came from.
     */
    public static final int RESULT_LOAD_IMAGE = 1;
    public static final int CAMERA_PIC_REQUEST = 0;
    private Transaction trans;
    private Button bOffLine;
    ListView listView;

    private Dialog dialogAddDocument, dialogChooseDocument;
    private EditText editComments;
    private RadioGroup radioGroup;
    private String selectedFileName;
    /**
     * Holds the request code of the source of the pending file; showAddDocumentDialog reads it to
     * decide whether imageBitmap is shown as a preview.
     */
    private int selectedPictureComingFrom;
    private Bitmap imageBitmap;
    private static boolean isSignOn = false;


    /**
     * True while the list shows server or stored documents, false while it shows queued uploads;
     * onClick, refresh and uploadNewDocument keep it in step with the bOffLine label.
     */
    private boolean viewing_synced_docs;
    private View rootView;
    /**
     * Static, so these references are shared by every instance and are replaced each time
     * onCreateView runs.
     */
    private static FloatingActionButton buttonUpload, buttonCamera;
    private FloatingActionsMenu fabMenu;
    private static final int OPEN_REQUEST_CODE = 40;
    /**
     * mUploadFile, mComment and mTypeValue carry the chosen file, comment and type from the result
     * handler and dialogs to uploadNewDocument.
     */
    private File mUploadFile;
    private String mComment = "";
    private String mTypeValue;
    /**
     * Backs the DocumentsAdapter currently set on listView; clickListener indexes into it by row
     * position, so it has to be replaced together with the adapter.
     */
    private ArrayList<Items> items;
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            // items is reassigned separately from the adapter, so the row position is checked
            // against its size before indexing.
            if (position < items.size()) {
                Items item = items.get(position);
                // Section headers are skipped, and entries with DocType INSTALLER do nothing when
                // tapped; only REQUIRED and COMPLETED entries lead to a download.
                if (!item.isSection()) {
                    EntryItem entryItem = (EntryItem) item;
                    if (entryItem.docType == EntryItem.DocType.COMPLETED ||
                            entryItem.docType == EntryItem.DocType.REQUIRED) {
                        showDownloadDocumentDialog(entryItem);
                    }
                }
            }
        }
    };

    /**
     * Keeps position in the arguments bundle, so it survives fragment recreation; onCreate reads
     * it through getArguments, which is set only when the fragment is built here.
     */
    public static DocumentsFragment newInstance(int position) {
        DocumentsFragment f = new DocumentsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load shows the document list, not the upload queue.
        viewing_synced_docs = true;
        // This Transaction is shared by addDataToList, setData, getDocuments and getDocumentById;
        // other methods open their own.
        trans = new Transaction(getActivity());
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires buttons and the floating menu, shows the menu by role, and
        // then loads the list from the server or from storage.
        rootView = inflater.inflate(
                R.layout.fragment_document, container, false);
        bOffLine = (Button) rootView.findViewById(R.id.bOffLine);
        bOffLine.setOnClickListener(this);
        listView = (ListView) rootView.findViewById(R.id.listview);
        View actionFile = rootView.findViewById(R.id.action_file);
        View actionCameraBtn = rootView.findViewById(R.id.action_camera_btn);

        actionFile.setOnClickListener(this);
        actionCameraBtn.setOnClickListener(this);

        //setup fab menu
        fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.multiple_actions);
        buttonCamera = (FloatingActionButton) rootView.findViewById(R.id.camera_btn);
        buttonUpload = (FloatingActionButton) rootView.findViewById(R.id.upload_btn);

        buttonCamera.setSize(FloatingActionButton.SIZE_MINI);
        buttonCamera.setColorNormalResId(R.color.actionbar_blue);
        buttonCamera.setColorPressedResId(android.R.color.white);
        buttonCamera.setIcon(R.mipmap.ic_camera_white);
        buttonCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intentCamera, CAMERA_PIC_REQUEST);
            }
        });

        buttonUpload.setSize(FloatingActionButton.SIZE_MINI);
        buttonUpload.setColorNormalResId(R.color.actionbar_blue);
        buttonUpload.setColorPressedResId(android.R.color.white);
        buttonUpload.setIcon(R.mipmap.ic_file_upload);
        buttonUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select File"),
                        RESULT_LOAD_IMAGE);
            }
        });

        // Both mini buttons start hidden and are toggled together by the action_camera_btn case in
        // onClick.
        buttonCamera.setVisibility(View.GONE);
        buttonUpload.setVisibility(View.GONE);

        // The role comes from the stored user response JSON; the menu is shown only for "employee"
        // or "installer", compared without regard to case.
        String jsonFromUnitDB = trans.getUserResponse();
        UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
        if (userInfoModel.getData().getRole().equalsIgnoreCase("employee") ||
                userInfoModel.getData().getRole().equalsIgnoreCase("installer")) {
            //display upload functionality
            fabMenu.setVisibility(View.VISIBLE);
        } else {
            //hide
            fabMenu.setVisibility(View.GONE);
        }

        // Online, the list is requested with sendLastModified true; a failed request reaches
        // onFailure with DOCUMENT, which falls back to addDataToList.
        if (Connectivity.isConnected(getActivity())) {
            getDocuments(WorkOrderDetailActivity.workOrderId, true);
        } else {
            addDataToList();
        }
        return rootView;
    }

    /**
     * Resets the label and flag to the document list and refetches with the stored last-modified
     * value.
     */
    public void refresh() {
        bOffLine.setText(getString(R.string.view_offline_docs));
        viewing_synced_docs = true;
        getDocuments(WorkOrderDetailActivity.workOrderId, true);

    }

    /**
     * Handles fragment buttons and the buttons of the choose-type and add-document dialogs;
     * showAddPictureDialog and the download dialog use their own listeners instead.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.action_camera_btn:
                // Each button flips on its own visibility; because both start GONE and change
                // together, they stay in step.
                buttonCamera.setVisibility(buttonCamera.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                buttonUpload.setVisibility(buttonUpload.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.action_file:
                fabMenu.collapse();

                // FileChooser answers through OPEN_REQUEST_CODE with the extras "GetPath" and
                // "GetFileName", read in onActivityResult.
                Intent intent = new Intent(getActivity(), FileChooser.class);
                startActivityForResult(intent, OPEN_REQUEST_CODE);

                break;
            case R.id.textview_cancel:
                dialogChooseDocument.dismiss();
                break;
            case R.id.textview_previous:
                dialogAddDocument.dismiss();
                chooseDocumentDialog();
                break;
            // Uses the comment field of the current add-document dialog and the file and type set
            // in earlier steps, then closes the dialog.
            case R.id.textview_add:
                mComment = editComments.getText().toString();
                uploadNewDocument(mUploadFile, mTypeValue, mComment);
                dialogAddDocument.dismiss();

                break;
            case R.id.textview_next:

                // get selected radio button from radioGroup
                int selectedId = radioGroup.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                if (selectedId != -1) {
                    RadioButton selectedTypeButton = (RadioButton) dialogChooseDocument.findViewById(selectedId);
                    // Maps the checked option to the type value sent as the "type" parameter; an
                    // id matching neither case leaves mTypeValue at its previous value.
                    switch (selectedId) {
                        case R.id.radio_close_out:
                            mTypeValue = "closeout";
                            LogUtils.v("SELECTED Id DOC", "" + selectedId);
                            break;
                        case R.id.radio_installer:
                            mTypeValue = "installer";
                            LogUtils.v("SELECTED Id DOC", "" + selectedId);
                            break;
                    }

                    // The file name shown comes from selectedFileName, which only the file chooser
                    // branch of onActivityResult sets.
                    showAddDocumentDialog(selectedFileName);
                    dialogChooseDocument.dismiss();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.select_type), Toast.LENGTH_SHORT).show();
                }

                break;


            case R.id.bOffLine:
                // viewing_synced_docs true means the server list is showing. Pressing the button
                // switches to the queued uploads from loadQueuedDocuments, and the button text then offers
                // the way back.
                if (viewing_synced_docs) {
                    ((Button) v).setText(getString(R.string.view_sync_docs));
                    loadQueuedDocuments();
                    viewing_synced_docs = false;
                } else {
                    ((Button) v).setText(getString(R.string.view_offline_docs));
                    addDataToList();
                    viewing_synced_docs = true;
                }
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result code other than RESULT_CANCELED is handled, not only RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // This is for Camera Activity/
                case CAMERA_PIC_REQUEST: {
                    if (requestCode == CAMERA_PIC_REQUEST) {
                        try {
                            MediaStoreMgr mediaStoreMgr = new MediaStoreMgr();
                            // The camera intent gives no output location, so the image path is
                            // looked up afterwards through MediaStoreMgr, and the map entry "main"
                            // is used as the file path.
                            HashMap<String, String> pic_map = mediaStoreMgr.getLastCameraImages(getActivity());
                            if (pic_map != null) {
                                String largeImage = pic_map.get("main");
                                // A missing file or a null map both end in the same failure toast;
                                // exceptions in this block are caught without any message.
                                File file = new File(largeImage);
                                if (file.exists()) {
                                    imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    mUploadFile = new File(largeImage);
                                    // The upload limit is MAX_UPLOAD_DATA_SIZE, 12 MiB
                                    // bytes. Larger files only get a toast, and the type dialog is
                                    // never shown.
                                    if (mUploadFile.length() > GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                                        String message = getString(R.string.upload_data_too_big);
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                                    } else {
                                        chooseDocumentDialog();
                                        selectedPictureComingFrom = CAMERA_PIC_REQUEST;
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Taking Picture failed", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Taking Picture failed", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                        }

                    }

                    break;
                }

                // This is for file
                case RESULT_LOAD_IMAGE: {
                    try {
                        // The picked content URI is resolved to a file system path through the
                        // DATA column; moveToFirst reads the first row, and a null cursor or path
                        // throws into the catch, which shows a toast.
                        Uri selectedImageUri = data.getData();
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().managedQuery(selectedImageUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String selectedImagePath = cursor.getString(column_index);

                        String imageName = "";
                        // The path is split on "/", so "/storage/emulated/0/DCIM/a.jpg" gives the
                        // name "a.jpg"; an empty path leaves the name empty.
                        if (selectedImagePath.length() > 0) {
                            String value[] = selectedImagePath.split("/");
                            // the last path segment is the file name
                            imageName = (value[value.length - 1]);
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        BitmapFactory.decodeFile(selectedImagePath, options);

                        // The bitmap is re-encoded and saved as a copy by
                        // convertBitmapImageIntoFile, so the upload and the size check use the
                        // JPEG copy, not the picked original.
                        Bitmap bm = BitmapFactory.decodeFile(selectedImagePath, options);
                        imageBitmap = bm;
                          /* Save Bitmap into file*/
                        mUploadFile = convertBitmapImageIntoFile(bm, imageName);
                        // Here the source is recorded before the size check; in the camera branch
                        // it is recorded only after the check passes.
                        selectedPictureComingFrom = RESULT_LOAD_IMAGE;
                        if (mUploadFile.length() > GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                            String message = getString(R.string.upload_data_too_big);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } else {
                            chooseDocumentDialog();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Selecting Picture failed", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
               /* * Selecting instance for select File*/
                case OPEN_REQUEST_CODE:
                    // Without result data there are no path or name extras, so nothing is chosen.
                    if (data == null)
                        break;
                    try {
                        selectedFileName = data.getStringExtra("GetFileName");
                        // build the file path from the chosen directory and file name
                        Uri fileUri = Uri.parse(data.getStringExtra("GetPath") + "/" + selectedFileName);
                        File file = new File(fileUri.toString());
                        // get file information
                        double bytes = file.length();
                        double kilobytes = (bytes / 1024);
                        double megabytes = (kilobytes / 1024);
                        if (megabytes < 75) {
                            LogUtils.v("File length @@@ ", file.length() + "");
                            mUploadFile = file;

                            if (mUploadFile.length() > GlobalVariables.MAX_UPLOAD_DATA_SIZE) {
                                String message = getString(R.string.upload_data_too_big);
                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            } else {
                                selectedPictureComingFrom = OPEN_REQUEST_CODE;
                                chooseDocumentDialog();
                            }


                        } else { // file too large
                            UtilitySingleton.getInstance(getActivity()).ShowToast("Please select file less then 75Mb size!",
                                    getActivity());
                        }

                    } catch (Exception e) {

                    }
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * Builds a preview dialog with its own cancel and add listeners; the local editComments hides
     * the field, and add uploads mUploadFile with the current mTypeValue and the typed comment.
     */
    private void showAddPictureDialog(Bitmap initiateBitmapImage, final String imageName) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.inflate_dialog_add_comment_to_image);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
        TextView picName = (TextView) dialog.findViewById(R.id.textView_picName);
        final EditText editComments = (EditText) dialog.findViewById(R.id.editText_comment);
        TextView cancel = (TextView) dialog.findViewById(R.id.textview_cancel);
        TextView add = (TextView) dialog.findViewById(R.id.textview_add);

        ViewGroup dlg_main = (ViewGroup) dialog.findViewById(R.id.dlg_main);
        UtilitySingleton.getInstance(getActivity()).setupUI(getActivity(), dialog, dlg_main);

        imageView.setImageBitmap(initiateBitmapImage);
        picName.setText(imageName);


        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LogUtils.v("Picture Comment", editComments.getText().toString());
                mComment = editComments.getText().toString();
                uploadNewDocument(mUploadFile, mTypeValue, mComment);


            }
        });
        dialog.show();
    }

    /**
     * A new dialog is built each time and radioGroup is replaced, so the textview_next case in
     * onClick reads this dialog's selection; cancel and next both go to onClick.
     */
    private void chooseDocumentDialog() {
        dialogChooseDocument = new Dialog(getActivity());
        dialogChooseDocument.setCancelable(true);
        dialogChooseDocument.setCanceledOnTouchOutside(false);
        dialogChooseDocument.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogChooseDocument.setContentView(R.layout.inflate_dialog_document_choose_type);

        // find the radiogroup
        radioGroup = (RadioGroup) dialogChooseDocument.findViewById(R.id.radio_group);

        RadioButton rbtnCloseOut = (RadioButton) dialogChooseDocument.findViewById(R.id.radio_close_out);
        TextView cancel = (TextView) dialogChooseDocument.findViewById(R.id.textview_cancel);
        cancel.setOnClickListener(this);
        TextView next = (TextView) dialogChooseDocument.findViewById(R.id.textview_next);
        next.setOnClickListener(this);

        dialogChooseDocument.show();
    }

    /**
     * Sets the editComments field that the textview_add case reads; previous closes this dialog
     * and builds a fresh choose-type dialog, so the type must be picked again.
     */
    private void showAddDocumentDialog(String imageName) {

        dialogAddDocument = new Dialog(getActivity());
        dialogAddDocument.setCancelable(true);
        dialogAddDocument.setCanceledOnTouchOutside(false);
        dialogAddDocument.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAddDocument.setContentView(R.layout.inflate_dialog_add_comment_to_document);

        TextView picName = (TextView) dialogAddDocument.findViewById(R.id.textView_fileName);
        ImageView imageView = (ImageView) dialogAddDocument.findViewById(R.id.imageView);
        editComments = (EditText) dialogAddDocument.findViewById(R.id.editText_comment);
        TextView previous = (TextView) dialogAddDocument.findViewById(R.id.textview_previous);
        previous.setOnClickListener(this);
        TextView add = (TextView) dialogAddDocument.findViewById(R.id.textview_add);
        add.setOnClickListener(this);

        ViewGroup dlg_main = (ViewGroup) dialogAddDocument.findViewById(R.id.dlg_main);
        UtilitySingleton.getInstance(getActivity()).setupUI(getActivity(),
                dialogAddDocument, dlg_main);
        // Only camera and gallery files show imageBitmap; chooser files leave the image view as
        // the layout defines it.
        switch (selectedPictureComingFrom) {
            case CAMERA_PIC_REQUEST:
                imageView.setImageBitmap(imageBitmap);
                break;
            case RESULT_LOAD_IMAGE:
                imageView.setImageBitmap(imageBitmap);
                break;
            case OPEN_REQUEST_CODE:
                break;
        }
        picName.setText(imageName);


        dialogAddDocument.show();
    }

    /**
     * Reads the uploads queued for this work order under the "documents" key, the same key
     * uploadNewDocument uses, and shows them through OfflineItemsAdapter or shows the no-documents
     * overlay.
     */
    private void loadQueuedDocuments() {
        Transaction trans = new Transaction(getActivity());
        Transaction.ALUpDocModel alItems = trans.getUpDocOrPic(
                WorkOrderDetailActivity.workOrderId, "documents");

        boolean isfetched = false;
        FrameLayout error_frame = null;
        if (rootView != null) {
            error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
        }
        // A null result, a null inner list or an empty list all count as nothing queued.
        if (alItems != null && alItems.alUpDocModel != null
                && !alItems.alUpDocModel.isEmpty()) {
            isfetched = true;

        }
        if (isfetched) {
            OfflineItemsAdapter offlineItemsAdapter = new OfflineItemsAdapter(
                    DocumentsFragment.this, getActivity(), alItems);
            listView.setAdapter(offlineItemsAdapter);
            // Queued rows handle their own taps; the listener of the document list would read items.
            listView.setOnItemClickListener(null);

            // error_frame was looked up above whenever rootView is non-null, so it is set inside
            // this check.
            if (rootView != null) {
                error_frame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            if (rootView != null) {
                error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
                String message = getResources().getString(R.string.no_docs);
                listView.setVisibility(View.GONE);
                ((WorkOrderDetailActivity) getActivity()).showFragmentError(message,
                        error_frame);
            }
        }
    }

    /**
     * Rebuilds the document list from the JSON stored by setData, using the same grouping and
     * section order, for offline use and as the fallback after a failed fetch.
     */
    private void addDataToList() {
        try {
            final ArrayList<Items> items = new ArrayList<Items>();
            String workOrderId = WorkOrderDetailActivity.workOrderId;
            String jsonFromUnitDB = trans.getUserResponse();
            UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);
            String jsonFromDB = "";
            String docsDb[] = trans.getDocs(WorkOrderDetailActivity.workOrderId);
            // Index 0 of the stored record is read as the list JSON; an empty string or no record
            // leaves the list empty and leads to the overlay.
            if (docsDb != null && docsDb.length > 0) {
                jsonFromDB = docsDb[0];
            }
            if (jsonFromDB != null && jsonFromDB.length() > 0) {
                DocumentListModel documentListModel = new Gson().fromJson(jsonFromDB, DocumentListModel.class);

                ArrayList<Items> requiredCloseOut = new ArrayList<Items>();
                ArrayList<Items> completedCloseOut = new ArrayList<Items>();
                ArrayList<Items> installerDocuments = new ArrayList<Items>();
                for (int k = 0; k < documentListModel.getData().size(); k++) {
                    // The group is matched case-insensitively by substring, with "required" tested
                    // first, then "installer", and everything else counts as completed; a group
                    // "Installer Required" therefore lands under REQUIRED.
                    if (documentListModel.getData().get(k).getGroup().toLowerCase().contains("required")) {
                        requiredCloseOut.add(new EntryItem(
                                documentListModel.getData().get(k).getId() + "",
                                documentListModel.getData().get(k).getFilename(),
                                documentListModel.getData().get(k).getNote(), "", DocType.REQUIRED));
                    } else if (documentListModel.getData().get(k).getGroup().toLowerCase().contains("installer")) {
                        installerDocuments.add(new EntryItem(
                                documentListModel.getData().get(k).getId() + "",
                                documentListModel.getData().get(k).getFilename(),
                                documentListModel.getData().get(k).getNote(), "", DocType.INSTALLER));
                    } else {
                        completedCloseOut.add(new EntryItem(
                                documentListModel.getData().get(k).getId() + "",
                                documentListModel.getData().get(k).getFilename(),
                                documentListModel.getData().get(k).getNote(), "", DocType.COMPLETED));
                    }
                }

                // Sections always come in the order required, installer, completed, and an empty
                // group gets no header.
                if (requiredCloseOut.size() > 0) {
                    items.add(new SectionItem("Required Close-out Documents"));
                    items.addAll(requiredCloseOut);
                }

                if (installerDocuments.size() > 0) {
                    items.add(new SectionItem("Receipts or Technician Quote"));
                    items.addAll(installerDocuments);
                }

                if (completedCloseOut.size() > 0) {
                    items.add(new SectionItem("Completed Close-out Documents"));
                    items.addAll(completedCloseOut);
                }

            }

            DocumentsAdapter documentsAdapter = new DocumentsAdapter(getActivity(), items);

            // The field is updated before the adapter is set so clickListener indexes the same
            // list the rows show.
            this.items = items;

            listView.setAdapter(documentsAdapter);
            documentsAdapter.notifyDataSetChanged();
            // The listener is set again because loadQueuedDocuments clears it while the queue is
            // shown.
            listView.setOnItemClickListener(clickListener);

        } catch (Exception e) {
        }

        // Outside the try block the name items refers to the field, so if parsing throws before
        // the field is reassigned, its earlier value decides whether the overlay or the list is
        // shown.
        if (rootView != null) {
            String message = getResources().getString(R.string.no_docs);
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
            if (items == null || items.isEmpty()) {
                ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);
                listView.setVisibility(View.GONE);
            } else {
                error_frame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Asks whether to get the tapped document; the layout's message text is used as a format
     * string filled with the entry's appointmentDetail.
     */
    private void showDownloadDocumentDialog(final EntryItem entryItem) {
        final Dialog dialogDownloadDocument = new Dialog(getActivity());
        dialogDownloadDocument.setCancelable(true);
        dialogDownloadDocument.setCanceledOnTouchOutside(false);
        dialogDownloadDocument.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDownloadDocument.setContentView(R.layout.inflate_download_dialog_document);

        final Button btDownload = (Button) dialogDownloadDocument.findViewById(R.id.bt_download);
        final Button btCancel = (Button) dialogDownloadDocument.findViewById(R.id.bt_cancel);

        TextView tvMessage = (TextView) dialogDownloadDocument.findViewById(R.id.message);
        String message = tvMessage.getText().toString();
        message = String.format(message, entryItem.appointmentDetail);
        tvMessage.setText(message);

        View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btCancel) {
                    dialogDownloadDocument.dismiss();
                } else if (v == btDownload) {
                    try {
                        Transaction trans = new Transaction(getActivity());
                        // The id is parsed and turned back into a string, so "0042" is looked up
                        // as "42"; a non-numeric id throws and the catch requests the document
                        // from the server.
                        int item_id = Integer.parseInt(entryItem.docId);
                        Transaction.DocumentModel itmodel = trans.getDownDocOrPic(String.valueOf(item_id));
                        // No local record, or a record whose file no longer exists, leads to a
                        // server download; only an existing file is opened directly.
                        if (itmodel == null) {
                            getDocumentById(WorkOrderDetailActivity.workOrderId, entryItem.docId);
                            dialogDownloadDocument.dismiss();
                            return;
                        }
                        File file = new File(itmodel.itemData);
                        if (file.exists()) {
                            openFile(itmodel.itemUrl, itmodel.itemData);
                        } else {
                            getDocumentById(WorkOrderDetailActivity.workOrderId, entryItem.docId);
                        }

                    } catch (Exception e) {
                        getDocumentById(WorkOrderDetailActivity.workOrderId, entryItem.docId);
                    }
                    dialogDownloadDocument.dismiss();
                }
            }
        };

        btDownload.setOnClickListener(clickListener);
        btCancel.setOnClickListener(clickListener);

        dialogDownloadDocument.show();
    }


    /**
     * Offline, the file path, type and comment are queued in the local database and the view
     * switches to the queue; online, a signed multipart POST is sent and the result arrives with
     * UPLOAD_DOCUMENT.
     */
    void uploadNewDocument(File imageFile, String type, String commentValue) {
        Transaction trans = new Transaction(getActivity());
        if (!Connectivity.isConnected(getActivity())) {
            Transaction.UpDocModel itModel = new Transaction.UpDocModel();

            itModel.subType = type;
            itModel.comments = commentValue;
            itModel.filePath = imageFile.getAbsolutePath();
            // The queue entry is stored under the "documents" key that loadQueuedDocuments reads
            // back.
            trans.insertUpDocOrPic(WorkOrderDetailActivity.workOrderId, "documents", itModel);
            Toast.makeText(getActivity(), "Saved offline", Toast.LENGTH_LONG).show();
            bOffLine.setText(getString(R.string.view_sync_docs));
            loadQueuedDocuments();
            viewing_synced_docs = false;
            return;
        } else {

            String jsonFromLoginDB = trans.getLoginResponse();
            PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

            // CustomHeader.header is shared, so each request sets token, method, URI and
            // parameters on it before getSignature runs; a request built in between would
            // overwrite these values.
            CustomHeader.header = CustomHeader.getInstance();
            CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
            CustomHeader.header.setMethod("POST");

            String uri = "/api/1/workorder/" + WorkOrderDetailActivity.workOrderId + "/document";
            CustomHeader.header.setUri(uri);

            String timestamp = CustomHeader.header.getTimestamp();


            // The signed parameter string is built from the raw values, e.g.
            // "type=installer&note=Roof done".
            String para = "type=" + type + "&note=" + commentValue;
            CustomHeader.header.setParameter(para);

            String signature = CustomHeader.header.getSignature(timestamp);
            signature = ConvertStringToMD5.getMd5Hash(signature);

            // The header value joins token, timestamp and the MD5 of the signature with colons,
            // for example "tok:123:abcd".
            String authorization = CustomHeader.header.getToken() + ":" + timestamp + ":" + signature;
            CustomHeader.header.setxAuthorization(authorization);

            // The file is sent as a multipart part; type and comment are passed as separate
            // arguments to the upload call.
            final  TypedFile  typedFile=new TypedFile("multipart/form-data", imageFile);
            ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getToUploadDocument(WorkOrderDetailActivity.workOrderId, typedFile, type, commentValue,
                    new MyCallback<>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.UPLOAD_DOCUMENT));
        }
    }

    /**
     * Every failed mode shows an error through fails; a failed list fetch first rebuilds the list
     * from storage so the screen is not left empty.
     */
    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE serviceMode) {
        switch (serviceMode) {
            case UPLOAD_DOCUMENT:
                fails(e);
                break;
            case DOCUMENT:
                addDataToList();

                fails(e);
                break;
            case GET_DOCUMENT:
                fails(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE serviceMode) {
        switch (serviceMode) {
            case UPLOAD_DOCUMENT:

                LogUtils.v("TAG", WorkOrderDetailActivity.workOrderId);
                // After an upload the list is refetched with sendLastModified false, so the new document
                // is requested without a conditional header.
                getDocuments(WorkOrderDetailActivity.workOrderId, false);

                break;

            // A successful list fetch is stored and shown by setData.
            case DOCUMENT:
                setData(model, response);
                break;
            case GET_DOCUMENT:
                System.out.print(model);
                UtilitySingleton util = UtilitySingleton.getInstance(getActivity());
                if (model instanceof DownloadDocumentModel) {
                    DownloadDocumentModel downloadModel = (DownloadDocumentModel) model;
                    // The downloaded data is written to a file; when that yields null, nothing
                    // further happens and no toast is shown.
                    File file = util.convertDocIntoFile(getActivity(), downloadModel);
                    if (file != null) {
                        util.ShowToast("Downloaded to " + file.getPath(), getActivity());
                        Transaction trans = new Transaction(getActivity());
                        int item_id = downloadModel.getData().getId();
                        // Records id, file type and path so the next tap in
                        // showDownloadDocumentDialog finds the local copy through getDownDocOrPic.
                        trans.insertDownDocOrPic(String.valueOf(item_id), downloadModel.getData().getFiletype(), file.getPath());
                        openFile(downloadModel.getData().getFiletype(), file.getPath());
                    }


                } else
                    util.ShowToast("Some error has occurred.", getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Stores the server list with its last-modified value, builds the same three sections as
     * addDataToList, sets adapter and click listener, and closes any open upload dialogs.
     */
    private void setData(Object model, Response response) {

        DocumentListModel documentListModel = (DocumentListModel) model;
        LogUtils.v("TAG", "SUCCESS " + documentListModel.getData().size());

        ArrayList<Items> items = new ArrayList<>();
        ArrayList<Items> itemsCloseOut = new ArrayList<>();
        ArrayList<Items> itemsInstaller = new ArrayList<>();
        ArrayList<Items> itemsCompleted = new ArrayList<>();
        String lastModified = UtilitySingleton.getLastModified(response);
        String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(documentListModel); // to print json in log file
        System.out.println("json String ==> " + jsonString);
        // Stored before the list is built, so addDataToList and the next conditional fetch in
        // getDocuments can use this response.
        trans.insertDocs(WorkOrderDetailActivity.workOrderId, jsonString, lastModified);

        for (int i = 0; i < documentListModel.getData().size(); i++) {
            if (documentListModel.getData().get(i).getGroup().toLowerCase().contains("required")) {
                itemsCloseOut.add(new EntryItem(
                        documentListModel.getData().get(i).getId() + "",
                        documentListModel.getData().get(i).getFilename(),
                        documentListModel.getData().get(i).getNote(), "", DocType.REQUIRED));
            } else if (documentListModel.getData().get(i).getGroup().toLowerCase().contains("installer")) {
                itemsInstaller.add(new EntryItem(
                        documentListModel.getData().get(i).getId() + "",
                        documentListModel.getData().get(i).getFilename(),
                        documentListModel.getData().get(i).getNote(), "", DocType.INSTALLER));
            } else {
                itemsCompleted.add(new EntryItem(
                        documentListModel.getData().get(i).getId() + "",
                        documentListModel.getData().get(i).getFilename(),
                        documentListModel.getData().get(i).getNote(), "", DocType.COMPLETED));
            }
        }

        if (itemsCloseOut.size() > 0) {
            items.add(new SectionItem("Required Close-out Documents"));
            items.addAll(itemsCloseOut);
        }

        if (itemsInstaller.size() > 0) {
            items.add(new SectionItem("Receipts or Technician Quote"));
            items.addAll(itemsInstaller);
        }

        if (itemsCompleted.size() > 0) {
            items.add(new SectionItem("Completed Close-out Documents"));
            items.addAll(itemsCompleted);
        }
        DocumentsAdapter documentsAdapter = new DocumentsAdapter(getActivity(), items);
        listView.setAdapter(documentsAdapter);

        // After an upload the refetch ends here, so the choose-type and add-document dialogs are
        // closed if they are still showing.
        if (dialogAddDocument != null) {
            dialogAddDocument.dismiss();
        }

        if (dialogChooseDocument != null) {
            dialogChooseDocument.dismiss();
        }
        this.items = items;


        // Tapping an entry offers to download the document (GET_DOCUMENT)
        listView.setOnItemClickListener(clickListener);

        if (rootView != null) {
            String message = getResources().getString(R.string.no_docs);
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
            if (items == null || items.isEmpty()) {
                ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);
                listView.setVisibility(View.GONE);
            } else {
                error_frame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }

        }
    }


    /**
     * Signs a GET for the work order's document list and sets If-Modified-Since; the result
     * arrives in onSuccess or onFailure with DOCUMENT.
     */
    private void getDocuments(String workOrderId, boolean sendLastModified) {

        String jsonFromLoginDB = trans.getLoginResponse();


        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");

        String uri = "/api/1/workorder/" + workOrderId + "/document";
        CustomHeader.header.setUri(uri);

        String timestamp = CustomHeader.header.getTimestamp();

        String para = "";
        CustomHeader.header.setParameter(para);

        String signature = CustomHeader.header.getSignature(timestamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" + timestamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);

        String lastModified = "";
        // With sendLastModified true, the stored last-modified value is sent as If-Modified-Since.
        // Otherwise an empty value is set, so the full list is requested.
        if (sendLastModified) {
            String docsDb[] = trans.getDocs(WorkOrderDetailActivity.workOrderId);
            if (docsDb != null && docsDb.length > 0) {
                // Index 1 of the stored record is read as the last-modified value; null becomes ""
                // below.
                lastModified = docsDb[1];
            }

            if (lastModified == null)
                lastModified = "";
        }
        CustomHeader.header.setIfModifiedSince(lastModified);

        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getDocument(workOrderId,
                new MyCallback<DocumentListModel>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.DOCUMENT));
    }

    /**
     * Same signing steps as getDocuments, with the document id added to the URI path; the result
     * arrives with GET_DOCUMENT.
     */
    private void getDocumentById(String workOrderId, String docsId) {
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");

        String uri = "/api/1/workorder/" + workOrderId + "/document" + "/" + docsId;
        CustomHeader.header.setUri(uri);

        String timestamp = CustomHeader.header.getTimestamp();

        String para = "";
        CustomHeader.header.setParameter(para);

        String signature = CustomHeader.header.getSignature(timestamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);

        String authorization = CustomHeader.header.getToken() + ":" + timestamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);


        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getDocument(workOrderId, docsId,
                new MyCallback<DownloadDocumentModel>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.GET_DOCUMENT));

    }


    /**
     * Reads a "message" field from the error body JSON when it parses; the error text then picks
     * one of three outcomes.
     */
    void fails(RetrofitError e) {
        UtilitySingleton utilitySingleton = UtilitySingleton.getInstance(getActivity());
        String res = utilitySingleton.getResponse(e.getResponse());
        String message = null;
        if (res != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(res);
                message = jsonObject.getString("message");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
        // An EOFException in the error text ends the handling without any dialog.
        if (e.toString().contains("java.io.EOFException")) {

            return;
        } else if (e.toString().contains("java.net.UnknownHostException")
                || e.toString().contains("java.net.SocketTimeoutException")
                || e.toString().contains("javax.net.ssl.SSLException")
                || e.toString().contains("java.net.ConnectException")
        ) {
            // Host, timeout, SSL and connection errors get the connectivity alert, whatever
            // message the body held.
            UtilityDialog.openAlert(getActivity(), getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));

        } else {
            // Any other error shows the server's message, or a generic text when none could be
            // read.
            if (message == null)
                message = "Some error has occurred!";
            UtilityDialog.openAlert(getActivity(), "FAILURE", message);
        }
    }

    /**
     * Required by UpdateFragmentListener; it does nothing here.
     */
    @Override
    public void updateSignUp() {
    }

    // Responsible to convert Bitmap image into file.
    File convertBitmapImageIntoFile(Bitmap thumbnail, String imageName) {
        // Encodes the bitmap as JPEG at quality 100 in memory, then writes it to a fixed folder
        // under external storage, named after the picked file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        File destination = new File(Environment.getExternalStorageDirectory(), "/TechLink/Documents/Camera/" + imageName);

        File folder = new File(Environment.getExternalStorageDirectory(), "/TechLink/Documents/Camera/");

        FileOutputStream fo;
        try {
            // mkdirs creates missing parent folders; createNewFile leaves an existing file in
            // place, but FileOutputStream then overwrites it, so a picked file with the same name
            // replaces the earlier copy.
            folder.mkdirs();
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            // Announces the new file to the media scanner so it appears in the device's media
            // index.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            mediaScanIntent.setData(Uri.fromFile(destination));
            getActivity().sendBroadcast(mediaScanIntent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A write that threw returns null, so no missing or partial file is uploaded or queued.
        return destination;
    }

    /**
     * Opens the file at path through OpenFile; a null path is ignored, and any exception from
     * opening is caught without a message.
     */
    private void openFile(String url, String path) {
        if (path != null) {
            try {
                File file = new File(path);
                OpenFile.openFile(getActivity(), file);
            } catch (Exception e) {

            }
        }
    }

}
