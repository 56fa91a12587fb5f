/*
 * Shows a growing log of installer e-mails. initData inserts one installer record, reloads every
 * stored installer into dataSource and then calls initUI, which appends a refresh counter and each
 * loaded e-mail to txtUsers. The settings menu item opens AndroidDatabaseManager rather than a
 * settings screen.
 */
package net.rallalia.mobi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.rallalia.mobi.base.BaseActivity;
import net.rallalia.mobi.database.entities.InstallerDAO;

public class MainActivity extends BaseActivity {

    private TextView txtUsers;
    private List<InstallerDAO> dataSource = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if( id == R.id.action_settings )
		{
			AndroidDatabaseManager.showActivity(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void initViews()
	{
		txtUsers = (TextView) findViewById(R.id.txtUsers);
	}

	/**
	 * Counts initUI calls. txtUsers is never cleared, so each call appends the new count and then
	 * repeats every e-mail below the earlier text.
	 */
	private int refreshCount = 0;
	@Override
	public void initUI()
	{
		refreshCount++;
		txtUsers.setText(txtUsers.getText().toString()+ "\n" + String.valueOf(refreshCount));
		for(InstallerDAO user : dataSource)
		{
			txtUsers.setText(txtUsers.getText().toString() + "\n" + user.getEmail());
		}
	}

	@Override
	public void initData()
	{
		try
		{
			InstallerDAO installer = new InstallerDAO();
			installer.setEmail("installer@test.example");
			installer.insert();
			// If the insert or the query throws, dataSource keeps its previous list, and initUI
			// still runs with that list.
			dataSource = InstallerDAO.getInstallers();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		initUI();
	}
}
