/*
 * Activity shell that only runs the base onCreate, with no layout or widgets.
 */
package net.rallalia.mobi.activity;

import android.os.Bundle;

import net.renladex.lib.core.BaseActivity;

public class SearchResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
