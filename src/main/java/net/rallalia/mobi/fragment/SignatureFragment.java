/*
 * Shows the signature captured for the current work order (the static
 * WorkOrderDetailActivity.workOrderId) and lets an installer start adding one. When the view is
 * created and the device is online, refresh sends a signed GET with an If-Modified-Since value
 * taken from the local cache. onSuccess stores the response through Transaction and fills the
 * list, while onFailure falls back to the cached copy through addDataToList. Both paths end in
 * checkQuestionsAnswered, which reads the cached questions and the cached signature again to set
 * the no-signature overlay. The add button opens a name dialog and then swaps AddSignatureFragment
 * into root_frame.
 */
package net.rallalia.mobi.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.adapter.SignatureAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.GetSignatureModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.QuestionModel;
import net.rallalia.mobi.model.SignatureModel;
import net.rallalia.mobi.model.UserInfoModel;
import net.rallalia.mobi.model.WO_DetailsModel;
import net.rallalia.mobi.utils.Connectivity;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables.SERVICE_MODE;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignatureFragment extends Fragment implements RestCallback {
    private static final String ARG_POSITION = "position";
    /**
     * Static, so every instance shares it. addDataToList replaces it with a new list, and
     * onSuccess empties it in place and refills it.
     */
    public static ArrayList<SignatureModel> signList = new ArrayList<SignatureModel>();
    ListView listView;
    /**
     * Name typed into the add dialog. getSignatureName falls back to it when the cached work order
     * details carry no signature name.
     */
    public String signatureName = "";
	private FloatingActionButton floatingActionButton ;
    private int position;
    private View rootView;
    private Transaction trans;

    public SignatureFragment() {

    }

    public static SignatureFragment newInstance(int position) {
        SignatureFragment fragment = new SignatureFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cached filedata, assigned only in addDataToList. onCreateView reads it to decide whether the
     * add button shows.
     */
    private String signatureData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onCreateView and every later lookup can use it. All reads and
        // writes are keyed by the current work order id.
        trans = new Transaction(getActivity());
        // Comes from the bundle set by newInstance and is passed on to AddSignatureFragment.
        position = getArguments().getInt(ARG_POSITION);
    }

    @SuppressWarnings("deprecation")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_signature, container, false);
        // The role is read from the stored user JSON, so that record and its data must be present
        // for the check below.
        String jsonFromUnitDB = trans.getUserResponse();
        UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB, UserInfoModel.class);

        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
        listView = (ListView) rootView.findViewById(R.id.listview);
        floatingActionButton.attachToListView(listView);
        floatingActionButton.setImageResource(R.mipmap.ic_action_content_new);
        floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
        floatingActionButton.setColorPressed(Color.RED);

		boolean isConnected = Connectivity.isConnected(getActivity());
		// Online, the request is asynchronous, so signatureData is still null at the role check
		// below; onSuccess corrects the button later.
		if (isConnected) {
			refresh(true);
		} else {
			addDataToList();
		}
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddSignatureDialog();

			}
		});

        // The role match ignores case. This runs after addDataToList, so in the offline path a
        // cached signature keeps the button hidden.
        if(userInfoModel.getData().getRole().equalsIgnoreCase("installer") && (signatureData == null || signatureData.isEmpty())){
			floatingActionButton.setVisibility(View.VISIBLE);
		}else{
			floatingActionButton.setVisibility(View.GONE);
		}
        return rootView;
    }

    /**
     * Loads the cached signature JSON for the work order and, if it has non-empty filedata, shows
     * it as a one-row list named by getSignatureName. Any exception while reading the cache, such
     * as null filedata, is swallowed, and the visibility step still runs.
     */
    private void addDataToList() {
		FrameLayout error_frame = (FrameLayout)rootView.findViewById(R.id.overlayed);;
		try {
			String workOrderId = WorkOrderDetailActivity.workOrderId;
			String jsonFromDB = "";
			// Index 0 holds the stored JSON; callSignature reads index 1 as the stored
			// last-modified value.
			String[] jsonMS = trans.getSignature(workOrderId);

			if (jsonMS != null && jsonMS.length > 0) {
				jsonFromDB = jsonMS[0];
			}
            if (jsonFromDB.length()>0){
                GetSignatureModel modelFromDB = new Gson().fromJson(jsonFromDB,
                        GetSignatureModel.class);
                if (modelFromDB.getData()!=null &&modelFromDB.getData().getFiledata().length()>0){
                    signatureData = modelFromDB.getData().getFiledata();
                    signList = new ArrayList<SignatureModel>();
                    SignatureModel modelSign = new SignatureModel();
                    modelSign.setName(getSignatureName());
                    modelSign.setSignature(modelFromDB.getData().getFiledata());
                    signList.add(modelSign);

                    SignatureAdapter adapter = new SignatureAdapter(getActivity(), signList);
                    listView.setAdapter(adapter);
                }
            }

		} catch (Exception e) {
		}

		// This step runs even when the cache is empty or parsing failed, so the overlay reflects
		// whatever signatureData holds.
		String message = getResources().getString(R.string.no_signature);
		if(rootView!=null){

			// signatureData is only ever assigned a non-empty value. Once a signature has loaded, later
			// calls keep the list visible.
			if(signatureData!=null && !signatureData.isEmpty()){
				floatingActionButton.setVisibility(View.GONE);
				error_frame.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}else{
				listView.setVisibility(View.GONE);
				((WorkOrderDetailActivity)getActivity()).showFragmentError(message, error_frame);
			}

			checkQuestionsAnswered();
		}
	}

    /**
     * Returns the signature name from the cached work order details when it is non-empty;
     * otherwise it returns the name typed in the dialog. It returns an empty string when no
     * details are cached, the data is missing, or any exception occurs.
     */
    private String getSignatureName() {
        String signature = "";
        try {
            String workOrderId = WorkOrderDetailActivity.workOrderId;
            String jsonFromDB = "";
            String[] jsonFromDBMs = trans.getWO_DetailsModel(workOrderId);

            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                jsonFromDB = jsonFromDBMs[0];
            }

            if (jsonFromDB.length() > 0) {
                WO_DetailsModel workOrderModelFromDB = new Gson().fromJson(
                        jsonFromDB, WO_DetailsModel.class);
                if (workOrderModelFromDB != null
                        && workOrderModelFromDB.getData() != null) {

                    signature = workOrderModelFromDB.getData().getSignature();
                    if (signature != null && !signature.isEmpty()) {
                    } else {
                        signature = signatureName;
                    }
                }
            }

        } catch (Exception e) {
            signature = "";
        }
        return signature;
    }

    /**
     * Fills the shared CustomHeader singleton and then issues the GET. Token, method, URI and an
     * empty parameter are all set before getSignature is called with the timestamp that is later
     * placed in the authorization string.
     */
    public void callSignature(String workorderId, boolean sendLastModified) {
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(
                jsonFromLoginDB, PostAuthTokenModel.class);

        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());

        CustomHeader.header.setMethod("GET");
        String uri = "/api/1/workorder/" + workorderId + "/signature";
        CustomHeader.header.setUri(uri);
        String timeStamp = CustomHeader.header.getTimestamp();
        String parameter = "";
        CustomHeader.header.setParameter(parameter);
        String signature = CustomHeader.header.getSignature(timeStamp);

        // The header signature is MD5-hashed before being joined into the authorization value.
        signature = ConvertStringToMD5.getMd5Hash(signature);


        // Format is token:timestamp:hash, using the same timestamp given to getSignature.
        String authorization = CustomHeader.header.getToken() + ":"
                + timeStamp + ":" + signature;
        CustomHeader.header.setxAuthorization(authorization);
        String lastModified = "";
        // When sendLastModified is true, index 1 of the cached row becomes If-Modified-Since. A
        // missing row or a null value gives an empty string.
        if (sendLastModified) {
            // Getting last-modified from db as per workorderid
            String[] jsonFromDBMs = trans.getSignature(workorderId);

            if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
                lastModified = jsonFromDBMs[1];
            }
            if (lastModified == null) {
                lastModified = "";
            }
        }

        // Set even when empty, so a value left on the shared header by an earlier request is
        // overwritten.
        CustomHeader.header.setIfModifiedSince(lastModified);

        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class)
                .getSignautre(workorderId,
                        new MyCallback<>(getActivity(), SignatureFragment.this,
                                true, null, SERVICE_MODE.SIGNATURE));
    }

	/**
	 * Asks for the signee's name. Accept with a blank name, after trimming, shows a toast and
	 * keeps the dialog open. Otherwise the untrimmed name is passed as "name", kept in
	 * signatureName, and AddSignatureFragment replaces root_frame on the "Add" back stack.
	 */
	private void showAddSignatureDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setCancelable(true);

		// Back can dismiss the dialog, but a touch outside it cannot.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.inflate_dialog_add_signature);

		TextView tvCancel = (TextView) dialog
				.findViewById(R.id.textview_cancel);
		TextView tvAccept = (TextView) dialog
				.findViewById(R.id.textview_accept);
		final EditText etName =(EditText)dialog.findViewById(R.id.editText_signeeName);
		ViewGroup dlg_main = (ViewGroup)dialog.findViewById(R.id.dlg_main);
		UtilitySingleton.getInstance(getActivity()).setupUI(getActivity(), dialog, dlg_main);

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		tvAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on every accept click, but only committed when the name is non-blank.
				Fragment fragment = AddSignatureFragment.newInstance(position);
				if(etName.getText().toString().trim().equals("")){
					UtilitySingleton.getInstance(getActivity()).ShowToast("Please enter Name", getActivity());
				}else{
					Bundle b = new Bundle();
					b.putString("name", etName.getText().toString());
					signatureName=etName.getText().toString();
					fragment.setArguments(b);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();

					transaction.replace(R.id.root_frame, fragment);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					transaction.addToBackStack("Add");
					transaction.commit();
					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	@Override
	public void onFailure(RetrofitError e, SERVICE_MODE selected_mode) {

		fails(e);
	}

	/**
	 * Only SIGNATURE is handled. Missing data or null filedata become an empty signature string,
	 * so the length check below cannot hit null.
	 */
	@Override
	public void onSuccess(Object model, Response response,
						  SERVICE_MODE selected_mode) {
		switch (selected_mode) {

		case SIGNATURE:

			GetSignatureModel getSignatureModel = (GetSignatureModel)model;

			// Empties the shared list in place, so after this path it holds exactly one entry.
			signList.removeAll(signList);
			String lastModified = UtilitySingleton.getLastModified(response);
			Gson gson = new GsonBuilder().setPrettyPrinting().create();

			String jsonString;
			jsonString = gson.toJson(getSignatureModel);

			System.out.println("json String ==> " + jsonString);

			// Stored before the list is built, so getSignature, reached through
			// checkQuestionsAnswered, reads this response and not an older cached one.
			trans.insertNewSignature(WorkOrderDetailActivity.workOrderId,jsonString, lastModified);



			SignatureModel modelSign = new SignatureModel();
			modelSign.setSignature(getSignatureModel.getData() != null && getSignatureModel.getData().getFiledata() != null
					? getSignatureModel.getData().getFiledata() : "");
			modelSign.setName(getSignatureName());
			signList.add(modelSign);

			SignatureAdapter adapter = new SignatureAdapter(getActivity(), signList);
			listView.setAdapter(adapter);

			String message = getResources().getString(R.string.no_signature);
			if(rootView!=null) {
				FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
				// An empty or missing filedata shows the no-signature overlay and brings the add
				// button back for an installer.
				if (modelSign.getSignature().length() > 0) {

					listView.setVisibility(View.VISIBLE);
					error_frame.setVisibility(View.GONE);
					floatingActionButton.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);

					error_frame.setVisibility(View.VISIBLE);
					((WorkOrderDetailActivity)getActivity()).showFragmentError(message, error_frame);
					// Here the role comes from WorkOrderDetailActivity.role rather than from the
					// stored user record used in onCreateView.
					floatingActionButton.setVisibility(WorkOrderDetailActivity.role.equalsIgnoreCase("installer") ? View.VISIBLE : View.GONE);
				}
			}
			checkQuestionsAnswered();

			break;
		default:
			break;

		}
	}
	/**
	 * Shows cached data first, then raises a network alert only when the error's text names an
	 * unknown host, a timeout, an SSL error or a refused connection. Text containing EOFException
	 * suppresses the alert, and any other error shows none.
	 */
	void fails(RetrofitError e) {

		String errorResponse = null;
		errorResponse = UtilitySingleton.getInstance(getActivity())
				.getResponse(e.getResponse());

		if (errorResponse != null) {
			try {
				JSONObject object = new JSONObject(errorResponse);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		addDataToList();

		if (!e.toString().contains("java.io.EOFException")) {

			if (e.toString().contains("java.net.UnknownHostException")
					|| e.toString().contains("java.net.SocketTimeoutException")
					|| e.toString().contains("javax.net.ssl.SSLException")
					|| e.toString().contains("java.net.ConnectException")) {
				UtilityDialog.openAlert(getActivity(),
						getResources().getString(R.string.newrok_failure),
						getResources().getString(R.string.check_internet));
			}
		}

	}

    /**
     * Reloads the current work order. Passing false sends an empty If-Modified-Since value.
     */
    public void refresh(boolean sendLastModified) {
        callSignature(WorkOrderDetailActivity.workOrderId, sendLastModified);


    }

    /**
     * With no cached questions nothing happens, and getSignature is not reached, so the overlay is
     * left as it is.
     */
    private void checkQuestionsAnswered() {

        String workOrderId = WorkOrderDetailActivity.workOrderId;
        String jsonFromDB = "";
        String[] jsonFromDBMs = trans.getQuestions(workOrderId);

        if (jsonFromDBMs != null && jsonFromDBMs.length > 0) {
            jsonFromDB = jsonFromDBMs[0];
        }

        if (jsonFromDB.length() > 0) {
            QuestionModel questionModel = new Gson().fromJson(
                    jsonFromDB, QuestionModel.class);
           int questionSize = questionModel.getData().size();
            promptIfAllQuestionsAnswered(questionModel.getData(), getSignature());
        }
    }

    /**
     * Reads the cached filedata and also sets the overlay: empty shows it with the no-signature
     * text, non-empty hides it. Returns an empty string when nothing is cached or on any
     * exception.
     */
    private String getSignature() {
        String signatureData = "";

        String workOrderId = WorkOrderDetailActivity.workOrderId;
        String jsonFromDB = "";
        String[] jsonMS = trans.getSignature(workOrderId);

        if (jsonMS != null && jsonMS.length > 0) {
            jsonFromDB = jsonMS[0];
        }
        try {

            if (jsonFromDB.length() > 0) {
                GetSignatureModel modelFromDB = new Gson().fromJson(jsonFromDB,
                        GetSignatureModel.class);
                if (modelFromDB.getData() != null && modelFromDB.getData().getFiledata().length() > 0) {
                    signatureData = modelFromDB.getData().getFiledata();
                }
            }

            if(rootView!=null){
                FrameLayout layout  = (FrameLayout) rootView.findViewById(R.id.overlayed);
                final TextView txt_error = (TextView) layout.findViewById(R.id.txt_error);
                if(signatureData.length()  <= 0 )
                {
                    layout.setVisibility(View.VISIBLE);
                    txt_error.setText(getResources().getString(R.string.no_signature));
                }else
                {
                    layout.setVisibility(View.GONE);
                }
            }
           return signatureData;
        } catch (Exception e) {

            return signatureData;
        }

    }

    /**
     * Stops at the first question whose answer is non-empty while the signature is empty. For
     * example, answers "" and "yes" with signature "" show the overlay at the second question.
     */
    void promptIfAllQuestionsAnswered(List<QuestionModel.Datum> questionList,String signatureValue){
        if(questionList==null || rootView == null){
            return;
        }

        FrameLayout layout  = (FrameLayout) rootView.findViewById(R.id.overlayed);
        final TextView txt_error = (TextView) layout.findViewById(R.id.txt_error);

        for(int i = 0; i < questionList.size(); i++){

            String answer = questionList.get(i).getAnswer();
            if(answer.length()>0 && signatureValue.length() <= 0){
                String message = getResources().getString(R.string.no_signature);
                if(rootView != null){
                layout.setVisibility(View.VISIBLE);
                txt_error.setText(message);
                }
                return;
            }
        }

    }
}
