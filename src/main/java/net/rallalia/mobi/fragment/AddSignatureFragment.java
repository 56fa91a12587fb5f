/*
 * Captures a hand-drawn signature for the current work order, uploads it, and on success updates
 * the signature list. Tapping Proceed checks that something was drawn, and addSignature then
 * writes the bitmap to a JPEG file, builds a signed authorization header from the stored login
 * token, and posts the file as a multipart request through RestService. The reply comes back
 * through onSuccess or onFailure, both tagged ADD_SIGNATURE. State is shared through static
 * fields: WorkOrderDetailActivity.workOrderId, the CustomHeader.header singleton and
 * SignatureFragment.signList.
 */
package net.rallalia.mobi.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.activity.WorkOrderDetailActivity;
import net.rallalia.mobi.customviews.SignatureView;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.AddSignatureModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SignatureModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class AddSignatureFragment extends Fragment implements View.OnClickListener,RestCallback,View.OnTouchListener {
    private Button btnCancel,btnClear,btnProceed;
    private TextView tvName;
    private Transaction trans;
    private static final String ARG_POSITION = "position";
    private int position;
    private String sign;
    private String signeeName;
    private SignatureView signView;

    /**
     * Only the position goes into the arguments. onCreate also reads "name", so a caller must add
     * it to the bundle, or signeeName stays null.
     */
    public static AddSignatureFragment newInstance(int position) {
        AddSignatureFragment f = new AddSignatureFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trans = new Transaction(getActivity());
        // getArguments() is assumed non-null, so the fragment must be created through newInstance
        // or given arguments some other way.
        position = getArguments().getInt(ARG_POSITION);
        signeeName = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_add_signature, container, false);

        tvName = ((TextView)rootView.findViewById(R.id.textView_signeeName));
        tvName.setText(signeeName);
        signView = ((SignatureView)rootView.findViewById(R.id.view_signature));
        btnCancel = ((Button)rootView.findViewById(R.id.btn_cancel));
        btnClear = ((Button)rootView.findViewById(R.id.btn_clear));
        btnProceed = ((Button)rootView.findViewById(R.id.btn_proceed));
        btnCancel.setOnClickListener(this);
        btnProceed.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        // The touch listener only stops parent views from intercepting strokes; drawing itself is
        // left to SignatureView.
        signView.setOnTouchListener(this);
        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_clear:
                signView.resetView();
                break;
            case R.id.btn_cancel:
                // Pops back to the entry named "Add" and removes that entry as well, so this
                // fragment must have been added to the back stack under that name.
                getFragmentManager().popBackStack("Add",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.btn_proceed:
                // Uploads only when the view reports a gesture, so a blank pad gets a toast
                // instead of an empty image.
                if(signView.isGesture()) {
                    addSignature(WorkOrderDetailActivity.workOrderId, signView.saveImage(), signeeName);
                }else{
                    Toast.makeText(getActivity(),"Please Sign",Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }
    /**
     * Encodes the bitmap as PNG and then Base64. PNG is lossless, so the quality value 90 is
     * ignored, and Base64.DEFAULT inserts line breaks into the result.
     */
    private String getSignature(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    @Override
    public void onFailure(RetrofitError error, GlobalVariables.SERVICE_MODE mode) {
        // Only ADD_SIGNATURE failures are acted on; any other mode is ignored.
        switch (mode){
            case ADD_SIGNATURE:
                fails(error);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Object object, Response response, GlobalVariables.SERVICE_MODE mode) {
        // Closes the signing screen first, then looks up SignatureFragment instances among the
        // fragments the manager still holds.
        getFragmentManager().popBackStack("Add",FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentManager fm=getFragmentManager();
        List<Fragment> frags = fm.getFragments();
        Iterator<Fragment> iterator = frags.iterator();
        AddSignatureModel model= (AddSignatureModel)object;
        // The image is captured again from signView, as Base64 PNG, not read back from the JPEG
        // file that was uploaded.
        sign=getSignature(signView.saveImage());
        SignatureModel modelSign=new SignatureModel();
        modelSign.setName(signeeName);
        modelSign.setSignature(sign);
        // Calling removeAll with the list itself clears it, so afterwards signList holds only this
        // one new signature.
        SignatureFragment.signList.removeAll(SignatureFragment.signList);
        SignatureFragment.signList.add(modelSign);
        while(iterator.hasNext())
        {
            Fragment frag = iterator.next();
            // Comparing canonical names matches only the exact SignatureFragment class, not
            // subclasses.
            if(frag.getClass().getCanonicalName().equals(SignatureFragment.class.getCanonicalName()))
            {
                ((SignatureFragment)frag).refresh(false);
            }
        }
    }

    /**
     * The URI and the request both use WorkOrderDetailActivity.workOrderId rather than the
     * workorderId parameter; here the two are the same value.
     */
    void addSignature(String workorderId,Bitmap image,String name){

        File imageFile = convertBitmapImageIntoFile(image);

        // The token comes from the login response JSON stored through Transaction, so a user must
        // have logged in before this runs.
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        // CustomHeader.header is a shared singleton. Token, method, URI and parameter must all be
        // set before getSignature(timestamp) reads them.
        CustomHeader.header=CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("POST");
        String uri = "/api/1/workorder/"+ WorkOrderDetailActivity.workOrderId+"/signature";
        CustomHeader.header.setUri(uri);
        String timestamp = CustomHeader.header.getTimestamp();
        // This "name=<name>" string goes into the header signature, alongside the name form field
        // sent with the request.
        String param = "name="+name;
        CustomHeader.header.setParameter(param);
        String signature = CustomHeader.header.getSignature(timestamp);

        // The header signature is MD5-hashed and joined as token:timestamp:hash; for example token
        // "abc", timestamp "1700" and hash "h" give "abc:1700:h".
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String authorization = CustomHeader.header.getToken()+":"+timestamp+":"+signature;
        CustomHeader.header.setxAuthorization(authorization);

        // Wraps the JPEG file as the multipart file part of the upload.
        TypedFile typedFile = new TypedFile("multipart/form-data", imageFile);

        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getToAddSignature(WorkOrderDetailActivity.workOrderId, typedFile, name, new MyCallback<AddSignatureModel>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.ADD_SIGNATURE));

    }
    /**
     * Names the file with the current milliseconds, so repeated uploads do not overwrite each
     * other. It writes the bitmap as JPEG at quality 100 to the external storage root.
     */
    File convertBitmapImageIntoFile(Bitmap thumbnail){
        String imageName="Sign"+System.currentTimeMillis()+".jpg";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        final File file =new File(
                Environment.getExternalStorageDirectory(),imageName);
        try
        {
            file.createNewFile();
            FileOutputStream fo = new FileOutputStream(file);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e)
        {
            // File errors are only printed. The File is still returned and may be missing or
            // empty.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return file;

    }
    /**
     * Builds user-facing alerts from a failed call. First it shows a server message, if any; then,
     * separately, it shows a connectivity alert, so both can appear.
     */
    void fails(RetrofitError error) {
        String strJSON = UtilitySingleton.getInstance(getActivity())
                .getResponse(error.getResponse());

        if (strJSON != null) {
            try {
                JSONObject obj = new JSONObject(strJSON);
                // If the body lacks "message", getString throws and the server alert is skipped. A
                // "code" equal to HTTP_NOT_MODIFIED is also kept silent.
                String message = obj.getString("message");
                if (obj.has("code")) {
                    if (obj.getInt("code") != GlobalVariables.HTTP_NOT_MODIFIED) {
                        UtilityDialog.openAlert(getActivity(), "Failure",
                                message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An EOFException never raises the network alert. Unknown host, timeout, SSL and connect
        // errors do.
        if (!(error.toString().contains("java.io.EOFException"))) {
            if (error.toString().contains("java.net.UnknownHostException")
                    || error.toString().contains(
                    "java.net.SocketTimeoutException")
                    || error.toString().contains(
                    "javax.net.ssl.SSLException")
                    || error.toString().contains(
                    "java.net.ConnectException")) {

                UtilityDialog.openAlert(
                        getActivity(),
                        getResources().getString(R.string.newrok_failure),
                        getResources().getString(R.string.check_internet));
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stops a scrolling parent from taking over the stroke. Returning false still lets
        // SignatureView process the event itself.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }


}
