/*
 * Shows one app's content: when the root view is first laid out it records the header image size
 * and, if only an id was given, loads the app through CyvibexApi, whose callback themes the views
 * and calls loadContent. loadContent picks the content id, possibly through a locale choice, and
 * showContent waits for the RGPD confirmation before swapping a fragment from ItemFactory into the
 * content container. The fragment back stack is the shared navigation state. Each entry is named
 * after its content id, currentContentId reads the top name, and the back stack listener
 * re-applies the header on every change. firstLoad decides whether new content clears the stack or
 * is pushed onto it.
 */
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

import screen.ThemedActivity;
import com.koushikdutta.async.future.FutureCallback;
import app.client.CyvibexApi;
import app.client.AppConfig;
import app.ui2.LoadingDialog;
import app.menu.MenuHelper;
import com.cyvibex.adhoc.enfermeriablog.R;

/**
 * Main view to display an app content.
 */
public class ContentFragment extends BaseFragment {
	/**
	 * Header views; the header layout's height is resized by applyHeader, and the image's measured
	 * size is read on first layout.
	 */
	private KenBurnsView headerImage;
	private RelativeLayout headerLayout;
	private FrameLayout overlayLayout;
	
	/**
	 * Non-null only while a loading dialog is up; showProgress and dismissProgress keep at most
	 * one open at a time.
	 */
	private LoadingDialog progressDialog;
	
	private TextView titleView;
	private Menu optionsMenu;
	
	/**
	 * Stops showLocaleDialog from opening a second dialog; cleared when a locale is picked.
	 */
	private boolean localeDialogShown;
	/**
	 * Stops showContent from stacking privacy dialogs; cleared on confirm and in onPause, so the
	 * dialog can appear again after the fragment resumes.
	 */
	private boolean rgpdDialogShown;
	
	/**
	 * Refreshes the header whenever the back stack changes.
	 */
	FragmentManager.OnBackStackChangedListener backStackListener = () -> refreshHeader();
	
	/**
	 * Set by prepareContent; the next onResume shows it instead of loading by id, then clears it.
	 */
	private JSONObject pendingContent = null;
	/**
	 * Given to newInstance; onResume also passes it to loadContent as the content id when the back
	 * stack is empty.
	 */
	private String appId = null;
	/**
	 * Null until the load callback sets it, either from the result or from AppList's copy; most
	 * methods skip their work or show a blank title while it is null.
	 */
	private App app = null;
	
	/**
	 * Header image size in pixels, captured on the first global layout and fed into the header
	 * image URL; both are 0 until then.
	 */
	private int imageWidth = 0, imageHeight = 0;
	
	/**
	 * True until the first content replaces the back stack; onResume and onLocaleChosen reset
	 * it to force a fresh root.
	 */
	private Boolean firstLoad = true;
	/**
	 * Set in onAttach only when the host is a ThemedActivity; updateTitle skips when it is null.
	 */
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
	
