package app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import activity.ThemedActivity;
import callback.AppLoadCallback;
import client.ApiClient;
import app.client.AppConfig;
import dialog.LoadingDialog;
import menu.MenuHelper;
import res.Dimens;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;

/**
 * Main view to display an app content.
 */
public class ContentFragment extends BaseFragment {
	/**
	 * Header state is adjusted per content in applyHeader; the image stays visible only for the
	 * app's default content.
	 */
	private KenBurnsView headerImage;
	private RelativeLayout headerLayout;
	private FrameLayout overlayLayout;
	
	private LoadingDialog progressDialog;
	
	private TextView titleView;
	private Menu optionsMenu;
	
	private boolean localeDialogShown;
	private boolean rgpdDialogShown;
	
	/**
	 * Refreshes the header whenever the back stack changes.
	 */
	FragmentManager.OnBackStackChangedListener backStackListener = () -> refreshHeader();
	
	private JSONObject pendingContent = null;
	private String appId = null;
	private App app = null;
	
	private int imageWidth = 0, imageHeight = 0;
	
	/**
	 * True until the first content replaces the back stack; showContent and onLocaleChosen reset
	 * it to force a fresh root.
	 */
	private Boolean firstLoad = true;
	private ThemedActivity themedActivity;
	
	/**
	 * Creates and returns a new instance of ContentFragment.
	 * @param appId The public id of the app to show.
	 * @return The created ContentFragment.
	 */
	public static ContentFragment newInstance (String appId) {		
		ContentFragment cf = new ContentFragment();
		cf.appId = appId;
		return cf;
	}
	
	private void applyHeader (String contentId) {
		if (app == null && appId != null) {
			AppList.getInstance().getApp(appId);
		} else if (r() != null) {
			View toolbarView = ((ThemedActivity) r()).getToolbar();
			
			if (app != null) {
				headerLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
				// Non-default contents, or apps with a hidden header, shrink the header to the
				// toolbar height.
				if (app.hiddenHeader() || !contentId.equals(app.getDefaultContentId())) {
					params.height = themedActivity.getToolbar().getHeight();
					
					if (AppConfig.get().hidesInnerHeaders() || app.getPublicId().equals(AppConfig.get().getMainAppId())) {
						headerLayout.setVisibility(View.GONE);
					}
					
				} else {
					params.height = (int)L().getDimensionPixelSize(Dimens.headerHeight);
					if (!AppConfig.get().isToolbarFixed() && toolbarView != null) {
						toolbarView.setEnabled(false);
					}
					if (!app.isHeaderAnimated()) {
						headerImage.e();
					}
				}
				
				headerLayout.setLayoutParams(params);
			} else {
				if (!AppConfig.get().isToolbarFixed() && toolbarView != null) {
					toolbarView.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Gets the id of the current content being displayed.
	 * @return The id of the current content being displayed.
	 */
	private String currentContentId () {
		String contentId = "";
		
		// An empty back stack yields "", which H0 treats as "load the app's root content".
		if (D().g() > 0) {
			contentId = D().f(D().g() - 1).a();
		}
		
		return contentId;
	}
	
	/**
	 * Updates the views related to the app: the title and the header image.
	 */
	private void updateViews () {
		if (app != null) {
			titleView.setVisibility(View.GONE);
			
			updateTitle();
			
			// Header
			if (app.getImageUrl().isEmpty()) {
				headerImage.setVisibility(View.INVISIBLE);
			} else {
				headerImage.setVisibility(View.VISIBLE);
				// The image URL is a format string that receives the measured header size, so this
				// must run after onGlobalLayout has filled imageWidth and imageHeight.
				String url = String.format(app.getImageUrl(), imageWidth, imageHeight);
				f5.d_2.g().d(url, headerImage, new f5.c_2.b_2().v(true).u(true).t());
			}
			
			app.getTheme().styleHeader(headerLayout, headerImage);
			r().invalidateOptionsMenu();
			
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText("");
		}
	}
	
	private void updateTitle () {
		if (themedActivity != null) {
			String title = "";
	
			if (app == null) {
				title = R(Strings.defaultTitle);
			} else if (!app.hiddenTitleHeader()) {
				title = app.getTitle();
			}
			
			themedActivity.setHeaderTitle(title);
		}
	}
	
	// Lifecycle -------------------------------------------------------------------------------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (activity instanceof ThemedActivity) {
			themedActivity = (ThemedActivity) activity;
		}
		
		updateTitle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View v = inflater.inflate(Layouts.content, container, false);
        v1(true); // Report that this fragment wants to populate the options menu 
        
        // UI Elements.
        overlayLayout = (FrameLayout) v.findViewById(Ids.overlay);
        headerLayout = (RelativeLayout) v.findViewById(Ids.header);
        headerImage = (KenBurnsView) v.findViewById(Ids.headerImage);
        titleView = (TextView) v.findViewById(Ids.statusText);
      
        // Width and height are zero until the first layout pass, so loading and header setup wait
        // for it; the listener removes itself to run only once.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
		        imageWidth = headerImage.getWidth();
		        imageHeight = headerImage.getHeight();
		        
		        if (appId != null && app == null) {
		        	showProgress();
		        	ApiClient.getInstance().loadApp(appId, r(), loadCallback);
		        }
		        
		        updateViews();
		        
		        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
			}
        	
        });
        
