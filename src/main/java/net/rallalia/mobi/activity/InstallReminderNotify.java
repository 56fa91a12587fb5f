/*
 * First step of the install reminder for the work order in the "wo" extra. It shows a heading and
 * five answers. "On time" stores a notification row with delay "0" through Transaction. Each late
 * answer opens InstallReminderDelay with a delay of "10", "20", "30" or "30+" and the same work
 * order. Every tap closes this screen.
 */
package net.rallalia.mobi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renladex.lib.core.BaseActivity;
import net.rallalia.mobi.R;
import net.rallalia.mobi.database.Transaction;

public class InstallReminderNotify extends BaseActivity implements View.OnClickListener{
	RelativeLayout rl2, rl3, rl4, rl5, rl6;
	TextView tv1, tv2, tv3, tv4, tv5, tv6;
	/**
	 * Replaced in onCreate before it is shown, so this text never appears.
	 */
	private String scheduleHeading = "You are scheduled at site name in 30 minutes";
	private String answerOnTime = "Yes, I will be on time.";
	private String answerTenMinutesLate = "No, I am running 10 minute late.";
	private String answerTwentyMinutesLate = "No, I am running 20 minute late.";
	private String answerThirtyMinutesLate= "No, I am running 30 minute late.";
	private String answerMoreThanThirtyMinutesLate = "No, I am running more than\n30 minute late.";
	private Transaction trans;
	private String workOrderID;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_reminder_notify);
		trans = new Transaction(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setTitle("Install Reminder");
		workOrderID = getIntent().getExtras().getString("wo");
		
		// The heading shows the work-order id where the default text had a site name, for example
		// id 42 gives "You are scheduled at 42 in 30 minutes".
		scheduleHeading = "You are scheduled at "+workOrderID+" in 30 minutes"; 
		initializeWidgets();
	}
	
	private void initializeWidgets() {
		rl2 = (RelativeLayout)findViewById(R.id.rl2);
		rl2.setOnClickListener(this);
		
		rl3 = (RelativeLayout)findViewById(R.id.rl3);
		rl3.setOnClickListener(this);
		
		rl4 = (RelativeLayout)findViewById(R.id.rl4);
		rl4.setOnClickListener(this);
		
		rl5 = (RelativeLayout)findViewById(R.id.rl5);
		rl5.setOnClickListener(this);
		
		rl6 = (RelativeLayout)findViewById(R.id.rl6);
		rl6.setOnClickListener(this);
		
		tv1 = (TextView)findViewById(R.id.tv1);
		tv1.setText(scheduleHeading);
		
		tv2 = (TextView)findViewById(R.id.tv2);
		tv2.setText(answerOnTime);

		tv3 = (TextView)findViewById(R.id.tv3);
		tv3.setText(answerTenMinutesLate);
		
		tv4 = (TextView)findViewById(R.id.tv4);
		tv4.setText(answerTwentyMinutesLate);
		
		tv5 = (TextView)findViewById(R.id.tv5);
		tv5.setText(answerThirtyMinutesLate);
		
		tv6 = (TextView)findViewById(R.id.tv6);
		tv6.setText(answerMoreThanThirtyMinutesLate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl2:
			// No request is sent for "on time"; only the local row is written, with "0" as the
			// delay.
			trans.insertNewNotification(workOrderID, "1", "0");
			finish();
			break;
			
		case R.id.rl3:
			// NEW_TASK together with MULTIPLE_TASK starts the delay screen in a new task each time
			// instead of reusing an existing one.
			startActivity(new Intent(InstallReminderNotify.this, InstallReminderDelay.class).putExtra("delay", "10").putExtra("wo", workOrderID).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
			break;
			
		case R.id.rl4:
			startActivity(new Intent(InstallReminderNotify.this, InstallReminderDelay.class).putExtra("delay", "20").putExtra("wo", workOrderID).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK));

			break;
			
		case R.id.rl5:
			startActivity(new Intent(InstallReminderNotify.this, InstallReminderDelay.class).putExtra("delay", "30").putExtra("wo", workOrderID).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK));

			break;
			
		case R.id.rl6:
			// "30+" is passed as text, so receivers must treat the delay as a string, not a
			// number.
			startActivity(new Intent(InstallReminderNotify.this, InstallReminderDelay.class).putExtra("delay", "30+").putExtra("wo", workOrderID).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK));

			break;
			
		}
		
		// Runs after every tap, so only the screen that was started stays open.
		finish();
	}
}
