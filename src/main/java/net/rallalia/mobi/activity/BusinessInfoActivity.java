/*
 * Collects a business's details on one form, checks them in a fixed order and posts them to the
 * application endpoint with a signed authorization header. initializeWidget binds the views and
 * picks a default country, and onResume reloads saved answers through fillFormData. The action-bar
 * button runs postApplicationData. That method calls getFormData to copy the widgets into the
 * string fields, then checkNotNull to validate and recode them, then sends them. onSuccess saves
 * the same fields locally with createJSON and opens the HSE agreement screen when the server asks
 * for it. The country and state pickers share PopupWindowUtility.countryIdSelected with the state
 * lookups.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;

import net.renladex.lib.core.BaseActivity;
import net.renladex.lib.core.CustomHeader;
import net.renladex.lib.core.MyCallback;
import net.renladex.lib.core.RestCallback;
import net.renladex.lib.core.RestService;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.CountryModel;
import net.rallalia.mobi.model.PostAuthTokenModel;
import net.rallalia.mobi.model.StateModel;
import net.rallalia.mobi.model.UserModel;
import net.rallalia.mobi.utils.ConvertStringToMD5;
import net.rallalia.mobi.utils.GlobalVariables;
import net.rallalia.mobi.utils.LogUtils;
import net.rallalia.mobi.utils.PopupWindowUtility;
import net.rallalia.mobi.utils.UtilityDialog;
import net.rallalia.mobi.utils.UtilitySingleton;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as its own REST callback, as the click handler for the two picker text views and as the
 * picker change listener. onSuccess, onClick and itemChanged are reached only through those
 * registrations.
 */
public class BusinessInfoActivity extends BaseActivity implements RestCallback, View.OnClickListener, PopupWindowUtility.ItemChangeListener  {

	/**
	 * Bound once in initializeWidget and read again on each submit by getFormData.
	 */
	private EditText etDba, etStreet, etCity, etZip, etServiceAreas, etBusiness, etYears, etNumTechs, etReferences;
	private EditText etCompanyName, etCountry;
	/**
	 * Holds whichever picker was opened last, state or country; each click builds a new popup.
	 */
	PopupWindow popupWindowState;

