/*
 * Shows a badge card for the stored user: full name, id, company name and photo, plus a phone line
 * that opens the dialer. onCreate calls initializeWidget, which binds and styles the views and
 * then calls getBadgetDetails, so every view exists before it is filled. The floating button only
 * closes the activity.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melnykov.fab.FloatingActionButton;

import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;
import net.rallalia.mobi.model.UserInfoModel;

public class VirtualBadgeActivity extends ActionBarActivity{

	private FloatingActionButton floatingActionButton;
	private TextView mBadgeName, mBadgeId, mCompany, mTechPhone;
	private Transaction trans;
	
	/**
	 * Intent extra key; when the extra is present its value replaces the default company name on
	 * the badge.
	 */
	public final static String SHOW_CLIENT_AS_COMPANY = "show_client";
	private ImageView mImageviewBadge;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtual_badge);

		initializeWidget();
		
		floatingActionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	
	/**
	 * Reads the stored user response with Gson and fills the name, id, company and photo views.
	 */
	void getBadgetDetails(){
		
		trans = new Transaction(this);
		String jsonFromUnitDB = trans.getUserResponse();
		UserInfoModel userInfoModel = new Gson().fromJson(jsonFromUnitDB,	UserInfoModel.class);
		mBadgeName.setText(userInfoModel.getData().getFname() + " " +userInfoModel.getData().getLname());
		mBadgeId.setText(getResources().getString(R.string.id_badge) + userInfoModel.getData().getId());
		
		String companyName = "Acme Field Crew";
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null)
			companyName = bundle.getString(SHOW_CLIENT_AS_COMPANY, companyName);
		
		mCompany.setText(getResources().getString(R.string.company_badge) + " " + companyName);
		
		// A non-empty path is decoded from the file system; a null photo throws inside the try and
		// is ignored, leaving the layout's own image.
		try{
			String photo = userInfoModel.getData().getPhoto();
			if(!photo.equals("")){
				Bitmap bitmap=BitmapFactory.decodeFile(photo);
				mImageviewBadge.setImageBitmap(bitmap);
			}
		}
		catch(Exception e){}
	}
	
	void initializeWidget(){
		floatingActionButton = (FloatingActionButton)findViewById(R.id.button_floating_action);
		
		// The button uses the action-bar blue normally and turns red while pressed.
		floatingActionButton.setColorNormal(getResources().getColor(R.color.actionbar_blue));
		floatingActionButton.setColorPressed(Color.RED);
		
		mBadgeName = (TextView)findViewById(R.id.textView_BadgeName); 
		mBadgeId = (TextView)findViewById(R.id.textView1);
		mCompany = (TextView)findViewById(R.id.textView2);
		mTechPhone = (TextView)findViewById(R.id.techPhone);
		mImageviewBadge = (ImageView)findViewById(R.id.imageview_badge);
		
		mTechPhone.setText("555-555-0100");
		
		mTechPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
				// ACTION_DIAL only opens the dialer with the number filled in and does not place
				// the call, so no call permission is needed.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
			    callIntent.setData(Uri.parse("tel:"+"555-555-0100"));
			    startActivity(callIntent);
				}
				catch(Exception e){}
			}
		});
		
		getBadgetDetails();
	}
	
}
