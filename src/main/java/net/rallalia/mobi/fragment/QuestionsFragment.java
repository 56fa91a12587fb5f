/*
 * Shows the current work order's questions in a list, lets the user answer one through a dialog,
 * and keeps a local copy so the list can still be shown offline. When the view is created it
 * fetches the questions from the server if the device is connected, and otherwise reads the copy
 * stored through Transaction. Server replies come back through onSuccess and onFailure, told apart
 * by SERVICE_MODE. A saved answer triggers a fresh fetch, and each fetched list overwrites the
 * stored copy. Every request first fills the shared static CustomHeader.header with a token,
 * method, URI, parameter and signature, using the static workOrderId of WorkOrderDetailActivity.
 */
package net.rallalia.mobi.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import net.rallalia.mobi.adapter.QuestionsAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AddAnswerModel;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.QuestionModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.SignDialog;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class QuestionsFragment extends Fragment implements RestCallback, WorkOrderDetailActivity.UpdateFragmentListener {

    /**
     * Bundle key under which newInstance stores the position and onCreate reads it back.
     */
    private static final String ARG_POSITION = "position";
    private int position;
    ListView listView;
    private  Dialog dialog;
    private View rootView;
    /**
     * Static and replaced on every onCreateView; it expects each clicked view's tag to hold the
     * question text and the question id joined by "###%%%".
     */
    public static View.OnClickListener listener;
    private FloatingActionButton floatingActionButton;
    private String mSignatureValue;
    private static boolean isSignOn = false;
    private Transaction trans;
    /**
     * Arguments are kept in the fragment's Bundle, so the position is restored when the framework
     * recreates the fragment.
     */
    public static QuestionsFragment newInstance(int position) {
        QuestionsFragment f = new QuestionsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView, addDataToList and both request builders all use it.
        trans = new Transaction(getActivity());
        // getArguments is only filled when the fragment is built through newInstance.
        position = getArguments().getInt(ARG_POSITION);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_questions, container, false);


        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
        listView = (ListView)rootView.findViewById(R.id.listview);


        floatingActionButton.setImageResource(R.mipmap.ic_sign_on);

        floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
        floatingActionButton.setColorPressed(Color.RED);

        // Only the employee and installer roles, compared ignoring case, get a visible sign-on
        // button; for any other role the button is hidden and its click handler is cleared.
        if(WorkOrderDetailActivity.role.equalsIgnoreCase("employee") || WorkOrderDetailActivity.role.equalsIgnoreCase("installer")){
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SignDialog signDialog = new SignDialog();
                    signDialog.showSignDialog(getActivity(), floatingActionButton);
                }
            });
        }else{
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setOnClickListener(null);
        }

        ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);

        // When online, questions are fetched with the cached Last-Modified value. When offline,
        // the stored JSON is shown directly.
        if (Connectivity.isConnected(getActivity())) {
            getQuestions(WorkOrderDetailActivity.workOrderId, true);
        }
        else{
            addDataToList();
        }

        listener = new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                LogUtils.v("Question Id",v.getTag().toString());
                final String[] value;
                try{
                    if(v.getTag().toString()!=null){
                        // Example: the tag "Is the site ready?###%%%42" splits into the question
                        // "Is the site ready?" and the id "42". If the separator is missing,
                        // reading value[1] throws, the empty catch swallows it, and no dialog
                        // opens.
                        value = v.getTag().toString().split("###%%%");
                        showAnswerDialog(value[0],value[1]);
                    }
                }catch (Exception e){

                }

            }
        };
        return rootView;
    }

    private void addDataToList() {
        final ArrayList<Items> items;
        items = new ArrayList<Items>();
        try {
            // Index 0 holds the stored questions JSON and index 1 its Last-Modified value, as
            // getQuestions also reads it.
            String jsonFromDBMs[] = trans.getQuestions(WorkOrderDetailActivity.workOrderId);
            String json = "";
            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                json = jsonFromDBMs[0];
            }
            // An empty or missing JSON leaves items empty, so the adapter gets an empty list and
            // the "no questions" overlay is shown below.
            if (json.length() > 0) {
                QuestionModel modelFromDB = new Gson().fromJson(json, QuestionModel.class);
                int len = modelFromDB.getData().size();
                for (int k = 0; k < len; k++) {
                    items.add(new EntryItem((modelFromDB.getData().get(k).getQuestion()), (modelFromDB.getData().get(k).getAnswer()),modelFromDB.getData().get(k).getId().toString()));
                }
            }
            QuestionsAdapter adapter = new QuestionsAdapter(getActivity(), items);
            listView.setAdapter(adapter);
        }catch (Exception e){}

        if (rootView != null){
            String message = getResources().getString(R.string.no_questions);
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
            // items is never null here, so only emptiness decides between the list and the error
            // overlay.
            if (items!=null && !items.isEmpty()) {
                error_frame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);
                listView.setVisibility(View.GONE);
            }
        }
    }



    private void showAnswerDialog(final String question, final String questionId) {
        dialog = new Dialog(getActivity());        //	getActivity()return the context where this dialog is called
        dialog.setCancelable(true);
        // The back key closes the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.inflate_dailog_answer);
        TextView questionText = (TextView) dialog.findViewById(R.id.questionText);
        final EditText enterAnswer = (EditText) dialog.findViewById(R.id.editText_answer);
        TextView cancel = (TextView) dialog.findViewById(R.id.textview_cancel);
        TextView accept = (TextView) dialog.findViewById(R.id.textview_accept);
        questionText.setText(question);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only a zero-length answer is rejected. The dialog stays open after accept until
                // onSuccess or onFailure dismisses it through the dialog field.
                if(enterAnswer.getText().toString().length() >0) {
                    addAnswer(WorkOrderDetailActivity.workOrderId, questionId, enterAnswer.getText().toString());
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.enter_answer), Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();

    }
    /**
     * Builds the signed header for a POST of one answer and sends it; the reply arrives in
     * onSuccess or onFailure as ADD_NEW_ANSWER.
     */
    private void addAnswer(String workOrderId, String questionId, String answer) {
        // The stored login response must exist and hold a token, or reading getData().getToken()
        // fails.
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        // Method, URI and parameter are set on the shared header before getSignature is called, in
        // the same order as in getQuestions.
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");

        // Example: work order "17" and question "42" give "/api/1/workorder/17/question/42".
        String uri="/api/1/workorder/"+workOrderId+"/question/"+questionId;
        CustomHeader.header.setUri(uri);

        String timeStamp=CustomHeader.header.getTimestamp();

        // The answer is added as typed, e.g. "answer=Yes", with no encoding.
        String parameter="answer="+answer;
        CustomHeader.header.setParameter(parameter);

        String signature=CustomHeader.header.getSignature(timeStamp);

        signature=ConvertStringToMD5.getMd5Hash(signature);

        // Format is token:timestamp:md5(signature), using the same timestamp that was passed to
        // getSignature.
        String authorization=CustomHeader.header.getToken()+":"+timeStamp+":"+signature;
        CustomHeader.header.setxAuthorization(authorization);
        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getToAddAnswer(workOrderId, questionId, answer, new MyCallback<AddAnswerModel>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.ADD_NEW_ANSWER));
    }

    /**
     * Builds the signed GET header for the question list. When sendLastModified is true, it also
     * attaches the stored Last-Modified value.
     */
    private void getQuestions(String workOrderId, boolean sendLastModified) {

        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");

        String uri="/api/1/workorder/"+workOrderId+"/question";
        CustomHeader.header.setUri(uri);

        String timeStamp=CustomHeader.header.getTimestamp();

        // A GET carries no body, so an empty parameter string goes into the signature.
        String parameter="";
        CustomHeader.header.setParameter(parameter);

        String signature=CustomHeader.header.getSignature(timeStamp);

        signature=ConvertStringToMD5.getMd5Hash(signature);

        String authorization=CustomHeader.header.getToken()+":"+timeStamp+":"+signature;
        CustomHeader.header.setxAuthorization(authorization);
        // The cached Last-Modified value is sent only on the first load. After an answer is added,
        // sendLastModified is false and an empty If-Modified-Since goes out instead.
        String lastModified = "";
        if (sendLastModified) {
            String[] jsonMS = trans.getQuestions(workOrderId);
            if (jsonMS != null && jsonMS.length > 0) {
                lastModified = jsonMS[1];
            }
            if (lastModified == null) {
                lastModified = "";
            }
        }
        // Always set, even when empty, so a value left on the shared header by an earlier request
        // is replaced.
        CustomHeader.header.setIfModifiedSince(lastModified);
        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getQuestions(workOrderId, new MyCallback<QuestionModel>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.QUESTIONS));
    }

    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
        // Modes other than these two are ignored.
        switch (mode) {
            case ADD_NEW_ANSWER:
                // Closes the answer dialog so the user sees the failure alert instead. The typed
                // answer is lost.
                dialog.dismiss();
                fails(e);
                break;
            case QUESTIONS:
                fails(e);
                // After a failed fetch, the last stored copy is shown so the list is not left
                // blank.
                addDataToList();
                break;

        }
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
        try {
            switch (mode) {
                case ADD_NEW_ANSWER:
                    // The dialog field still refers to the dialog opened by the latest
                    // showAnswerDialog call.
                    dialog.dismiss();
                    AddAnswerModel addAnswerModel = (AddAnswerModel) model;
                    // Once the answer is saved, the list is fetched again with sendLastModified
                    // false, so the cached timestamp is not sent.
                    getQuestions(WorkOrderDetailActivity.workOrderId, false);
                    break;
                case QUESTIONS:
                    QuestionModel questionModel = (QuestionModel) model;
                    ArrayList<Items> items = new ArrayList<Items>();
                    // Each question becomes an EntryItem of question, answer and id, the same
                    // mapping addDataToList uses for stored JSON.
                    for (int i = 0; i < questionModel.getData().size(); i++) {
                        items.add(new EntryItem((questionModel.getData().get(i).getQuestion()), (questionModel.getData().get(i).getAnswer()), questionModel.getData().get(i).getId().toString()));
                    }
                    String jsonString = new GsonBuilder().setPrettyPrinting().create().toJson(questionModel);
                    String lastModified = UtilitySingleton.getLastModified(response);
                    System.out.println("json String ==> " + jsonString);
                    // Replaces the stored copy with this reply and its Last-Modified header.
                    // addDataToList later parses this JSON and getQuestions sends this timestamp.
                    trans.insertQuestions(WorkOrderDetailActivity.workOrderId, jsonString, lastModified);
                    QuestionsAdapter adapter = new QuestionsAdapter(getActivity(), items);
                    listView.setAdapter(adapter);

                    // Same list-or-overlay choice as in addDataToList, here for the fresh server
                    // data.
                    if (rootView != null){
                        String message = getResources().getString(R.string.no_questions);
                        FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
                        if (items!=null && !items.isEmpty()) {
                            error_frame.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);
                            listView.setVisibility(View.GONE);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * First shows the "message" field of a JSON error body, if there is one. Then it shows a
     * separate network alert for host, timeout, SSL or connection errors.
     */
    void fails(RetrofitError e){
        String error = UtilitySingleton.getInstance(getActivity()).getResponse(e.getResponse());
        if (error != null) {
            try {
                String msg = new JSONObject(error).getString("message");
                UtilityDialog.openAlert(getActivity(), "Failure", msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Errors whose text mentions EOFException never get the network alert, even if they also
        // mention one of the network exceptions.
        if (!e.toString().contains("java.io.EOFException")) {
            if ((e.toString().contains("java.net.UnknownHostException") || e.toString().contains("java.net.SocketTimeoutException") || e.toString().contains("javax.net.ssl.SSLException") || e.toString().contains("java.net.ConnectException"))) {
                UtilityDialog.openAlert(getActivity(), getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));
            }
        }
    }


    /**
     * Called by WorkOrderDetailActivity through UpdateFragmentListener to refresh the sign-on
     * state. If the fragment is detached, getActivity returns null and the resulting exception is
     * swallowed.
     */
    @Override
    public void updateSignUp() {
        try {
            ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
        } catch (Exception e) {
        }
    }
}