	/**
	 * Reassigned by getFormData on every submit. rgFelon is also set in initializeWidget to show
	 * or hide the felony details field.
	 */
	private RadioGroup rgMultiDispatch, rgTechEmployees, rgHasInsurance, rgFelon;
	private TextView mTextCountry, mTextState;
	/**
	 * A copy of the form taken by getFormData. checkNotNull then rewrites the radio-derived values
	 * into the codes the server receives, and createJSON stores whatever these fields hold once
	 * the request succeeds.
	 */
	private String dba;
	private String street;
	private String city;
	private String state;
	private String country;
	private String zip;
	private String business;
	private String years;
	private String numtechs;
	private String tech_are_employees;
	private String references;
	private String has_insurance ;
	private String felon;
	private String felony;
	private String servicearea;
	private String multi_dispatch;
	/**
	 * Local database access created in initializeWidget. It supplies countries, states, the saved
	 * application state and the stored login used to sign requests.
	 */
	private Transaction trans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_info);
		/*Getting custom ActionBar*/
		setupCustomActionBar(this, HSEAgreementActivity.class, AccountCreationActivity.class);

		// Must run before anything reads trans or the widget fields, including fillFormData in
		// onResume, which runs after onCreate.
		initializeWidget();

		// Right-side action bar button submits the form
		imageActionSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                UtilitySingleton.hideSoftKeyboard(BusinessInfoActivity.this);

				// Submission starts only from this button; nothing is sent if any check in
				// checkNotNull fails.
				postApplicationData();
			}
		});

		UtilitySingleton.getInstance(this).setupUI(BusinessInfoActivity.this, findViewById(R.id.main_layout));

		// Routes picker selections to itemChanged through a static setter on PopupWindowUtility.
		PopupWindowUtility.setOnTextChangeListener(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so saved answers overwrite the current field text
        // each time the activity resumes.
        fillFormData();
    }


    /**
     * Restores the form from the JSON that createJSON saved, shaped as {"bus_info": {...}}. A key
     * is written only when it is present and non-empty, so an absent or blank value leaves the
     * widget's current text. State and country go into the picker text views. Any JSON error is
     * swallowed, and the fields not yet reached stay as they were.
     */
    private void fillFormData(){

        String jsonStr = this.trans.getApplicationStatus();

        // An empty string means nothing has been saved yet, so the form keeps its defaults.
        if (!jsonStr.equals("")){

            Log.d("AppFormStat",jsonStr);

            JSONObject root;

            try {
                root = new JSONObject(jsonStr);

                if (root.has("bus_info")) {
                    // A bus_info value that is not an object, such as a plain string, is skipped
                    // instead of throwing.
                    if (root.get("bus_info") instanceof JSONObject) {
                        // get the inner Object using the get()
                        JSONObject bus_info = root.getJSONObject("bus_info");

                        if (bus_info.has("dba")) {
                            if (!(bus_info.getString("dba").isEmpty()))
                                etDba.setText(bus_info.getString("dba"));
                        }

                        if (bus_info.has("street")) {
                            if (!(bus_info.getString("street").isEmpty()))
                                etStreet.setText(bus_info.getString("street"));
                        }

                        if (bus_info.has("city")) {
                            if (!(bus_info.getString("city").isEmpty()))
                                etCity.setText(bus_info.getString("city"));
                        }

                        // Restores only the state name as text. countryIdSelected is not changed
                        // here, so the state picker still lists states of the country set in
                        // initializeWidget or picked later.
                        if (bus_info.has("state")) {
                            if (!(bus_info.getString("state").isEmpty()))
                                mTextState.setText(bus_info.getString("state"));
                        }

                        if (bus_info.has("country")) {
                            if (!(bus_info.getString("country").isEmpty()))
                                mTextCountry.setText(bus_info.getString("country"));
                        }

                        if (bus_info.has("zip")) {
                            if (!(bus_info.getString("zip").isEmpty()))
                                etZip.setText(bus_info.getString("zip"));
                        }


                        if (bus_info.has("business")) {
                            if (!(bus_info.getString("business").isEmpty()))
                                etBusiness.setText(bus_info.getString("business"));
                        }

                        if (bus_info.has("years")) {
                            if (!(bus_info.getString("years").isEmpty()))
                                etYears.setText(bus_info.getString("years"));
                        }

                        if (bus_info.has("numtechs")) {
                            if (!(bus_info.getString("numtechs").isEmpty()))
                                etNumTechs.setText(bus_info.getString("numtechs"));
                        }

                        if (bus_info.has("tech_are_employees")) {
                            if (!(bus_info.getString("tech_are_employees").isEmpty()))
                                bus_info.getString("tech_are_employees");
                        }

                        if (bus_info.has("references")) {
                            if (!(bus_info.getString("references").isEmpty()))
                                etReferences.setText(bus_info.getString("references"));
                        }

                        if (bus_info.has("has_insurance")) {
                            if (!(bus_info.getString("has_insurance").isEmpty()))
                                bus_info.getString("has_insurance");
                        }

                        if (bus_info.has("numtechs")) {
                            if (!(bus_info.getString("numtechs").isEmpty()))
                                etNumTechs.setText(bus_info.getString("numtechs"));
                        }

                        if (bus_info.has("felon")) {
                            if (!(bus_info.getString("felon").isEmpty()))
                                bus_info.getString("felon");
                        }

                        // The felony field is looked up directly. It stays hidden even when text
                        // is restored, because only the felon radio group changes its visibility.
                        if (bus_info.has("felony")) {
                            if (!(bus_info.getString("felony").isEmpty()))
                            {
                                EditText textFelony = (EditText) findViewById(R.id.felony);
                                textFelony.setText(bus_info.getString("felony"));
                            }

                        }

                        if (bus_info.has("servicearea")) {
                            if (!(bus_info.getString("servicearea").isEmpty()))
                                etServiceAreas.setText(bus_info.getString("servicearea"));
                        }

                        if (bus_info.has("multi_dispatch")) {
                            if (!(bus_info.getString("multi_dispatch").isEmpty()))
                                bus_info.getString("multi_dispatch");
                        }

                    }
                }
            }catch (Exception exception){

            }

        }

    }

	@Override
	public void onFailure(RetrofitError e, GlobalVariables.SERVICE_MODE mode) {
		// Network failures are only logged; no message is shown from here and the form keeps its
		// contents.
		Log.e("Failure", "" + e.getMessage());
	}

	@Override
	public void onSuccess(Object model, Response response, GlobalVariables.SERVICE_MODE mode) {
		Intent intent;
		// Only POST_APPLICATION replies are handled; every other mode falls through to default.
		switch (mode) {
            case POST_APPLICATION:
                String result;
                try {
                    // The body is expected to be {"data": {"step": ..., "readyToSubmit": int,
                    // "issues": {"info": ...}}}.
                    result = UtilitySingleton.getInstance(this).getResponse(response);
                    JSONObject responseObject = new JSONObject(result);
                    JSONObject datObj = responseObject.getJSONObject("data");
                    String step = datObj.getString("step");
                    // getInt throws if readyToSubmit is missing or not numeric, which jumps to the
                    // catch and skips both saving and navigation.
                    datObj.getInt("readyToSubmit");
                    if (datObj.has("issues")) {
                        if (datObj.get("issues") instanceof JSONObject) {
                            JSONObject issuesObj = datObj.getJSONObject("issues");
                            if (issuesObj.has("info")) {
                                // The info value is shown as its JSON text, so an array or object
                                // appears in the alert in raw JSON form.
                                String fieldsRequired = issuesObj.get("info").toString();
                                UtilityDialog.openAlert(this, "Fields Required", fieldsRequired);
                            }
                        }
                    }
                    // Saves the submitted values only after the server has replied, even when
                    // issues were reported.
                    createJSON();

                    // Any other step keeps the user on this screen.
                    if (step.equals("agree_hse")) {
                        intent = new Intent(this, HSEAgreementActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    }
                } catch (Exception e) {
                    // A parse failure anywhere above is printed, and the screen stays where it is.
                    e.printStackTrace();
                }
                break;
            default:
                break;

		}

	}

    /**
     * Labels of the required inputs; setCompulsoryTextView appends a red marker to each. DBA,
     * business description and references are not listed, and checkNotNull does not require them
     * either.
     */
    private int[] idsTextView = new int[]{
            R.id.textview_streetaddress,
            R.id.textview_city,
            R.id.textview_zip,
            R.id.textview_normal_servicearea,
            R.id.textview_country,
            R.id.textview_state,
            R.id.textview_years_in_business,
            R.id.textview_number_of_tech,
            R.id.textview_liability_insurance,
            R.id.textview_convicted

    };


    /**
     * Appends " *" to each label's current text and colours only the two appended characters red.
     * For "City", the span covers indices 4 to 6. Each call adds another marker, so it runs once
     * from initializeWidget.
     */
    private void setCompulsoryTextView() {
        for (int i = 0; i < idsTextView.length; i++) {

            String text = " *";
            TextView textview = (TextView) findViewById(idsTextView[i]);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            String text1 = textview.getText().toString();
            builder.append(text1);

            int start = builder.length();
            builder.append(text);
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textview.setText(builder);
        }
    }

    @Override
	public void onClick(View v) {
		ArrayList<StateModel> stateList;
		ArrayList<CountryModel> countryList;
		switch (v.getId()) {
			case R.id.text_state:
				// The state list depends on PopupWindowUtility.countryIdSelected, so it shows
				// states of the last country chosen, or of the default country.
				stateList = trans.getState(PopupWindowUtility.countryIdSelected);
				popupWindowState = PopupWindowUtility.popupWindowDropDown(this, mTextState, stateList, GlobalVariables.STATE);
				// Opens below the tapped view, shifted 5 pixels to the left.
				popupWindowState.showAsDropDown(v, -5, 0);
				break;
			case R.id.text_country:
				countryList = trans.getCountry();
				popupWindowState = PopupWindowUtility.popupWindowDropDown(this, mTextCountry, countryList, GlobalVariables.COUNTRY);
				popupWindowState.showAsDropDown(v, -5, 0);
				break;
		}
        // Runs after any click, once the popup is showing.
        UtilitySingleton.hideSoftKeyboard(BusinessInfoActivity.this);

    }

	@SuppressWarnings("ConstantConditions")
	void initializeWidget() {
		// trans must exist before the country lookup below and before fillFormData runs in
		// onResume.
		trans = new Transaction(this);

        View progressView = findViewById(R.id.include_progress);
        ProgressBar progressBar;
        TextView textView;
        progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar);
        // The progress indicator for this screen starts at zero.
        progressBar.setProgress(0);
        textView = (TextView) progressView.findViewById(R.id.textView_progress);
        textView.setText("0%");

		mTextCountry = (TextView) findViewById(R.id.text_country);
		mTextCountry.setOnClickListener(this);

		mTextState = (TextView) findViewById(R.id.text_state);
		mTextState.setOnClickListener(this);

		// Default country is the first one in the list
		ArrayList<CountryModel> countryList = trans.getCountry();
		// get(0) needs at least one stored country; an empty country table throws here and
		// onCreate fails.
		LogUtils.v("LIST Value 1 ", countryList.get(0).getCountryId().toString());
		mTextCountry.setText(countryList.get(0).getCountryName().toString());
		// A shared static selection read by the state picker and getSelectedStateID. Setting it
		// here lets the state list work before any country is picked.
		PopupWindowUtility.countryIdSelected = countryList.get(0).getCountryId();

		PopupWindowUtility.countryIdSelected = countryList.get(0).getCountryId();

        // Runs once per creation, since every call adds another marker.
        setCompulsoryTextView();
		etCompanyName = (EditText) findViewById(R.id.editText_companyName);
		etDba = (EditText) findViewById(R.id.editText_dba);
		etStreet = (EditText) findViewById(R.id.editText_streetaddress);
		etCity = (EditText) findViewById(R.id.editText_city);
		etZip = (EditText) findViewById(R.id.editText_zip);
		etServiceAreas = (EditText) findViewById(R.id.editText_normal_servicearea);
		etBusiness = (EditText) findViewById(R.id.editText_business_desc);
		etYears = (EditText) findViewById(R.id.editText_years_in_business);
		etNumTechs = (EditText) findViewById(R.id.editText_number_of_tech);
		etReferences = (EditText) findViewById(R.id.editText_please_provide);

		final EditText textFelony;

			// The felony details field starts hidden and is shown only while myRadioYes3 is
			// checked. The variable is final so the listener below can capture it.
			textFelony = (EditText) findViewById(R.id.felony);
			textFelony.setVisibility(View.GONE);
			rgFelon = (RadioGroup) findViewById(R.id.myRadioGroup3);
			rgFelon.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.myRadioYes3)
					{
						textFelony.setVisibility(View.VISIBLE);
					}else if (checkedId == R.id.myRadioNo3) {
						textFelony.setVisibility(View.GONE);
					}
				}
			});

	}
	//button press listeners
	@Override
	public void onBackPressed() {
		handleBackPressed();
	}

	/**
	 * Get All DATA from each editText fields
	 */
	private void getFormData() {
		// Reads every input into the string fields. It must run right before checkNotNull, which
		// both reads and recodes these fields.
		dba = etDba.getText().toString();
		street = etStreet.getText().toString();
		city = etCity.getText().toString();
		// State text counts only if it matches a stored state of the selected country. Otherwise
		// state is set to empty and checkNotNull stops with a toast. Country below follows the
		// same rule.
		if(getSelectedStateID() != "-1")
			state = mTextState.getText().toString();
		else
			state = "";
		System.out.println("State ==> " + state);
		if(getSelectedCountryID() != "-1")
			country = mTextCountry.getText().toString();
		else
			country  = "";

		System.out.println("Country ==> " + country);
		zip = etZip.getText().toString();
		business = etBusiness.getText().toString();
		years = etYears.getText().toString();
		numtechs = etNumTechs.getText().toString();

        rgTechEmployees = (RadioGroup) findViewById(R.id.myRadioGroup1);
        // getCheckedRadioButtonId returns -1 when nothing is checked. findViewById then gives null
        // and indexOfChild returns -1, so the field holds "-1". Otherwise it holds the button's
        // position, with "0" for the first button.
        int selectedId = rgTechEmployees.getCheckedRadioButtonId();
        RadioButton rb1 = (RadioButton) rgTechEmployees.findViewById(selectedId);
        int radioStatus = rgTechEmployees.indexOfChild(rb1);

        tech_are_employees = String.valueOf(radioStatus);
		references = etReferences.getText().toString();

        rgHasInsurance = (RadioGroup) findViewById(R.id.myRadioGroup2);
        int selectedIdInsurance = rgHasInsurance.getCheckedRadioButtonId();
        RadioButton rbInsurance = (RadioButton) rgHasInsurance.findViewById(selectedIdInsurance);
        int radioStatusInsurance = rgHasInsurance.indexOfChild(rbInsurance);

        has_insurance = String.valueOf(radioStatusInsurance);

        rgFelon = (RadioGroup) findViewById(R.id.myRadioGroup3);
        int selectedIdFelon = rgFelon.getCheckedRadioButtonId();
        RadioButton rbFelon = (RadioButton) rgFelon.findViewById(selectedIdFelon);
        int radioStatusFelon = rgFelon.indexOfChild(rbFelon);

        felon = String.valueOf(radioStatusFelon);

		felony = "felony";

		servicearea = etServiceAreas.getText().toString();
        rgMultiDispatch = (RadioGroup) findViewById(R.id.myRadioGroup);
        int selectedIdMultiDispatch = rgMultiDispatch.getCheckedRadioButtonId();
        RadioButton rbMultiDispatch = (RadioButton) rgMultiDispatch.findViewById(selectedIdMultiDispatch);
        int radioStatusMultiDispatch = rgMultiDispatch.indexOfChild(rbMultiDispatch);
		multi_dispatch = String.valueOf(radioStatusMultiDispatch);


        // Read whatever the field's visibility, so text typed before switching the radio is still
        // captured. checkNotNull clears it unless the first felon button is chosen.
        EditText textFelony = (EditText) findViewById(R.id.felony);
        felony = textFelony.getText().toString();


	}

	/**
	 * Check Compulsory fields are set or not
	 */
	private boolean checkNotNull() {
		// Checks the fields in form order and stops at the first failure. Text inputs report it
		// with setError and focus; pickers and radios report it with a toast. result stays false
		// unless every check passes.
		boolean result = false; // variable used to representing the validation process is completed.
		/* Check Street Address text Field should not be empty */
		System.out.println("Street Address: " + street);
		// length() <= 0 means empty; text made only of spaces passes.
		if (street.length() <= 0) {
			etStreet.setError("Enter Street Address");
			etStreet.requestFocus();
		} else {
			/* Check City text Field should not be empty */
			System.out.println("City: " + city);
			if (city.length() <= 0) {
				etCity.setError("Enter City Name");
				etCity.requestFocus();
			} else {
                /* Check State text Field is selected is selected properly or not */
                if (state.length() <= 0) {
                    Toast.makeText(BusinessInfoActivity.this,"Please select state",Toast.LENGTH_LONG).show();
                } else {
                    /* Check Country text Field is selected properly or not */
                    if (country.length() <= 0) {
                        Toast.makeText(BusinessInfoActivity.this,"Please select country",Toast.LENGTH_LONG).show();
                    } else {
                /* Check Zip text Field should not be empty */
                        System.out.println("ZIP: " + zip);
                        if (zip.length() <= 0) {
                            etZip.setError("Enter Zip Code");
                            etZip.requestFocus();
                        } else {
                            System.out.println("Service Areas: " + servicearea);
                            if (servicearea.length() <= 0) {
                                etServiceAreas.setError("Enter Service Area Name");
                                etServiceAreas.requestFocus();
                            }else{


                                System.out.println("Multi Dispatch: " + multi_dispatch);

                                // "-1" means no multi-dispatch button is checked.
                                if((multi_dispatch.equals("-1")))
                                {
                                    Toast.makeText(BusinessInfoActivity.this, "Select Multi Dispatch", Toast.LENGTH_SHORT).show();
                                }
                                else
                                {

                                    // Converts the position into the code that is sent by
                                    // swapping: position 0 becomes "1" and position 1 becomes "0".
                                    // This changes the field itself, so a second call would swap
                                    // it back. The submit path avoids that by always running
                                    // getFormData first.
                                    if ((multi_dispatch.equals("0")))
                                    {
                                        multi_dispatch = "1";
                                    }else if ((multi_dispatch.equals("1")))
                                    {
                                        multi_dispatch = "0";
                                    }

                                        /* Check Years / Number of Tech(s) text Field should not be empty */
                                    System.out.println("Years in Business: " + years);
                                    if (years.length() <= 0) {
                                        etYears.setError("Enter years in business");
                                        etYears.requestFocus();
                                    } else {

                                        System.out.println("NumTechs: " + numtechs);
                                        if (numtechs.length() <= 0) {
                                            etNumTechs.setError("Enter number of technicians");
                                            etNumTechs.requestFocus();
                                        } else {

                                            System.out.println("Tech are employees: " + tech_are_employees);

                                            if((tech_are_employees.equals("-1")))
                                            {
                                                Toast.makeText(BusinessInfoActivity.this,"Select Tech Employees",Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {

                                                if ((tech_are_employees.equals("0")))
                                                {
                                                    tech_are_employees = "1";
                                                }else if ((tech_are_employees.equals("1")))
                                                {
                                                    tech_are_employees = "0";
                                                }


                                                System.out.println("References: " + references);
                                                System.out.println("has_insurance: " + has_insurance);

                                                if ((has_insurance.equals("-1")))
                                                    Toast.makeText(BusinessInfoActivity.this, "Select Yes/No for liability insurance", Toast.LENGTH_SHORT).show();
                                                else {


                                                    if ((has_insurance.equals("0")))
                                                    {
                                                        has_insurance = "1";
                                                    }else if ((has_insurance.equals("1")))
                                                    {
                                                        has_insurance = "0";
                                                    }

                                                    // Stores the recoded insurance answer under
                                                    // avail_liabl in pref_notif before the felony check,
                                                    // so it is saved even if validation stops below.
                                                    SharedPreferences prefs = getSharedPreferences("pref_notif", MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putString("avail_liabl", has_insurance);
                                                    editor.commit();

                                                    System.out.println("Felon: " + felon);
                                                    if ((felon.equals("-1")))
                                                        Toast.makeText(BusinessInfoActivity.this, "Select Yes/No for Felony", Toast.LENGTH_SHORT).show();
                                                    else {
                                                        // Position 0 of the felon group requires details
                                                        // that are non-empty after trimming. Any other
                                                        // answer blanks the details, so none are sent.
                                                        if (felon.equals("0")) {
                                                            if (felony.trim().equals("")) {
                                                                Toast.makeText(BusinessInfoActivity.this, "Please give details of felony", Toast.LENGTH_SHORT).show();
                                                                // Returns false early and leaves felon unrecoded;
                                                                // getFormData reads it again on the next submit.
                                                                return result;
                                                            }


                                                        }else{
                                                            felony = "";
                                                        }

                                                        if (felon.equals("0"))
                                                        {
                                                            felon = "1";
                                                        }else if (felon.equals("1"))
                                                        {
                                                            felon = "0";
                                                        }



                                                        // Reached only when every check has passed and all
                                                        // four radio values have been recoded.
                                                        result = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
			}
		}
		return result;
	}

	/**
	 * Call Post Account Detail Service
	 */
	private void postApplicationData() {
		// Taken first, because checkNotNull reads the fields this sets.
		getFormData();

		/* Verify all fields are filled or not */
		if (checkNotNull()) { // Check all required filed need to fill in all fields

            String userID, token;
            // A stored login response takes priority. Otherwise the user-info record supplies the
            // id and the token, which sits one level deeper there (getToken().getToken()).
            String jsonFromLoginDB = trans.getLoginResponse();
            if (jsonFromLoginDB.length() > 0) {
                Gson gson = new Gson();
                PostAuthTokenModel tokenModel = gson.fromJson(jsonFromLoginDB, PostAuthTokenModel.class);
                userID = String.valueOf(tokenModel.getData().getUserId());
                token = tokenModel.getData().getToken();
            } else {
                String userinfo = trans.getUserInfoData();
                Gson gson = new Gson();
                UserModel tokenModel = gson.fromJson(userinfo, UserModel.class);
                userID = String.valueOf(tokenModel.getData().getUserId());
                token = tokenModel.getData().getToken().getToken();
            }

			// CustomHeader keeps request data in a static instance. Method, token, URI and
			// parameter must all be set before getSignature is computed below.
			CustomHeader.header = CustomHeader.getInstance();
			CustomHeader.header.setMethod("POST");
			CustomHeader.header.setToken(token);
			CustomHeader.header.setUri("/api/1/application/" + userID);

			String parameter = "";

			// An empty DBA is left out of the signed string and sent as null. For example, dba
			// "Acme", street "1 Main" and city "Reno" start the string as "dba=Acme&street=1
			// Main&city=Reno"; with no DBA it starts at "street=".
			if (dba.length() > 0) {
				parameter += "dba=" + dba + "&";
			} else {
				dba = null;
			}

			parameter += "street=" + street + "&city=" + city;

			// checkNotNull has already required state and country, so these else branches do not
			// run once it has passed.
			if (state.length() > 0) {
				parameter += "&state=" + state;
			} else {
				state = null;
			}

			if (country.length() > 0) {
				parameter += "&country=" + country;
			} else {
				country = null;
			}

			parameter += "&zip=" + zip;
			parameter += "&business=" + business;
			parameter += "&years=" + years;
			parameter += "&numtechs=" + numtechs;
			parameter += "&techs_are_employees=" + tech_are_employees;
			parameter += "&references=" + references;
			parameter += "&has_insurance=" + has_insurance;
			// Values are added unencoded and in this fixed order. This string feeds only the
			// signature; the request itself passes the fields as separate arguments.
			parameter += "&felon=" + felon + "&felony=" + felony;
			parameter += "&servicearea=" + servicearea;
			parameter += "&multi_dispatch=" + multi_dispatch;
			LogUtils.v("USER", parameter);
			CustomHeader.header.setParameter(parameter);
			// Read once because the same timestamp goes into both the signature and the header.
			String timeStamp = CustomHeader.header.getTimestamp();
			LogUtils.v("USER", timeStamp);
			String signature = CustomHeader.header.getSignature(timeStamp);
			LogUtils.v("USER", signature);
			// The signature text is MD5-hashed, and the header becomes token:timestamp:hash.
			signature = ConvertStringToMD5.getMd5Hash(signature);
			System.out.println("##### signature after md5 =======>" + signature);
			String headerString = CustomHeader.header.getToken() + ":" + timeStamp + ":" + signature;
			CustomHeader.header.setxAuthorization(headerString);


			// Sends the recoded fields with mode POST_APPLICATION, which onSuccess switches on.
			getRestAdaptor()
					.create(RestService.class)
					.postApplicationDataBusinessInfo("" + userID, dba, street, city, state, country, zip,
							business, years, numtechs, tech_are_employees,
							references, has_insurance, felon, felony, servicearea, multi_dispatch,
							new MyCallback<>(this, this, true, null, "Loading...",
									GlobalVariables.SERVICE_MODE.POST_APPLICATION));
		}
	}

	/**
	 * Builds {"bus_info": {...}} with the same keys fillFormData reads and passes it to
	 * trans.insertApplicationStatus. Radio values are stored in their recoded form, as they were
	 * sent. Any exception is swallowed, so nothing is saved in that case.
	 */
	private void createJSON(){
		try{

			JSONObject rootJSON = new JSONObject();

			JSONObject bus_info_header = new JSONObject();
			bus_info_header.put("dba","" + dba);
			bus_info_header.put("street","" + street);
			bus_info_header.put("city","" + city);
			bus_info_header.put("state", "" + state);
			bus_info_header.put("country","" + country);
			bus_info_header.put("zip", "" + zip);
			bus_info_header.put("business", "" + business);
			bus_info_header.put("years", "" + years);
			bus_info_header.put("numtechs", "" + numtechs);
			bus_info_header.put("tech_are_employees","" + tech_are_employees);
			bus_info_header.put("references", "" + references);
			bus_info_header.put("has_insurance", "" + has_insurance);
			bus_info_header.put("felon", "" + felon);
			bus_info_header.put("felony", "" + felony);
			bus_info_header.put("servicearea", "" + servicearea);
			bus_info_header.put("multi_dispatch", "" + multi_dispatch);

			rootJSON.put("bus_info", bus_info_header);

			trans.insertApplicationStatus(rootJSON.toString());


		}catch(Exception ex){

		}

	}

    /**
     * Compares the country picker's text with the stored names and returns the first match's id,
     * or "-1" when none matches; the list is reloaded on every call.
     */
    private String getSelectedCountryID() {
        String countryId = "-1";
        ArrayList<CountryModel> countryList = trans.getCountry();
        for (CountryModel model : countryList) {
            if (model.getCountryName().equals(mTextCountry.getText().toString())) {
                return model.getCountryId();
            }
        }
        return countryId;
    }

    private String getSelectedStateID() {
        String stateId = "-1";
        // Looks only among states of countryIdSelected, so a state name from another country gives
        // "-1".
        ArrayList<StateModel> stateList = trans.getState(PopupWindowUtility.countryIdSelected);
        for (StateModel model : stateList) {
            if (model.getStateName().equals(mTextState.getText().toString())) {
                return model.getStateId();

            }

        }
        return stateId;

    }

	@Override
	public void itemChanged(int identifier, String text) {
		TextView view = (TextView) findViewById(R.id.text_country);
		TextView text_state = (TextView) findViewById(R.id.text_state);
		// A new country clears the state text, so a state from the previous country cannot be
		// submitted and checkNotNull asks for a state again. A state pick needs no action here.
		switch (identifier) {
			case GlobalVariables.COUNTRY:
				// Country changed. Assign empty value for state.
				text_state.setText("");
				break;
			default:
				break;
		}
	}
}
