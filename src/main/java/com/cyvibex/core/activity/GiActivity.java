/*
 * Starts the incidence flow for the owner id passed in OWNER_ID. On each resume, when AppConfig
 * enables incidences, it builds a UserSession from that id, the current app's logo average color
 * and the stored push token, then calls AppStarter.initialize. A true result opens
 * IncidenceActivity; otherwise an error dialog appears whose OK button finishes the activity.
 */
package com.cyvibex.core.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.belrenia.core.activities.IncidenceActivity;
import com.cyvibex.core.model.App;

import com.cyvibex.adhoc.enfermeriablog.R;

import app.incidence.AppStarter;
import app.incidence.UserSession;

import util.ActivityUtil;

import app.client.AppConfig;
import app.client.PushStore;

public class GiActivity extends Activity {

	private App app;
	private String ownerId;

	private void onOkClicked(DialogInterface dialog, int which) {
		finish();
	}

	private void onStartResult(Exception exception, Boolean ok) {
		if (ok) {
			Intent intent = new Intent(GiActivity.this, IncidenceActivity.class);
			startActivity(intent);
		} else {
			new AlertDialog.Builder(GiActivity.this)
					.setTitle(R.string.errorTitle)
					.setPositiveButton(android.R.string.ok,
							(dialog, which) -> onOkClicked(dialog, which))
					.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence over the intent extra.
		ownerId = savedInstanceState != null ? savedInstanceState.getString(
				"OWNER_ID", null) : getIntent().getStringExtra(
				"OWNER_ID");

		app = ActivityUtil.getCurrentApp();

		if (ownerId == null) {
			finish();
		}

		setContentView(R.layout.gi_activity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("OWNER_ID", ownerId);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppConfig.get().isIncidenceEnabled()) {
			PushStore pushStore = new PushStore(getApplicationContext());
			UserSession userSession = new UserSession(ownerId,
					Color.parseColor(app.getLogoAverageColor()),
					pushStore.getToken());
			AppStarter.initialize(this, userSession,
					(exception, ok) -> onStartResult(exception, ok));
		}
	}
}
