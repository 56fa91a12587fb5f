/*
 * Shows the notes of the work order open in WorkOrderDetailActivity and lets the user post a new
 * one. When the view is built it either requests the note list from the server, sending the cached
 * Last-Modified value, or, when offline, rebuilds the list from the JSON cached in Transaction.
 * onSuccess caches a fresh list and fills the adapter, while a failed list request falls back to
 * that cache. Posting runs from showAddNoteDialog through addNewNote, and its success dismisses
 * the dialog and loads the list again. Both requests first fill the shared CustomHeader singleton
 * with the token, method, URI, parameters and a signed X-Authorization value, so each must set it
 * up right before its own call.
 */
package net.rallalia.mobi.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.NotesAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AddNoteModel;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.NoteModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.PopupWindowUtility;
import net.rallalia.mobi.utils.SignDialog;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements RestCallback so MyCallback can hand both requests' results back, told apart by
 * SERVICE_MODE, and the activity's update listener so a sign-on can refresh the floating button.
 */
public class NotesFragment extends Fragment implements RestCallback, WorkOrderDetailActivity.UpdateFragmentListener {
    private static final String ARG_POSITION = "position";
    private static boolean isSignOn = false;
    private int position;
    Dialog dialog;
    String workOrderId;
    ListView listView;
    private FloatingActionButton floatingActionButton;
    private LinearLayout addNoteLayout;
    private Transaction trans;
    private View rootView;

