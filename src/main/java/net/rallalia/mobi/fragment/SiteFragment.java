/*
 * Shows the details of one work order's site as a list, drawn from a site record cached in the
 * local database and refreshed from the REST service. setData reads the cached JSON, addDataToList
 * picks the entry whose id matches WorkOrderDetailActivity.siteId and turns its fields into rows,
 * and the view then shows either the list or a no-site message. getSite sends a signed GET
 * request; onSuccess stores the returned model as JSON and redraws, while onFailure redraws from
 * the cache, retries once after an EOFException and otherwise alerts on network errors. The
 * floating button, shown only to employee and installer roles, opens a sign dialog.
 */
package net.rallalia.mobi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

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
import net.rallalia.mobi.adapter.SiteAdapter;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.EntryItem;
import net.rallalia.mobi.model.Items;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.SectionItem;
import net.rallalia.mobi.model.SiteModel;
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

/**
 * Receives SITE results through RestCallback, and through UpdateFragmentListener re-requests the
 * work order status for the floating button.
 */
public class SiteFragment extends Fragment implements RestCallback, WorkOrderDetailActivity.UpdateFragmentListener {

    private static final String ARG_POSITION = "position";
    private static boolean isSignOn = false;
    private int position;
    private Transaction trans;
    private SiteModel mSiteDataFromDB;
    private View rootView;
    private FloatingActionButton floatingActionButton;
    ListView listView;
    /**
     * Rows from the latest completed addDataToList; setData treats null or empty as the signal to
     * show the no-site message.
     */
    ArrayList<Items> items;
    /**
     * Set by the one retry that follows an EOFException, so a second EOFException in a row ends in
     * the alert instead of another request; each successful SITE response clears it.
     */
    private boolean eofRetried;