	/**
	 * Sizes the header for a content id. The app's default content gets the full header height.
	 * Any other content, or an app with a hidden header, shrinks it to the toolbar height. It is
	 * hidden entirely when inner headers are configured hidden or the app is the configured app.
	 */
	private void applyHeader (String contentId) {
		if (app == null && appId != null) {
			AppList.getInstance().getApp(appId);
		} else if (getActivity() != null) {
			View toolbarView = ((ThemedActivity) getActivity()).getToolbar();
			
			if (app != null) {
				headerLayout.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
				// Example: on a non-default content id, or with hiddenHeader() true, the header
				// takes the toolbar's current height instead of R.dimen.headerHeight.
				if (app.hiddenHeader() || !contentId.equals(app.getDefaultContentId())) {
					params.height = themedActivity.getToolbar().getHeight();
					
					if (AppConfig.get().hidesInnerHeaders() || app.getPublicId().equals(AppConfig.get().getPublicId())) {
						headerLayout.setVisibility(View.GONE);
					}
					
				} else {
					params.height = getResources().getDimensionPixelSize(R.dimen.headerHeight);
					// Unless the toolbar is fixed, it is disabled while the tall default header
					// shows and re-enabled when no app is loaded.
					if (!AppConfig.get().isToolbarFixed() && toolbarView != null) {
						toolbarView.setEnabled(false);
					}
					// Non-animated headers freeze the KenBurnsView pan-and-zoom.
					if (!app.isHeaderAnimated()) {
						headerImage.pause();
					}
				}
				
				// The params object was edited in place; setting it back makes the layout apply
				// the new height.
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
		
		// An empty back stack yields "", which onResume treats as "load the app's root content".
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			// showContent names each pushed entry after its content id, so the top entry's name is
			// the id of the content now shown.
			contentId = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
		}
		
		return contentId;
	}
	
	/**
	 * Updates the views related to the app: the title and the header image.
	 */
	private void updateViews () {
		if (app != null) {
			// The status text is only used for load errors, so it is hidden once an app exists.
			titleView.setVisibility(View.GONE);
			
			updateTitle();
			
			// Header
			if (app.getImageUrl().isEmpty()) {
				headerImage.setVisibility(View.INVISIBLE);
			} else {
				headerImage.setVisibility(View.VISIBLE);
				// The image URL is a format pattern filled with the header size. For example, a
				// 1080x540 header puts 1080 and 540 into its first two integer placeholders.
				String url = String.format(app.getImageUrl(), imageWidth, imageHeight);
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, headerImage, new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build());
			}
			
			app.getTheme().styleHeader(headerLayout, headerImage);
			// Rebuilds the options menu, since onCreateOptionsMenu only inflates items once app is
			// set.
			getActivity().invalidateOptionsMenu();
			
		} else {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText("");
		}
	}
	
	private void updateTitle () {
		if (themedActivity != null) {
			// Title is the default string with no app, the app title normally, and empty when the
			// app hides its title header.
			String title = "";
	
			if (app == null) {
				title = getString(R.string.defaultTitle);
			} else if (!app.hiddenTitleHeader()) {
				title = app.getTitle();
			}
			
			themedActivity.setToolbarTitle(title);
		}
	}
	
	// Lifecycle -------------------------------------------------------------------------------------------------------------
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Only a ThemedActivity can take the toolbar title; any other host leaves themedActivity
		// null.
		if (activity instanceof ThemedActivity) {
			themedActivity = (ThemedActivity) activity;
		}
		