    /**
     * The page position travels in the arguments bundle, so a fragment the system recreates
     * through the no-argument constructor can still read it in onCreate.
     */
    public static NotesFragment newInstance(int position) {
        NotesFragment f = new NotesFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The Transaction is built with the current activity each time the view is created; the
        // cache reads and writes below all go through it.
        trans = new Transaction(getActivity());
        rootView = inflater.inflate(R.layout.fragment_notes, container,
                false);
        floatingActionButton = (FloatingActionButton) rootView
                .findViewById(R.id.button_floating_action);
        listView = (ListView) rootView.findViewById(R.id.listview);
        addNoteLayout = (LinearLayout) rootView.findViewById(R.id.addNoteLay);

        floatingActionButton.setColorNormal(getResources().getColor(
                R.color.actionbar_blue));
        floatingActionButton.setColorPressed(android.graphics.Color.RED);
        ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(
                WorkOrderDetailActivity.workOrderId, floatingActionButton);

        // The role is compared without regard to case. Only employees and installers get the
        // floating button, which opens the sign dialog. For any other role the button is hidden
        // and its listener cleared.
        if (!WorkOrderDetailActivity.role.equalsIgnoreCase("employee") && !WorkOrderDetailActivity.role.equalsIgnoreCase("installer")) {
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setOnClickListener(null);
        } else {
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignDialog signDialog = new SignDialog();
                    signDialog.showSignDialog(getActivity(),
                            floatingActionButton);
                }
            });
        }

        // Kept in a field because addDataToList and the add-note dialog read it later, while
        // getNotes and addNewNote build their URI from the activity's static value.
        workOrderId = WorkOrderDetailActivity.workOrderId;
        // The online path sends the cached Last-Modified value. If that request fails, fails falls
        // back to the same cached list that the offline branch reads here.
        if (Connectivity.isConnected(getActivity())) {
            getNotes(WorkOrderDetailActivity.workOrderId, true);
        } else {
            addDataToList();
        }
        addNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddNoteDialog();
            }
        });

        return rootView;
    }

    /**
     * Rebuilds the list from the cached notes. getWONotes returns a row whose index 0 is the JSON
     * (getNotes reads index 1 as the Last-Modified value). Each note becomes an EntryItem whose
     * third value joins the text and the visibility with "###", e.g. "Bring ladder###all". Any
     * exception, such as unparsable JSON, is swallowed and leaves the screen as it was.
     */
    private void addDataToList() {
        try {
            ArrayList<Items> items = new ArrayList<Items>();
            // With no cached row the string stays empty, Gson returns no model, and the list ends
            // up empty with the no-notes message.
            String jsonFromDB = "";
            String[] jsonFromDBMs = trans.getWONotes(workOrderId);
            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                jsonFromDB = jsonFromDBMs[0];
            }
            if (jsonFromDB != null) {
                Gson gson = new Gson();
                NoteModel modelFromDB = gson.fromJson(jsonFromDB, NoteModel.class);
                // A null model or an empty data list leaves items empty, which takes the no-notes
                // branch below.
                if (modelFromDB != null && modelFromDB.getData() != null && !modelFromDB.getData().isEmpty()) {
                    for (int k = 0; k < modelFromDB.getData().size(); k++) {
                        items.add(new EntryItem(modelFromDB.getData().get(k)
                                .getUser(), modelFromDB.getData().get(k).getDate(), modelFromDB.getData().get(k).getNote() + "###" + modelFromDB.getData().get(k).getVisibility()));
                    }
                }
                final NotesAdapter adapter = new NotesAdapter(getActivity(), items);
                listView.setAdapter(adapter);
                String message = getResources().getString(R.string.no_notes);
                // The overlay frame belongs to the inflated layout, so it can only be toggled once
                // rootView exists.
                if (this.rootView != null) {
                    FrameLayout error_frame = (FrameLayout) this.rootView
                            .findViewById(R.id.overlayed);
                    // A non-empty list hides the overlay. An empty one has the activity show the
                    // no_notes text in the overlay and hides the list.
                    if (items != null && !items.isEmpty()) {
                        error_frame.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        ((WorkOrderDetailActivity) getActivity())
                                .showFragmentError(message, error_frame);
                        listView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Builds an untitled dialog that the back key can cancel but a touch outside cannot. The
     * dialog is kept in a field so the ADD_NEW_NOTES success in onSuccess can dismiss it. The
     * dialog stays open while the post is in flight.
     */
    private void showAddNoteDialog() {

        dialog = new Dialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.inflate_add_note);
        TextView tvCancel = (TextView) dialog
                .findViewById(R.id.textview_cancel);
        TextView tvAccept = (TextView) dialog
                .findViewById(R.id.textview_accept);
        final TextView tvAddNotes = (TextView) dialog
                .findViewById(R.id.editText_companyName);
        final TextView dropDownVisibility = (TextView) dialog.findViewById(R.id.visibilityDropdown);
        LinearLayout dropdownLay = (LinearLayout) dialog.findViewById(R.id.selectLayVisibility);
        // These are the choices for a note's visibility. addNewNote lowercases the chosen label
        // before sending, e.g. "Installer" becomes "installer".
        final ArrayList<String> visibilityList = new ArrayList<String>();
        visibilityList.add("All");
        visibilityList.add("Employee");
        visibilityList.add("Installer");
        visibilityList.add("Client");
        trans = new Transaction(getActivity());
        // The role used here comes from the cached user response, not from
        // WorkOrderDetailActivity.role, which controls the floating button.
        String jsonFromUnitDB = trans.getUserResponse();
        Gson gson = new Gson();
        final UserInfoModel userInfoModel = gson.fromJson(jsonFromUnitDB, UserInfoModel.class);

        // Only employees see the visibility picker, and it starts at "All".
        if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
            dropdownLay.setVisibility(View.VISIBLE);
            dropDownVisibility.setText(visibilityList.get(0));
        } else {
            dropdownLay.setVisibility(View.GONE);
        }
        dropDownVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the option popup under the tapped view, shifted 5 pixels left.
                PopupWindowUtility.popupWindowDropDown(getActivity(), dropDownVisibility, visibilityList, GlobalVariables.NOTES_DROPDOWN).showAsDropDown(v, -5, 0);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Employees must have a non-empty visibility text, or the field shows an error and
                // nothing is sent. Other roles always send an empty visibility.
                if (userInfoModel.getData().getRole().equalsIgnoreCase("employee")) {
                    String visibility = dropDownVisibility.getText().toString();
                    if (visibility.length() > 0) {
                        addNewNote(workOrderId, tvAddNotes.getText().toString(), visibility);
                    } else {
                        dropDownVisibility.setError(getResources().getString(R.string.select_note_visibility));
                    }
                } else {
                    addNewNote(workOrderId, tvAddNotes.getText().toString(), "");
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        // Both request modes go through fails, which chooses between the cache fallback and
        // alerts.
        fails(e, mode);
    }

    @Override
    public void onSuccess(Object model, Response response,
                          GlobalVariables.SERVICE_MODE mode) {
        // The mode given when each request was made tells which request finished.
        switch (mode) {
            case NOTES:
                NoteModel noteModel = (NoteModel) model;
                // The response's Last-Modified value is stored with the pretty-printed JSON. The
                // next online load sends it as If-Modified-Since, and offline loads rebuild the
                // list from the JSON.
                String lastModified = UtilitySingleton.getLastModified(response);
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                final String jsonString = gson.toJson(noteModel);
                System.out.println("json String ==> " + jsonString);
                trans.insertWONotes(WorkOrderDetailActivity.workOrderId, jsonString, lastModified);
                ArrayList<Items> items = new ArrayList<Items>();
                // Uses the same "###" join as addDataToList, so the adapter gets identical items
                // from the network and from the cache.
                for (int k = 0; k < noteModel.getData().size(); k++) {
                    items.add(new EntryItem(noteModel.getData().get(k)
                            .getUser(), noteModel.getData().get(k).getDate(), noteModel.getData().get(k).getNote() + "###" + noteModel.getData().get(k).getVisibility()));
                }
                final NotesAdapter adapter = new NotesAdapter(getActivity(), items);
                listView.setAdapter(adapter);

                if (this.rootView != null) {
                    String message = getResources().getString(R.string.no_notes);
                    FrameLayout error_frame = (FrameLayout) this.rootView
                            .findViewById(R.id.overlayed);
                    if (items != null && !items.isEmpty()) {
                        error_frame.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        ((WorkOrderDetailActivity) getActivity())
                                .showFragmentError(message, error_frame);
                        listView.setVisibility(View.GONE);
                    }
                }

                break;
            case ADD_NEW_NOTES:
                // Once the post succeeds, the dialog closes and the list is requested again with
                // an empty If-Modified-Since value, unlike the first load, which sends the cached
                // one.
                dialog.dismiss();
                AddNoteModel addNoteModel = (AddNoteModel) model;
                getNotes(WorkOrderDetailActivity.workOrderId, false);
                break;
            default:
                break;
        }
    }

    /**
     * Signs and sends a POST of one note. The token comes from the cached login response. The
     * signed parameter string is "note=<text>&visibility=<lowercased choice>", e.g. "note=Bring
     * ladder&visibility=all", and the request carries the same two values. The signature from
     * CustomHeader is hashed with MD5 and sent as "token:timestamp:hash".
     */
    void addNewNote(String workorderId, String note, String visibility) {
        String jsonFromLoginDB = trans.getLoginResponse();
        Gson gson = new Gson();
        PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");
        String uri = "/api/1/workorder/" + WorkOrderDetailActivity.workOrderId
                + "/note";
        CustomHeader.header.setUri(uri);
        // The timestamp is read once and used in both the signature and the X-Authorization value,
        // so the two match.
        String timeStamp = CustomHeader.header.getTimestamp();
        String newNoteString = "note=" + note;
        String visibilityLower = visibility.toLowerCase();
        newNoteString = newNoteString + "&visibility=" + visibilityLower;
        CustomHeader.header.setParameter(newNoteString);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String xAuth = CustomHeader.header.getToken() + ":"
                + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(xAuth);
        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class)
                .getToAddNotes(workorderId, note, visibilityLower, new MyCallback<>(
                        getActivity(), this, true, null,
                        GlobalVariables.SERVICE_MODE.ADD_NEW_NOTES));
    }

    /**
     * Signs and sends a GET for the note list, with an empty parameter string. With
     * sendLastModified, index 1 of the cached row becomes If-Modified-Since. A missing row or a
     * null value becomes an empty string, which is also what is sent when the flag is false.
     */
    private void getNotes(String workOrderId, boolean sendLastModified) {
        String jsonFromLoginDB = trans.getLoginResponse();
        Gson gson = new Gson();
        PostAuthTokenModel postAuthTokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        String uri = "/api/1/workorder/" + workOrderId
                + "/note";
        CustomHeader.header.setUri(uri);
        String timeStamp = CustomHeader.header.getTimestamp();
        String parameter = "";
        CustomHeader.header.setParameter(parameter);
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String xAuth = CustomHeader.header.getToken() + ":"
                + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(xAuth);
        String lastModified = "";
        if (sendLastModified) {
            String[] jsonFromDBMs = trans.getWONotes(workOrderId);
            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                lastModified = jsonFromDBMs[1];
            }
            if (lastModified == null) {
                lastModified = "";
            }
        }
        CustomHeader.header.setIfModifiedSince(lastModified);
        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class)
                .getNoteList(workOrderId, new MyCallback<>(getActivity(),
                        NotesFragment.this, true, null,
                        GlobalVariables.SERVICE_MODE.NOTES));
    }

    /**
     * The error body is read through UtilitySingleton before the mode is checked. A failed list
     * request always falls back to the cache, whatever the cause. Other modes may show the
     * server's message and the network alert. Any exception here, such as a body that is not JSON,
     * is printed and ignored.
     */
    void fails(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {

        String error = UtilitySingleton.getInstance(getActivity()).getResponse(
                e.getResponse());

        try {
            switch (mode) {
                case NOTES:
                    addDataToList();
                    break;
                default:
                    if (error != null) {
                        JSONObject jsonObject = new JSONObject(error);
                        // A JSON body without "message" throws here, which also skips the
                        // exception checks below.
                        String message = jsonObject.getString("message");
                        if (jsonObject.has("code")) {
                            int code = jsonObject.getInt("code");
                            // The server's message is shown unless the body's own code is 304.
                            if (code != GlobalVariables.HTTP_NOT_MODIFIED) {
                                UtilityDialog.openAlert(getActivity(), "Failure", message);
                            }
                        }
                    }
                    // Errors are told apart by the text of e.toString(), with or without an error
                    // body. An EOFException shows nothing, and only the listed connection failures
                    // show the check-internet alert.
                    if (e.toString().contains("java.io.EOFException")) {

                    } else if (e.toString().contains(
                            "java.net.UnknownHostException")
                            || e.toString().contains(
                            "java.net.SocketTimeoutException")
                            || e.toString().contains(
                            "javax.net.ssl.SSLException")
                            || e.toString().contains(
                            "java.net.ConnectException")) {
                        UtilityDialog.openAlert(getActivity(),
                                getResources().getString(R.string.newrok_failure), getResources()
                                        .getString(R.string.check_internet));
                    }
                    break;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void updateSignUp() {
        try {
            ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
        } catch (Exception e) {
        }
    }
}
