/*
 * Shows a ContentFragment for the public id given in the APP_PUBLIC_ID extra, under a toolbar with
 * a home indicator. While resumed it listens for the local APP_RELATED broadcast and opens another
 * AppActivity for the id that broadcast carries. It also passes the result of request 1 to the
 * callback held by ValueCallbackHolder.
 */
package com.cyvibex.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvibex.adhoc.enfermeriablog.R;

import app.contact.ContentFragment;

import app.client.AppConfig;
import app.client.AppInitializer;
import app.client.CyvibexApi;
import app.client.ValueCallbackHolder;

import screen.ThemedActivity;

public class AppActivity extends AppCompatActivity implements ThemedActivity {

	private ContentFragment contentFragment;
	private Toolbar toolbar;

	/**
	 * Each broadcast starts a new instance on top of this one, passing APP_RELATED_PUBLIC_ID on as
	 * APP_PUBLIC_ID.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String appRelatedPublicId = intent
					.getStringExtra("APP_RELATED_PUBLIC_ID");

			Intent appIntent = new Intent(AppActivity.this,
					AppActivity.class);
			appIntent.putExtra("APP_PUBLIC_ID", appRelatedPublicId);
			AppActivity.this.startActivity(appIntent);
		}
	};

	@Override
	public void setToolbarTitle(String title) {
		toolbar.setTitle(title);
	}

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	public View getRootView() {
		return toolbar;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 answers the pending file pick callback
		if (requestCode == 1) {
			if (ValueCallbackHolder.getInstance().callback == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			// A cancelled pick or missing data yields null, which is delivered as null (no files)
			// rather than inside a one-element array.
			Uri result = data == null || resultCode != RESULT_OK ? null
					: data.getData();
			ValueCallbackHolder.getInstance().callback
					.onReceiveValue(result == null ? null : new Uri[] { result });
		}
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_activity);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(
				R.drawable.home_as_up_indicator));

		// Runs the initializer when either singleton is missing, so both exist before the fragment
		// is built.
		if (CyvibexApi.getInstance() == null || AppConfig.get() == null) {
			AppInitializer.init(this);
		}

		String publicId = getIntent().getStringExtra("APP_PUBLIC_ID");
		if (publicId != null) {
			if (contentFragment == null) {
				contentFragment = ContentFragment.newInstance(getIntent()
						.getStringExtra("APP_PUBLIC_ID"));
			}
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(
						R.id.fragmentContainer, contentFragment);
				transaction.commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes this activity instead of navigating to a parent screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Registration happens in onResume and removal in onPause, so only a resumed instance
		// reacts to the broadcast.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				broadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(this).registerReceiver(
				broadcastReceiver, new IntentFilter("APP_RELATED"));
	}
}