        return v;
 	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (app != null && r() != null) {
			app.configureTheme((ThemedActivity) r());
			app.getTheme().styleView(view);
		}
	}
	
	/**
	 * Handle a response from loading the app from the server.
	 */
	private AppLoadCallback loadCallback = new AppLoadCallback () {
		
		private void retry (DialogInterface dialog, int which) {
			if (appId == null) 
				return;
			
			showProgress();
			ApiClient.getInstance().loadApp(appId, r(), loadCallback);
		}
		
		private void exitActivity (DialogInterface dialog, int which) {
			r().finish();
		}
		
		private void doNothing (DialogInterface dialog, int which) {
			// Do nothing
		}
		
		private void retryOnClick (View view) {
			showProgress();
			ApiClient.getInstance().loadApp(appId, r(), loadCallback);
			titleView.setOnClickListener(null);
		}
		
		private void openViewIntent (DialogInterface da, int which) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.baseUrl + appId));
			startActivity(i);
		}
		
		@Override
		public void onResult (Exception ex, Object result) {
			onAppLoaded(ex, (App) result);
		}

		public void onAppLoaded(Exception e, App result) {
			dismissProgress();
			AlertDialog.Builder b = null;
			
			if (e != null) {
				// getMessage() must be non-null for every exception passed here, otherwise this
				// comparison throws.
				if (e.getMessage().equals("SERVER_LOAD_APP_ERROR")) {
					b = new AlertDialog.Builder(r())
							.setTitle(Strings.errorTitle)
							.setMessage(Strings.loadAppError)
							.setPositiveButton(Strings.retry, (da, which) -> retry(da, which))
							.setNegativeButton(android.R.string.cancel, (da, which) -> exitActivity(da, which))
							.setCancelable(false);
					
					// On a server error, a cached copy of the app from AppList lets the user
					// continue offline instead of leaving.
					app = AppList.getInstance().getApp(appId);
					
					if (app != null) {
						app.configureTheme(((ThemedActivity) r()));
						updateViews();
						loadContent(appId);
						
						// Replaces the "cancel" button that would finish the activity, since
						// cached content is already shown.
						b.setNegativeButton(Strings.continueOffline, (da, which) -> doNothing(da, which));
					} else {
						titleView.setVisibility(View.VISIBLE);
						titleView.setText(Strings.retry);
						titleView.setOnClickListener((view) -> retryOnClick(view));
					}
					
				} else if (e.getMessage().equals("SERVER_LOAD_APP_NOT_PARENT")) {
					
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(Strings.appUnavailable);
					
					b = new AlertDialog.Builder(r())
							.setTitle(Strings.errorTitle)
							.setMessage(Strings.openInBrowserMessage)
							.setPositiveButton(android.R.string.yes, (da, which) -> openViewIntent(da, which))
							.setNegativeButton(android.R.string.no, (da, which) -> doNothing(da, which));
				} else if (e.getMessage().equals("SERVER_LOAD_CONTENT_NOT_EXISTS")) {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(Strings.contentNotFound);
					
					b = new AlertDialog.Builder(r())
							.setTitle(Strings.errorTitle)
							.setMessage(Strings.contentNotFound)
							.setPositiveButton(android.R.string.ok, (da, which) -> doNothing(da, which));
				}
			} else {
				if (result == null) {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(Strings.contentNotFound);
					
					b = new AlertDialog.Builder(r())
							.setTitle(Strings.errorTitle)
							.setMessage(Strings.contentNotFound)
							.setPositiveButton(android.R.string.ok, (da, which) -> doNothing(da, which));
				} else {
					app = result;
					app.configureTheme((ThemedActivity) r());
					
					// Announce that the app is about to be shown
					Intent i = new Intent("APP_WILL_SHOW");
	                i.putExtra("APP_WILL_SHOW_PUBLIC_ID", app.getPublicId());
	                i.putExtra("APP_WILL_SHOW_TITLE", app.getTitle());
	                i.putExtra("APP_WILL_SHOW_ACTIVITY", app.getMainActivity().getName());
	                // The broadcast is sent before updateViews and loadContent so receivers learn
	                // of the app before its content appears.
	                c0.a_2.b(r()).e(i);
				
					updateViews();
					loadContent(appId);
				}
			}
			
			if (b != null) {
				b.show();
			}
		}
	};
	
	public void prepareContent(String id) {
		this.pendingContent = app.getContent(id, true);
	}
	
	@Override
	public void H0 () {
		super.H0();
		
        D().a(backStackListener);
        String id = currentContentId();
        
        // Content prepared by prepareContent is shown directly, skipping the back stack lookup.
        if (pendingContent != null) {
        	// Show a fast pre-loaded content
        	if (D() != null) {
        		D().j();
        	}
        	showContent(pendingContent);
        	pendingContent = null;
        } else {
	        if (id.isEmpty() || id.equals("-1")) {
				
				firstLoad = true;
				id = appId;
			} else if (D().e(id) != null) {
				// Content exists and will be shown as a result from the back stack.
				return;
			}
			
			loadContent(id);
        }
	}
	
	@Override
 	public void C0 () {
		super.C0();
        D().n(backStackListener);
        // Allows the privacy dialog to show again after the fragment resumes, if consent is still
        // pending.
        rgpdDialogShown = false;
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		
		if (app != null) {
			inflater.inflate(Menus.appMenu, menu);
			MenuHelper.setupMenu(menu, app);
			optionsMenu = menu;
		}
		
	}
	
	@Override
	public void t0 () {
		dismissProgress();
		super.t0();
	}
	
	@Override
	public boolean A0(MenuItem item) {
		if (!MenuHelper.onItemSelected(r(), optionsMenu, item, app, currentContentId(), this)) {
			if (item.getItemId() == android.R.id.home) {
				// Pops one entry per counted entry to return to the root content.
				for (int i = 0; i < r().getFragmentManager().getBackStackEntryCount(); i++) {
					r().getFragmentManager().popBackStack();
				}
				
				return true;
			}
		} else {
			return true;
		}
		
		
		return super.A0(item);
	}
	
	// Progress Dialog -------------------------------------------------------------------------------------------------------------
	public void showProgress () {
		if (progressDialog == null) {
			progressDialog = LoadingDialog.show(r());
		}
	}
	
	public void dismissProgress () {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	// Getters & Setters -------------------------------------------------------------------------------------------------------------
	public App getApp2() {
		return app;
	}
	
	/**
	 * Checks if this instance is being loaded for the first time to update the UI accordingly (e.g.: Locale dialog).
	 * @return true if this instance is being loaded for the first time, false otherwise.
	 */
	public boolean isFirstLoad () {
		return this.firstLoad;
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	public void loadContent (String id) {
        if (app != null) {
        	
        	// Check if should show locale dialog if there are more than one locale configured.
        	boolean shouldShowLocaleDialog = false;
        	// With exactly one locale its content is used without asking; with several, a stored
        	// locale code that matches one skips the dialog.
        	if (firstLoad && app.getLocales().length() > 0) {
        		if (app.getLocales().length() == 1) {
    				id = ((JSONObject) app.getLocales().opt(0)).optString("contentId");
        		} else if (app.getLocales().length() > 1) {
        			shouldShowLocaleDialog = true;
        			
        			String localeCode = AppConfig.get().getLocaleCode();
        			if (!localeCode.isEmpty()) {
    					for (int i = 0; i < app.getLocales().length(); i++) {
    						if (((JSONObject) app.getLocales().opt(i)).optString("code").equals(localeCode)) {
    	        				id = ((JSONObject) app.getLocales().opt(i)).optString("contentId");
    	        				shouldShowLocaleDialog = false;
    						}
    					}
        			}
        		}
        	}
        	
        	if (shouldShowLocaleDialog) {
        		overlayLayout.setVisibility(View.VISIBLE);
        		overlayLayout.setBackgroundColor(Color.parseColor(app.getLogoAverageColor()));
        		showLocaleDialog();
        	} else {
        		showContent(app.checkOwnContentId(id) ? app.getContent(id, true) : app.getDefaultContent());
        	}
        	
        }
	}
	
	/**
	 * Show a locale selection dialog to force the user to choose it before navigating deeper in the content.
	 */
	public void showLocaleDialog () {
		// Guards against stacking several locale dialogs when loadContent runs repeatedly before a
		// choice.
		if (!localeDialogShown) {
			localeDialogShown = true;	
			
			final JSONArray locales = app.getLocales();
			CharSequence [] localeNames = new CharSequence [locales.length()];
			for (int i = 0; i < locales.length(); i++) {
				localeNames[i] = ((JSONObject) locales.opt(i)).optString("name");
			}
			
			AlertDialog.Builder b = new AlertDialog.Builder(r());
			b.setTitle(Strings.chooseLanguage);
			b.setItems(localeNames, (dialog, which) -> onLocaleChosen(locales, dialog, which))
				.setCancelable(false);
			b.show();
		}
	}
	
	private void onLocaleChosen(JSONArray locales, DialogInterface dialog, int which) {
		localeDialogShown = false;	
		
		// Picking the already-active locale does nothing, leaving the current content in place.
		if (!AppConfig.get().getLocaleCode().equals(((JSONObject) locales.opt(which)).optString("code"))) {
			AppConfig.get().setLocaleCode(((JSONObject) locales.opt(which)).optString("code"));
			firstLoad = true;
			loadContent(((JSONObject) locales.opt(which)).optString("contentId"));
		}
	}
	
	public void showContent (JSONObject data) {
		// No content is shown until privacy consent is confirmed; confirmRgpdAndShow calls back
		// here with the same data.
		if (!app.hasConfirmedRGPD()) {
			if (!rgpdDialogShown) {
				rgpdDialogShown = true;
				new AlertDialog.Builder(r())
		        .setTitle(Strings.privacyTitle)
		        .setMessage(Strings.privacyMessage)
		        .setNeutralButton(Strings.privacyDetails, (dialog, which) -> openRgpdPage(dialog, which))
		        .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmRgpdAndShow(data, dialog, which)).show();
			}
		} else {
			try {
				overlayLayout.setVisibility(View.GONE);
				if (D() != null) {
					Fragment fragment = null;
					FragmentTransaction ft = D().b();
				
					if (data != null) {
						// The default content's link and video items are forced to open inside the
						// app rather than externally.
						if (data.optString("id").equals(app.getDefaultContentId())) {
							try {
								if (data.optString("kind").equals("lk")) {
									JSONObject d = data.optJSONObject("data");
									d.put("external", false);
									
									data.put("data", d);
		
								} else if (data.optString("kind").equals("vd")) {
									JSONObject d = data.optJSONObject("data");
									d.put("external", false);
									
									data.put("data", d);
								}
								
							} catch (JSONException e) {
								// Never called
							}
						}
						
						// Returning to the default content pops back to the first entry instead of
						// pushing a duplicate, and marks the next load as a fresh root.
						if (!firstLoad && data.optString("id").equals(app.getDefaultContentId()) && D().g() > 1) {
							D().m(null, 1);
							firstLoad = true;
							
							return;
						}
						
						fragment = ItemFactory.createFragment(data, this);
						
						if (fragment == null) {
							return;
						}
						
						ft.l(Ids.contentContainer, fragment, data.optString("id"));
					
						// A first load clears the whole back stack so the new content becomes the
						// root; later loads are pushed under their id as tag.
						if (firstLoad) {	
							while (D().g() != 0) {
								D().l();
							}
							
							firstLoad = false;
						} else {
							ft.f(data.optString("id"));
						}
							
					} else {
						fragment = ItemFactory.createFragment(null, this);
						
						if (fragment == null) {
							return;
						}
						
						ft.k(Ids.contentContainer, fragment);
					}
					
					ft.g();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Shows the RGPD content in a browser window.
	 * @param dialog The dialog that triggered the action. 
	 * @param which The selected option. @see {@link DialogInterface}
	 */
	private void openRgpdPage (DialogInterface dialog, int which) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		// Unlike other URLs here this adds "/rgpd/" with a leading slash directly after baseUrl.
		browserIntent.setData(Uri.parse(ApiClient.baseUrl + "/rgpd/" + app.getPublicId()));
		startActivity(browserIntent);
	}
	
	/**
	 * Marks the app RGPD as confirmed and triggers the the content to be shown. 
	 * @param data The content to show.
	 * @param dialog The dialog that triggered the action.
	 * @param which The selected option. @see {@link DialogInterface}
	 */
	private void confirmRgpdAndShow (JSONObject data, DialogInterface dialog, int which) {
		rgpdDialogShown = false;
		app.confirmRGPD();
		app.save();
		showContent(data);
	}
	
	/**
	 * Refreshes the header for the content at the top of the back stack.
	 */
	private void refreshHeader () {
		if (D() == null) {
			return;
		}
		
		String id = null;
		if (D().g() > 0) {
			id = D().f(D().g() - 1).a();
			if (id != null)	 {
				applyHeader(id);
			}
		}
    }
	
	public void showHeader(JSONObject contentData) {
		if (contentData != null) {
			applyHeader(contentData.optString("id"));
		}
	}
}