    /**
     * The position goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads it back.
     */
    public static SiteFragment newInstance(int position) {
        SiteFragment f = new SiteFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trans = new Transaction(getActivity());
        // A fragment built without newInstance has no arguments, so this read would throw.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_site, container,
                false);
        floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.button_floating_action);
        listView = (ListView) rootView.findViewById(R.id.listview);
        floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
        floatingActionButton.setColorPressed(Color.RED);
        ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
        // The role is compared without case, so "INSTALLER" also shows the button; any other role
        // hides it and removes the click listener.
        if (WorkOrderDetailActivity.role.equalsIgnoreCase("employee") || WorkOrderDetailActivity.role.equalsIgnoreCase("installer")) {
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignDialog signDialog = new SignDialog();
                    signDialog.showSignDialog(getActivity(), floatingActionButton);
                }
            });
        } else {
            floatingActionButton.setVisibility(View.GONE);
            floatingActionButton.setOnClickListener(null);
        }

        // Draws whatever site data is already cached, so the screen fills without waiting for the
        // network.
        setData();

        return rootView;

    }

    void getSite() {
        // The token comes from the stored login response; with no stored record Gson returns null
        // and the token read below throws.
        String jsonFromLoginDB = trans.getLoginResponse();
        PostAuthTokenModel postAuthTokenModel = new Gson().fromJson(jsonFromLoginDB, PostAuthTokenModel.class);

        // The header is a shared instance, so every field it signs is set again before each
        // request.
        CustomHeader.header = CustomHeader.getInstance();
        CustomHeader.header.setToken(postAuthTokenModel.getData().getToken());
        CustomHeader.header.setMethod("GET");
        CustomHeader.header.setUri("/api/1/site/" + WorkOrderDetailActivity.siteId);
        // One timestamp is read and reused, so the signature and the authorization value carry the
        // same time.
        String timeStamp = CustomHeader.header.getTimestamp();
        CustomHeader.header.setParameter("");
        String signature = CustomHeader.header.getSignature(timeStamp);
        signature = ConvertStringToMD5.getMd5Hash(signature);
        String authorization = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
        // Set last because it depends on the token, timestamp and hashed signature, in the form
        // token:timestamp:md5; the request that follows passes this fragment with
        // SERVICE_MODE.SITE, which routes its result to the SITE branches below.
        CustomHeader.header.setxAuthorization(authorization);
        ((BaseActivity) getActivity()).getRestAdaptor().create(RestService.class).getSiteById(WorkOrderDetailActivity.siteId, new MyCallback<>(getActivity(), this, true, null, GlobalVariables.SERVICE_MODE.SITE));
    }


    @Override
    public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {

        switch (mode) {
            case SITE: {
                // A fragment no longer attached to its screen has nothing to show or ask again.
                if (getActivity() == null) {
                    break;
                }
                String error = UtilitySingleton.getInstance(getActivity()).getResponse(e.getResponse());
                try {
                    // Redraws from the cache first, so a failed refresh still leaves any stored
                    // site data, or the no-site message, on screen.
                    setData();
                    if (error != null) {
                        JSONObject jsonObject = new JSONObject(error);
                        String msg = jsonObject.getString("message");

                        if (jsonObject.has("code")) {

                            int code = jsonObject.getInt("code");

                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // A first EOFException issues a fresh request. A second one in a row shows the
                // network alert, like the connection errors below.
                if (e.toString().contains("java.io.EOFException") && !eofRetried) {
                    eofRetried = true;
                    // getSite rebuilds the signed header with a fresh timestamp, so the retry is a
                    // new request rather than a replay.
                    getSite();
                } else if (e.toString().contains("java.net.UnknownHostException") || e.toString().contains("java.io.EOFException")
                        || e.toString().contains("java.net.SocketTimeoutException")
                        || e.toString().contains("javax.net.ssl.SSLException") || e.toString().contains("java.net.ConnectException")) {

                    // A failure whose text names none of these exceptions gets no alert; the
                    // redraw above is all the user sees.
                    UtilityDialog.openAlert(getActivity(), getResources().getString(R.string.newrok_failure), getResources().getString(R.string.check_internet));

                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {

        switch (mode) {

            case SITE: {
                // Clearing the flag lets a later EOFException get its one retry again.
                eofRetried = false;
                SiteModel siteModel = (SiteModel) model;
                // A response whose code is not HTTP_STATUS_OK changes neither the cache nor the
                // screen.
                if (siteModel.getCode().equals(GlobalVariables.HTTP_STATUS_OK)) {


                    LogUtils.v("Response", siteModel.getData() + "");

                    System.out.println("Done");


                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    String jsonString = gson.toJson(siteModel);
                    System.out.println("json String ==> " + jsonString);

                    // The model is stored in the same JSON form setData parses back into
                    // SiteModel, so the list is drawn from the database rather than straight from
                    // the response.
                    trans.insertSingleSite(jsonString);
                    setData();

                }
                break;
            }
            default:
                break;
        }
    }

    void setData() {

        try {
            // Only the first cached row is used; a missing row, a parse failure or any exception
            // while building rows is swallowed, and items then keeps its earlier value.
            String[] jsonFromDBMs = trans.getSiteData();
            if (jsonFromDBMs != null) {
                if (jsonFromDBMs.length > 0) {

                    String jsonFromDB = jsonFromDBMs[0];

                    mSiteDataFromDB = new Gson().fromJson(jsonFromDB, SiteModel.class);


                    addDataToList(mSiteDataFromDB);

                }
            }
        } catch (Exception e) {
        }

        // Before onCreateView there is no view to update, so the list-or-message choice is
        // skipped.
        if (rootView != null) {
            FrameLayout error_frame = (FrameLayout) rootView.findViewById(R.id.overlayed);
            if (items == null || items.isEmpty()) {

                // An empty list, including when no entry matched the site id, hides the list and
                // has the activity show the message in the overlay frame.
                String message = getResources().getString(R.string.no_site);
                listView.setVisibility(View.GONE);
                ((WorkOrderDetailActivity) getActivity()).showFragmentError(message, error_frame);
            } else {

                error_frame.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

            }
        }


    }

    private void addDataToList(SiteModel siteData) {
        // A fresh list each call, so rows never pile up across redraws; with null siteData it
        // stays empty and setData shows the no-site message.
        ArrayList<Items> items = new ArrayList<Items>();
        String siteId = WorkOrderDetailActivity.siteId;
        if (siteData != null) {
            // The only caller passes mSiteDataFromDB, so indexing that field matches siteData; the
            // scan stops at the first entry whose id equals the current siteId.
            for (int i = 0; i < siteData.getData().size(); i++) {

                SiteModel.Datum site = mSiteDataFromDB.getData().get(i);
                if (siteId.equals(site.getId())) {

                    // Site Id and Site Name are both gated on the company, so a blank company
                    // hides both rows.
                    if (!"".equals(site.getCompany().trim())) {

                        // Every row carries the site's coordinates as "lat,lng", so 40.1 and -75.2
                        // give "40.1,-75.2", handed to the adapter with the row.
                        items.add(new EntryItem("Site Id:", site.getSiteid(), site.getAddress().getLat() + "," + site.getAddress().getLng()));
                        items.add(new EntryItem("Site Name:", site.getCompany(), site.getAddress().getLat() + "," + site.getAddress().getLng()));
                    }

                    String address = getAddress(site);
                    // Commas are stripped before the blank test, so text made only of separators
                    // and spaces counts as no address.
                    if (!"".equals(address.replaceAll(",", "").trim())) {

                        items.add(new EntryItem("Address:", address, site.getAddress().getLat() + "," + site.getAddress().getLng()));
                    }


                    if (!"".equals(site.getPhone().trim())) {

                        LogUtils.v("TAG PHONE", site.getPhone().toString());

                        items.add(new EntryItem("Phone:", site.getPhone(), site.getAddress().getLat() + "," + site.getAddress().getLng()));
                    }

                    // An all-blank or null contact yields an empty string and no row.
                    String contact = getContact(site.getContact1());
                    if (!"".equals(contact.trim())) {

                        LogUtils.v("TAG tmpContact 1", contact);

                        items.add(new EntryItem("Contact 1:", contact, site.getAddress().getLat() + "," + site.getAddress().getLng()));
                    }

                    contact = getContact(site.getContact2());
                    if (!"".equals(contact.trim())) {
                        LogUtils.v("TAG tmpContact 2", contact);

                        items.add(new EntryItem("Contact 2:", contact, site.getAddress().getLat() + "," + site.getAddress().getLng()));
                    }

                    if (!"".equals(site.getNote().trim())) {

                        LogUtils.v("TAG Note", site.getNote().toString());

                        items.add(new EntryItem("Notes:", site.getNote(), site.getAddress().getLat() + "," + site.getAddress().getLng()));
                    }


                    //Attributes
                    if (!site.getAttributes().isEmpty() && site.getAttributes().size() > 0) {
                        // The section header appears only when there is at least one attribute,
                        // followed by one row per label and value.
                        items.add(new SectionItem("Other Informations"));
                        for (int j = 0; j < site.getAttributes().size(); j++) {
                            items.add(new EntryItem(site.getAttributes().get(j).getLabel().toString(), site.getAttributes().get(j).getValue().toString(), site.getAddress().getLat() + "," + site.getAddress().getLng()));

                        }

                    }

                    // Stops at the first match, so a later entry with the same id is never shown.
                    break;

                }

            }

        }


        SiteAdapter adapter = new SiteAdapter(getActivity(), items);
        // Kept on the field because setData reads it after this returns to choose between list and
        // message.
        this.items = items;
        listView.setAdapter(adapter);
        // The adapter also serves as the item click listener, so row taps are handled by
        // SiteAdapter.
        listView.setOnItemClickListener(adapter);


    }

    /**
     * Each non-blank field becomes a labelled line ending in a newline; a contact with only phone
     * "555" gives "Phone: 555\n". A null contact gives an empty string.
     */
    private String getContact(SiteModel.Datum.Contact1 contact1) {

        StringBuilder builder = new StringBuilder();
        if (contact1 != null) {
            if (!contact1.getName().trim().isEmpty()) {
                builder.append("Name: ");
                builder.append(contact1.getName());
                builder.append("\n");
            }
            if (!contact1.getEmail().trim().isEmpty()) {
                builder.append("EMail: ");

                builder.append(contact1.getEmail());
                builder.append("\n");
            }
            if (!contact1.getPhone().trim().isEmpty()) {
                builder.append("Phone: ");

                builder.append(contact1.getPhone());
                builder.append("\n");
            }
            return builder.toString();

        }

        return "";
    }

    /**
     * Same layout as the Contact1 overload, for the second contact's type.
     */
    private String getContact(SiteModel.Datum.Contact2 contact2) {
        StringBuilder builder = new StringBuilder();
        if (contact2 != null) {
            if (!contact2.getName().trim().isEmpty()) {
                builder.append("Name: ");
                builder.append(contact2.getName());
                builder.append("\n");
            }

            if (!contact2.getEmail().trim().isEmpty()) {
                builder.append("EMail: ");

                builder.append(contact2.getEmail());
                builder.append("\n");
            }
            if (!contact2.getPhone().trim().isEmpty()) {
                builder.append("Phone: ");

                builder.append(contact2.getPhone());
                builder.append("\n");
            }
            return builder.toString();

        }

        return "";
    }

    /**
     * Joins the non-blank parts in the order street, city, state abbreviation, country, zip, each
     * but zip followed by ", "; street "1 Main St" and state "CA" with the rest blank give "1 Main
     * St, CA, " with a trailing separator, and all blank gives an empty string.
     */
    private String getAddress(SiteModel.Datum site) {

        StringBuilder builder = new StringBuilder();
        if (!site.getAddress().getStreet().trim().isEmpty()) {

            builder.append(site.getAddress().getStreet());
            builder.append(", ");

        }
        if (!site.getAddress().getCity().trim().isEmpty()) {

            builder.append(site.getAddress().getCity());
            builder.append(", ");

        }

        if (!site.getAddress().getStateabbr().trim().isEmpty()) {

            builder.append(site.getAddress().getStateabbr());
            builder.append(", ");

        }
        if (!site.getAddress().getCountry().trim().isEmpty()) {

            builder.append(site.getAddress().getCountry());
            builder.append(", ");

        }

        if (!site.getAddress().getZip().trim().isEmpty()) {

            builder.append(site.getAddress().getZip());

        }
        return builder.toString();
    }

    /**
     * Once the fragment is detached, getActivity returns null, the call throws and the exception
     * is swallowed, so nothing is refreshed.
     */
    @Override
    public void updateSignUp() {
        try {
            ((WorkOrderDetailActivity) getActivity()).getWorkOrderStatus(WorkOrderDetailActivity.workOrderId, floatingActionButton);
        } catch (Exception e) {
        }
    }

}
