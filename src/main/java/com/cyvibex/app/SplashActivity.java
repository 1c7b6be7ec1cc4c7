/*
 * Shows the configured logos for at least two seconds while app data loads, then starts the main
 * activity with a fade. Without a public id the main activity opens at once. Otherwise a
 * two-second timer and the data load run side by side, linked by dataReady and timerElapsed:
 * whichever finishes second opens the main activity. If the timer ends first, a loading dialog
 * stays up until the load completes. When a nonzero default menu position is configured, no load
 * is started and the data counts as ready at once.
 */
package com.cyvibex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;

import com.cyvibex.adhoc.enfermeriablog.R;
import com.cyvibex.core.model.App;

import app.client.AppConfig;
import app.client.AppInitializer;
import app.client.CyvibexApi;

import app.ui2.LoadingDialog;

public class SplashActivity extends Activity {
    /**
     * Set when the load completes, or at once when no load is needed; the timer's onFinish reads
     * it.
     */
    private Boolean dataReady = false;
    /**
     * Set when the two seconds end before the data is ready, so onLoadComplete knows to open the
     * main activity itself.
     */
    private Boolean timerElapsed = false;
    private LoadingDialog loadingDialog;
    private CountDownTimer timer;

    /**
     * Runs when the load finishes: opens the main activity if the timer is already done, otherwise
     * leaves that to the timer.
     */
    private void onLoadComplete(final Exception exc, final App app) {
        if (timerElapsed)
            openMainActivity();
        else
            dataReady = true;
    }

    private void openMainActivity() {
        try {
            // The loading dialog exists only when the timer finished first; the field is cleared
            // once it is dismissed.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must run before any AppConfig.get() call below.
        AppInitializer.init(getApplicationContext());
        if (!AppConfig.get().hasPublicId()) {
            openMainActivity();
        } else {
            ImageView logoView;
            if (AppConfig.get().hasMainLogo()) {
                logoView = (ImageView) findViewById(R.id.imageViewMainLogo);
                // The drawable is found by resource name at runtime, under this package.
                logoView.setImageResource(getResources().getIdentifier("ic_main_logo", "drawable", getPackageName()));
                logoView.setVisibility(View.VISIBLE);
            }
            if (AppConfig.get().hasSponsorBig()) {
                logoView = (ImageView) findViewById(R.id.imageViewSponsorBig);
                logoView.setImageResource(getResources().getIdentifier("ic_sponsor_big", "drawable", getPackageName()));
                logoView.setVisibility(View.VISIBLE);
            }
            if (AppConfig.get().hasSponsorLogo()) {
                logoView = (ImageView) findViewById(R.id.imageViewSponsorLogo);
                logoView.setImageResource(getResources().getIdentifier("ic_sponsor_logo", "drawable", getPackageName()));
                logoView.setVisibility(View.VISIBLE);
            }
            if (!AppConfig.get().isBrandingHidden()) {
                logoView = (ImageView) findViewById(R.id.imageViewLogo);
                logoView.setImageResource(getResources().getIdentifier("ic_brand", "drawable", getPackageName()));
                logoView.setVisibility(View.VISIBLE);
            }
            // The main screen opens once both the minimum splash time and the data load are done
            timer = new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        if (dataReady)
                            openMainActivity();
                        else {
                            timerElapsed = true;
                            // The dialog appears only on this late path and is dismissed in
                            // openMainActivity.
                            loadingDialog = LoadingDialog.showIndeterminate(SplashActivity.this);
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            // Data is loaded only when the default menu position is 0.
            if (AppConfig.get().getDefaultMenuItemPosition() == 0)
                CyvibexApi.getInstance().loadApp(AppConfig.get().getPublicIdTag(), this, (exc, app) -> onLoadComplete(exc, app));
            else
                dataReady = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the minimum time opens nothing afterwards.
        if (timer != null)
            timer.cancel();
    }
}