		updateTitle();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.content, container, false);
        setHasOptionsMenu(true); // Report that this fragment wants to populate the options menu 
        
        // UI Elements.
        overlayLayout = v.findViewById(R.id.overlay);
        headerLayout = v.findViewById(R.id.header);
        headerImage = v.findViewById(R.id.headerImage);
        titleView = v.findViewById(R.id.statusText);
      
        // Waits for the first layout so the header image has real dimensions before its URL is
        // built. The listener removes itself after one run, so the load starts only once per view.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
		        imageWidth = headerImage.getWidth();
		        imageHeight = headerImage.getHeight();
		        
		        // Only the newInstance path, with an id but no app yet, needs a network load; an
		        // app already held just refreshes the views.
		        if (appId != null && app == null) {
		        	showProgress();
		        	CyvibexApi.getInstance().loadApp(appId, getActivity(), loadCallback);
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
		
		// On the first view creation app is still null, so this theming only takes effect when the
		// view is recreated after the app has loaded.
		if (app != null && getActivity() != null) {
			app.configureTheme((ThemedActivity) getActivity());
			app.getTheme().styleBackgroundView(view);
		}
	}
	
	/**
	 * Handle a response from loading the app from the server.
	 */
	private FutureCallback<App> loadCallback = new FutureCallback<App> () {
		
		// Retry button: reissues the same load with this callback, so another failure comes back
		// through onAppLoaded.
		private void retry (DialogInterface dialog, int which) {
			if (appId == null) 
				return;
			
			showProgress();
			CyvibexApi.getInstance().loadApp(appId, getActivity(), loadCallback);
		}
		
		private void exitActivity (DialogInterface dialog, int which) {
			getActivity().finish();
		}
		
		private void doNothing (DialogInterface dialog, int which) {
			// Do nothing
		}
		
		// Tapping the retry status text starts a new load and removes its own listener, so further
		// taps do nothing while it runs.
		private void retryOnClick (View view) {
			showProgress();
			CyvibexApi.getInstance().loadApp(appId, getActivity(), loadCallback);
			titleView.setOnClickListener(null);
		}
		
		private void openViewIntent (DialogInterface da, int which) {
			// Opens the app's page under the API base URL in a browser.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(CyvibexApi.baseUrl + appId));
			startActivity(i);
		}
		
		@Override
		public void onCompleted (Exception ex, App result) {
			onAppLoaded(ex, result);
		}

		// Turns the load result into UI. Errors are told apart by exception message, and each
		// branch may build one dialog, which is shown at the end.
		public void onAppLoaded(Exception e, App result) {
			dismissProgress();
			AlertDialog.Builder b = null;
			
			if (e != null) {
				// On a load error, any app cached in AppList is shown at once. Without a cache,
				// the status text turns into a tap-to-retry button.
				if (e.getMessage().equals("SERVER_LOAD_APP_ERROR")) {
					b = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.errorTitle)
							.setMessage(R.string.loadAppError)
							.setPositiveButton(R.string.retry, (da, which) -> retry(da, which))
							.setNegativeButton(android.R.string.cancel, (da, which) -> exitActivity(da, which))
							.setCancelable(false);
					
					app = AppList.getInstance().getApp(appId);
					
					if (app != null) {
						app.configureTheme(((ThemedActivity) getActivity()));
						updateViews();
						loadContent(appId);
						
						// Replaces the cancel button set above, so with a cached app the negative
						// choice keeps the activity open.
						b.setNegativeButton(R.string.continueOffline, (da, which) -> doNothing(da, which));
					} else {
						titleView.setVisibility(View.VISIBLE);
						titleView.setText(R.string.retry);
						titleView.setOnClickListener((view) -> retryOnClick(view));
					}
					
				} else if (e.getMessage().equals("SERVER_LOAD_APP_NOT_PARENT")) {
					
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(R.string.appUnavailable);
					
					b = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.errorTitle)
							.setMessage(R.string.openInBrowserMessage)
							.setPositiveButton(android.R.string.yes, (da, which) -> openViewIntent(da, which))
							.setNegativeButton(android.R.string.no, (da, which) -> doNothing(da, which));
				} else if (e.getMessage().equals("SERVER_LOAD_CONTENT_NOT_EXISTS")) {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(R.string.contentNotFound);
					
					b = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.errorTitle)
							.setMessage(R.string.contentNotFound)
							.setPositiveButton(android.R.string.ok, (da, which) -> doNothing(da, which));
				}
			} else {
				// A success with no app is reported like missing content.
				if (result == null) {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(R.string.contentNotFound);
					
					b = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.errorTitle)
							.setMessage(R.string.contentNotFound)
							.setPositiveButton(android.R.string.ok, (da, which) -> doNothing(da, which));
				} else {
					app = result;
					app.configureTheme((ThemedActivity) getActivity());
					
					// Announce that the app is about to be shown
					Intent i = new Intent("APP_WILL_SHOW");
	                i.putExtra("APP_WILL_SHOW_PUBLIC_ID", app.getPublicId());
	                i.putExtra("APP_WILL_SHOW_TITLE", app.getTitle());
	                i.putExtra("APP_WILL_SHOW_ACTIVITY", app.getMainActivity().getName());
	                // sendBroadcastSync runs the local receivers before returning, so they see the
	                // announcement before the views and content update.
	                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(i);
				
					updateViews();
					loadContent(appId);
				}
			}
			
			// A message matching none of the three known codes builds no dialog; only the progress
			// dialog is dismissed.
			if (b != null) {
				b.show();
			}
		}
	};
	
	public void prepareContent(String id) {
		// Requires app to be set; the looked-up content waits in pendingContent for onResume.
		this.pendingContent = app.getContent(id, true);
	}
	
	@Override
	public void onResume () {
		super.onResume();
		
        // Registered here and removed in onPause, so header refreshes only happen while resumed.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
        String id = currentContentId();
        
        if (pendingContent != null) {
        	// Show a fast pre-loaded content
        	if (getFragmentManager() != null) {
        		// popBackStack only queues the pop of the top entry; the pre-loaded content is
        		// then shown.
        		getFragmentManager().popBackStack();
        	}
        	showContent(pendingContent);
        	pendingContent = null;
        } else {
	        // An empty stack or "-1" means the root. firstLoad is reset so showContent clears the
	        // stack, and appId is passed as the content id.
	        if (id.isEmpty() || id.equals("-1")) {
				
				firstLoad = true;
				id = appId;
			} else if (getFragmentManager().findFragmentByTag(id) != null) {
				// Content exists and will be shown as a result from the back stack.
				return;
			}
			
			// If the app has not loaded yet, loadContent does nothing; the load callback calls it
			// again once the app arrives.
			loadContent(id);
        }
	}
	
	@Override
 	public void onPause () {
		super.onPause();
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        // Lets the privacy dialog appear again after the fragment resumes.
        rgpdDialogShown = false;
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is cleared first so only app_menu items show; with no app it stays empty.
		menu.clear();
		
		if (app != null) {
			inflater.inflate(R.menu.app_menu, menu);
			MenuHelper.prepareMenu(menu, app);
			// Kept for MenuHelper.handleMenuItem in onOptionsItemSelected.
			optionsMenu = menu;
		}
		
	}
	
	@Override
	public void onDestroyView () {
		dismissProgress();
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// MenuHelper gets the item first; otherwise the home button empties the back stack,
		// returning to the root content.
		if (!MenuHelper.handleMenuItem(getActivity(), optionsMenu, item, app, currentContentId(), this)) {
			if (item.getItemId() == android.R.id.home) {
				// popBackStack is queued, not immediate, so the count stays fixed in the loop.
				// With 3 entries, 3 pops are queued.
				for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++) {
					getFragmentManager().popBackStack();
				}
				
				return true;
			}
		} else {
			return true;
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	// Progress Dialog -------------------------------------------------------------------------------------------------------------
	public void showProgress () {
		// A second call while a dialog is open is a no-op.
		if (progressDialog == null) {
			progressDialog = LoadingDialog.showIndeterminate(getActivity());
		}
	}
	
	public void dismissProgress () {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	// Getters & Setters -------------------------------------------------------------------------------------------------------------
	public App getApp() {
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
        // Resolves which content to show. On first load, a single locale forces its contentId.
        // With several locales, the saved locale code picks the matching contentId. If none
        // matches, the overlay is tinted with the logo colour and the locale dialog opens instead
        // of any content.
        if (app != null) {
        	
        	// Check if should show locale dialog if there are more than one locale configured.
        	boolean shouldShowLocaleDialog = false;
        	if (firstLoad && app.getLocales().length() > 0) {
        		if (app.getLocales().length() == 1) {
    				id = ((JSONObject) app.getLocales().opt(0)).optString("contentId");
        		} else if (app.getLocales().length() > 1) {
        			shouldShowLocaleDialog = true;
        			
        			String localeCode = AppConfig.get().getLocaleCode();
        			if (!localeCode.isEmpty()) {
    					// There is no break, so if two locales share a code the last one wins.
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
        		// Ids rejected by checkOwnContentId fall back to the app's default content.
        		showContent(app.checkOwnContentId(id) ? app.getContent(id, true) : app.getDefaultContent());
        	}
        	
        }
	}
	
	/**
	 * Show a locale selection dialog to force the user to choose it before navigating deeper in the content.
	 */
	public void showLocaleDialog () {
		if (!localeDialogShown) {
			localeDialogShown = true;	
			
			final JSONArray locales = app.getLocales();
			// Item indexes match the locales array indexes, which onLocaleChosen relies on to look
			// up the chosen entry.
			CharSequence [] localeNames = new CharSequence [locales.length()];
			for (int i = 0; i < locales.length(); i++) {
				localeNames[i] = ((JSONObject) locales.opt(i)).optString("name");
			}
			
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.chooseLanguage);
			// Not cancelable, so the user must pick a language.
			b.setItems(localeNames, (dialog, which) -> onLocaleChosen(locales, dialog, which))
				.setCancelable(false);
			b.show();
		}
	}
	
	private void onLocaleChosen(JSONArray locales, DialogInterface dialog, int which) {
		localeDialogShown = false;	
		
		// Picking the locale already saved triggers no load. A new one is saved and its contentId
		// is loaded with firstLoad set, so it becomes the new root.
		if (!AppConfig.get().getLocaleCode().equals(((JSONObject) locales.opt(which)).optString("code"))) {
			AppConfig.get().saveLocaleCode(((JSONObject) locales.opt(which)).optString("code"));
			firstLoad = true;
			loadContent(((JSONObject) locales.opt(which)).optString("contentId"));
		}
	}
	
	public void showContent (JSONObject data) {
		// Until RGPD is confirmed, the call only raises the privacy dialog; its OK button confirms
		// and calls showContent again with the same data.
		if (!app.hasConfirmedRGPD()) {
			if (!rgpdDialogShown) {
				rgpdDialogShown = true;
				new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.privacyTitle)
		        .setMessage(R.string.privacyMessage)
		        .setNeutralButton(R.string.privacyDetails, (dialog, which) -> openRgpdPage(dialog, which))
		        .setPositiveButton(android.R.string.ok, (dialog, which) -> confirmRgpdAndShow(data, dialog, which)).show();
			}
		} else {
			try {
				overlayLayout.setVisibility(View.GONE);
				if (getFragmentManager() != null) {
					Fragment fragment = null;
					FragmentTransaction ft = getFragmentManager().beginTransaction();
				
					if (data != null) {
						// For the app's default content of kind lk or vd, the data's external flag
						// is set to false before the fragment is built.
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
						
						// Returning to the default content, from any depth, pops back to the root
						// instead of pushing a duplicate; the root stays the root.
						if (!firstLoad && data.optString("id").equals(app.getDefaultContentId())) {
							getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							
							return;
						}
						
						// ItemFactory may return null, in which case nothing is committed.
						fragment = ItemFactory.createFragment(data, this);
						
						if (fragment == null) {
							return;
						}
						
						// The tag is the content id, which onResume looks up with
						// findFragmentByTag to skip reloading content still held by the manager.
						ft.replace(R.id.contentContainer, fragment, data.optString("id"));
					
						if (firstLoad) {	
							// On first load the stack is emptied synchronously and this content is
							// not pushed, so it becomes the root. Later contents are pushed under
							// their id.
							while (getFragmentManager().getBackStackEntryCount() != 0) {
								getFragmentManager().popBackStackImmediate();
							}
							
							firstLoad = false;
						} else {
							ft.addToBackStack(data.optString("id"));
						}
							
					} else {
						// Null data still asks ItemFactory for a fragment, but it is neither
						// tagged nor pushed.
						fragment = ItemFactory.createFragment(null, this);
						
						if (fragment == null) {
							return;
						}
						
						ft.replace(R.id.contentContainer, fragment);
					}
					
					ft.commit();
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
		browserIntent.setData(Uri.parse(CyvibexApi.baseUrl + "rgpd/" + app.getPublicId()));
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
		// Re-entering showContent now takes the confirmed branch and displays the data.
		showContent(data);
	}
	
	/**
	 * Refreshes the header for the content at the top of the back stack.
	 */
	private void refreshHeader () {
		if (getFragmentManager() == null) {
			return;
		}
		
		String id = null;
		// An empty stack, meaning the root, leaves the header as it is.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			id = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
			if (id != null)	 {
				applyHeader(id);
			}
		}
    }
	
	public void showHeader(JSONObject contentData) {
		// Null data is ignored; otherwise the header is applied for the data's id field.
		if (contentData != null) {
			applyHeader(contentData.optString("id"));
		}
	}
}
