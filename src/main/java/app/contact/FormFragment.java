/*
 * Builds an Android form from a JSON field list, checks what the user entered and posts the
 * answers. newInstance reads the field array and the geolocation settings. onCreateView turns each
 * field into a view and keeps the input views, in order, in inputViews. The submit button's
 * onClick walks that list and fills the shared answers object with a version and a positional
 * values array. It then goes straight to submitAnswers or through a location prompt that may add a
 * "geo" entry, and submitAnswers either stops on a missing location or sends the answers and shows
 * the outcome.
 */
package app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.client.CyvibexApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.cyvibex.adhoc.enfermeriablog.R;

import app.ui2.MultiSelectView;

/**
 * Handles its own submit clicks and serves as the limit listener for multi-select inputs; open
 * does nothing and shouldShow always returns true.
 */
public class FormFragment extends BaseFragment implements ItemFactory.Openable, View.OnClickListener, MultiSelectView.SelectionLimitListener {
    /**
     * Input views in field order: text, multi-select, spinner, checkbox and image placeholders.
     * onClick builds the values array from this order, so labels, headers, links and spacers get
     * no slot.
     */
    private List inputViews;
    /**
     * Field definitions from the data's "items" array; each element's "kind" selects the view
     * built in onCreateView.
     */
    private JSONArray fields;
    /**
     * Sent back as "version" with every answer set.
     */
    private String version;
    /**
     * Decides whether onClick shows the location prompt before submitting.
     */
    private Boolean geoEnabled;
    /**
     * When true, submitAnswers refuses to send without a usable "geo" entry.
     */
    private Boolean geoRequired;
    /**
     * Prompt text; replaced by a default string on the first submit if it is empty.
     */
    private String geoInfoMsg;
    /**
     * Extra explanation that is appended to the declined message only when it is non-empty.
     */
    private String geoDeclinedMsg;
    /**
     * Created in onCreateView and kept across submit attempts, so a "geo" entry from an earlier
     * accepted prompt stays while "version" and "values" are replaced on each click.
     */
    private JsonObject answers;
    private Button submitButton;
    /**
     * Last usable fix, set from the last known position or by the listener and read when the
     * prompt is accepted.
     */
    private Location location = null;
    private LocationManager locationManager;
    /**
     * Stores the first fix with nonzero coordinates and then unregisters itself, so a request
     * yields at most one stored update.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            // A latitude or longitude of exactly 0 counts as no fix, matching the checks in
            // onLocationAccepted.
            if (l == null || l.getLatitude() == 0 || l.getLongitude() == 0) {
                return;
            }

            location = l;

            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }

        // Provider status changes need no handling here.
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    @Override
    public void open(Activity activity) { }
    @Override
    public Boolean shouldShow() {
        return true;
    }

    /**
     * Full width and content height; shared by label and header rows.
     */
    private LinearLayout.LayoutParams createFullWidthParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts the field's "items" array to strings with optString, so non-string entries are
     * stringified; the result feeds both the single-choice adapter and the multi-select view.
     */
    private List parseItems(JSONObject data) {
        JSONArray items = data.optJSONArray("items");
        List theseItems = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            theseItems.add(items.optString(i));
        }

        return theseItems;
    }

    /**
     * Called by a multi-select view that was given a maximum in onCreateView; for example, a
     * maximum of 3 puts 3 into the max-selection message.
     */
    @Override
    public void onLimitExceeded(int limit) {
        new AlertDialog.Builder(getActivity())
            .setMessage(String.format(getString(R.string.maxSelectionReached), limit))
            .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissAlert(dialog, which))
            .show();
    }

    private static void dismissAlert(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Validates every input and builds the values array, then ends in one of three ways: a
     * required-field alert, a min-selection alert, or submission, either direct or through the
     * location prompt. A skipped input adds nothing, so later values shift up. For example, a
     * filled text input "Hi", a label, a checked checkbox and an image placeholder give ["Hi",
     * true, []].
     */
    @Override
    public void onClick(View vw) {
        // Disabled first so a second tap does not start another submission while this one runs;
        // every failing branch below re-enables it.
        submitButton.setEnabled(false);
        Boolean mandatoryFailed = false;
        String selectionMessage = null;
        String label;
        JsonArray ansVals = new JsonArray();
        JsonElement ansVal = null;
        EditText et;
        View inputView;

        // Collects one value per input in form order; empty mandatory inputs block the submission
        for (Object view : inputViews) {
            inputView = (View) view;
            // Reset for each input, so a skipped or failed input adds nothing at the end of the
            // loop.
            ansVal = null;

            if (inputView instanceof EditText) {
                et = (EditText) inputView;
                label = et.getText().toString().trim();
                // Every text input is tagged at the end of the onCreateView loop, so this value is
                // never null.
                Boolean mandatory = (Boolean) et.getTag(R.id.tagMandatory);

                if (mandatory && label.equals("")) {
                    et.setError(getString(R.string.fieldRequired));

                    // Only the first failing input takes focus and scrolls into view; later
                    // failures just show their error.
                    if (!mandatoryFailed) {
                        mandatoryFailed = true;
                        et.requestFocus();
                        getView().scrollTo(0, et.getTop());
                    }

                    continue;
                } else {
                    et.setError(null);
                }

                ansVal = new JsonPrimitive(label);
            } else if (inputView instanceof MultiSelectView) {
                MultiSelectView msv = (MultiSelectView) inputView;
                Boolean mandatory = (Boolean) msv.getTag(R.id.tagMandatory);
                List<String> selecteds = msv.getSelectedStrings();

                if (mandatory && selecteds.isEmpty()) {
                    if (!mandatoryFailed) {
                        mandatoryFailed = true;
                        msv.requestFocus();
                        getView().scrollTo(0, msv.getTop());
                    }

                    continue;
                }

                // This is -1 when the field sets no minimum, so the size check below can never
                // trigger in that case.
                int minSelection = (int) msv.getTag(R.id.tagMinSelection);

                // With too few choices the selector reopens, and if several inputs fall short, the
                // last one's message wins. For example, minSelection 2 with one choice made gives
                // the min-selection text with 2.
                if (selecteds.size() < minSelection) {
                    msv.performClick();
                    getView().scrollTo(0, msv.getTop());
                    selectionMessage = String.format(getString(R.string.minSelectionRequired), minSelection);

                    continue;
                }

                // The choices are sent as one comma-separated string, so ["A", "B"] becomes "A,
                // B".
                ansVal = new JsonPrimitive(TextUtils.join(", ", selecteds));
            } else if (inputView instanceof Spinner) {
                Spinner s = (Spinner) inputView;

                // With no selected item, for example because the items list is empty, the spinner
                // adds no value, whether or not it is mandatory.
                if (s.getSelectedItem() == null) {
                    continue;
                }

                label = s.getSelectedItem().toString().trim();
                Boolean mandatory = (Boolean) s.getTag(R.id.tagMandatory);

                if (mandatory && label.equals("")) {
                    if (!mandatoryFailed) {
                        mandatoryFailed = true;
                        // Opens the dialog-mode spinner so the user can pick a value at once.
                        s.performClick();
                        getView().scrollTo(0, s.getTop());
                    }

                    continue;
                }

                ansVal = new JsonPrimitive(label);
            } else if (inputView instanceof CheckBox) {
                CheckBox cb = (CheckBox) inputView;
                Boolean mandatory = (Boolean) cb.getTag(R.id.tagMandatory);

                // A failed mandatory checkbox leaves ansVal null and adds nothing. Otherwise its
                // boolean is added here and the shared add below is skipped.
                if (mandatory && !cb.isChecked()) {
                    cb.setError(getString(R.string.fieldRequired));

                    if (!mandatoryFailed) {
                        mandatoryFailed = true;
                        cb.requestFocus();
                        getView().scrollTo(0, cb.getTop());
                    }
                } else {
                    cb.setError(null);
                    ansVals.add(new JsonPrimitive(cb.isChecked()));

                    continue;
                }
            } else if (inputView instanceof ImageView) {
                // An image placeholder always adds an empty array, which keeps its slot in the
                // values.
                ansVal = new JsonArray();
            }

            if (ansVal != null) {
                ansVals.add(ansVal);
            }
        }

        // These are written before the outcome is chosen, so they replace the previous attempt's
        // entries even when this attempt fails.
        answers.add("version", new JsonPrimitive(version));
        answers.add("values", ansVals);
        AlertDialog.Builder alert;
    
        // A required-field error takes priority over a min-selection message.
        if (mandatoryFailed) {
            submitButton.setEnabled(true);
            alert = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.fieldRequired)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissMissingFields(dialog, which));
        } else if (selectionMessage == null) {
            // With geolocation off, answers go out without a prompt. With it on, the user is asked
            // first, and both answers lead to submitAnswers, where the geo-required check runs; a
            // declined prompt leaves "geo" unset.
            if (!geoEnabled) {
                submitAnswers();

                return;
            } else {
                // The default is stored back into the field, so later clicks reuse it.
                if (geoInfoMsg.isEmpty()) {
                    geoInfoMsg = getString(R.string.geoInfoDefault);
                }

                alert = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.geoInfoTitle)
                    .setMessage(geoInfoMsg)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> onLocationAccepted(dialog, which))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> dismissLocationPrompt(dialog, which));
            }
        } else {
            submitButton.setEnabled(true);
            alert = new AlertDialog.Builder(getActivity())
                .setMessage(selectionMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissSelectionError(dialog, which));
        }

        // Every branch reaches this call except the direct submission, which returned early.
        alert.show();
    }

    /**
     * Only closes the alert; the submit button was already re-enabled before the alert was built.
     */
    private static void dismissMissingFields(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Only closes the alert; the user can then change the selection and submit again.
     */
    private static void dismissSelectionError(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Declining still submits. Unless an earlier acceptance set "geo", submitAnswers then treats
     * the location as declined when geoRequired is set.
     */
    private void dismissLocationPrompt(DialogInterface dialog, int which) {
        dialog.dismiss();
        submitAnswers();
    }

    /**
     * Attaches the current location to the answers when it can, and then always submits.
     */
    private void onLocationAccepted(DialogInterface dialog, int which) {
        // The location manager is kept in a field so the listener can unregister itself and onDestroy can
        // remove pending updates.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers, and null means none is enabled.
        String locProv = locationManager.getBestProvider(new Criteria(), true);

        // A passive-only or missing provider with no held fix skips this block and leaves "geo"
        // untouched, so a required location then reads as declined unless an earlier attempt set
        // it.
        if ((locProv != null && !locProv.equals(LocationManager.PASSIVE_PROVIDER)) || location != null) {
            // Without an enabled provider only the fix already held can be used.
            Location loc = locProv != null ? locationManager.getLastKnownLocation(locProv) : null;

            // Without a usable last known position, GPS updates are requested for a later attempt
            if (loc != null && loc.getLatitude() != 0d && loc.getLongitude() != 0d) {
                location = loc;
            } else {
                // Asks for GPS fixes at most every 5000 ms and 100 m. The listener's fix arrives
                // after this call returns, so only a later submit attempt can use it.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, locationListener);
            }

            // Checks the field rather than loc, so a fix that the listener stored from an earlier
            // request is used when the last known position is unusable.
            if (location != null && location.getLatitude() != 0d && location.getLongitude() != 0d) {
                JsonObject geoMap = new JsonObject();

                geoMap.addProperty("lat", location.getLatitude());
                geoMap.addProperty("lon", location.getLongitude());
                answers.add("geo", geoMap);
            } else {
                // Gson stores a null value as JsonNull, which submitAnswers reports as location
                // unavailable rather than declined.
                answers.add("geo", null);
            }
        }

        submitAnswers();
    }

    private void openLink(View v) {
        // The link was stored on the view as a tag in onCreateView.
        getSession().loadContent((String) v.getTag(R.id.tagLink));
    }

    /**
     * Copies the form settings out of the data once. The flags default to false and the messages
     * to empty strings.
     */
    public static FormFragment newInstance(JSONObject data, ContentFragment session) {
        FormFragment fragment = new FormFragment();
        fragment.setData(data, session);
        fragment.fields = fragment.getData().optJSONArray("items");
        fragment.version = fragment.getData().optString("version");
        fragment.geoEnabled = fragment.getData().optBoolean("geoEnabled", false);
        fragment.geoRequired = fragment.getData().optBoolean("geoRequired", false);
        fragment.geoInfoMsg = fragment.getData().optString("geoInfoMsg", "");
        fragment.geoDeclinedMsg = fragment.getData().optString("geoDeclinedMsg", "");

        return fragment;
    }

    /**
     * Last check before sending. With geoRequired set, a missing or JSON-null "geo" stops the
     * submission with an explanation; otherwise the answers are posted.
     */
    private void submitAnswers() {
        if (geoRequired && (!answers.has("geo") || answers.get("geo").isJsonNull())) {
            submitButton.setEnabled(true);
            String message;

            // A null entry means the location was accepted but not obtained, and no entry means it
            // was declined. A declined message with a reason reads: declined text, blank line,
            // reason label, blank line, the reason, blank line, hint.
            if (answers.has("geo")) {
                message = getString(R.string.geoUnavailable);
            } else {
                message = getString(R.string.geoDeclined);

                if (!geoDeclinedMsg.isEmpty()) {
                    message += "\n\n" + getString(R.string.geoDeclinedReason) + "\n\n";
                    message += geoDeclinedMsg;
                }

                message += "\n\n" + getString(R.string.geoRequiredHint);
            }

            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.geoRequiredTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onAcknowledgeClick(dialog, which)).show();
        } else {
            // The progress indicator stays up until showSubmitResult dismisses it.
            getSession().showProgress();
            JsonObject post = new JsonObject();
            // The answers are nested under the form id taken from the raw data.
            post.add(getRawData().optString("id"), answers);
            // The callback's second argument is cast to Boolean and used as the success flag.
            CyvibexApi.getInstance().submitForm(post, getActivity(), (e, s) -> showSubmitResult(e, (Boolean) s));
        }
    }

    /**
     * Acknowledging only lets the dialog close; the button was already re-enabled.
     */
    private static void onAcknowledgeClick(DialogInterface dialog, int which) {
    }

    /**
     * Dismisses the progress indicator, then reports the result. On success, OK leaves the form by
     * popping the back stack. On failure, the exception message is shown when there is one,
     * otherwise a generic error.
     */
    private void showSubmitResult(Exception e, Boolean success) {
        getSession().dismissProgress();
        AlertDialog.Builder alert;
        DialogInterface.OnClickListener callback;
        String message;

        if (success) {
            alert = new AlertDialog.Builder(getActivity()).setMessage(R.string.submitSuccess);
            callback = (dialog, which) -> onSuccessAcknowledged(dialog, which);
        } else {
            // Re-enabled here at once and again on OK; the second call changes nothing further.
            submitButton.setEnabled(true);
            message = e == null ? getString(R.string.submitError) : e.getMessage();
            alert = new AlertDialog.Builder(getActivity()).setTitle(R.string.submitErrorTitle).setMessage(message);
            callback = (dialog, which) -> reEnableSubmit(dialog, which);
        }

        alert.setPositiveButton(android.R.string.ok, callback).show();
    }

    private void onSuccessAcknowledged(DialogInterface dialog, int which) {
        getFragmentManager().popBackStack();
    }

    private void reEnableSubmit(DialogInterface dialog, int which) {
        submitButton.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.form, container, false);
        LinearLayout rootView = scrollView.findViewById(R.id.formContainer);
        inputViews = new ArrayList<>();
        answers = new JsonObject();

        for (int i = 0; i < fields.length(); i++) {
            JSONObject item = fields.optJSONObject(i);
            String type = item.optString("kind");
            // Defaults to false; it is attached to each added view after the switch, for onClick
            // to read.
            Boolean mandatory = item.optBoolean("mandatory");
            View newItem = null;

            switch (type) {
                // Multi-line text input of at least three lines. When the field is not mandatory,
                // the hint gets the optional text in parentheses after the title.
                case "t":
                    EditText et = new EditText(getActivity());
                    newItem = et;
                    et.setHint(item.optString("title"));

                    if (!item.optBoolean("mandatory", false)) {
                        et.setHint(et.getHint() + " (" + getString(R.string.optional) + ")");
                    }

                    et.setAutoLinkMask(0);
                    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    et.setMinLines(3);
                    et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    inputViews.add(newItem);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.itemSpacing), 0, getResources().getDimensionPixelOffset(R.dimen.itemSpacing));
                    newItem.setLayoutParams(textParams);
                    newItem.setBackground(getActivity().getResources().getDrawable(R.drawable.input_background));
                    getSession().getApp().getTheme().styleEditText(et);
                    break;
                // Label text only. It is not added to inputViews, so it has no slot in the values.
                case "l":
                    TextView title = new TextView(getActivity());
                    newItem = title;
                    title.setText(item.optString("title"));
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    title.setAutoLinkMask(0);
                    LinearLayout.LayoutParams labelParams = createFullWidthParams();
                    labelParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.labelSpacing), 0, getResources().getDimensionPixelOffset(R.dimen.sectionSpacing));
                    newItem.setLayoutParams(labelParams);
                    getSession().getApp().getTheme().styleLabelText(title);
                    break;
                case "s":
                    // Single-line text input, handled like the multi-line kind in onClick.
                    EditText shortText = new EditText(getActivity());
                    newItem = shortText;
                    shortText.setHint(item.optString("title"));

                    if (!item.optBoolean("mandatory", false)) {
                        shortText.setHint(shortText.getHint() + " " + "(Opcional)");
                    }

                    shortText.setAutoLinkMask(0);
                    shortText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    shortText.setSingleLine();
                    inputViews.add(newItem);
                    LinearLayout.LayoutParams shortTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    shortTextParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.itemSpacing), 0, getResources().getDimensionPixelOffset(R.dimen.itemSpacing));
                    newItem.setLayoutParams(shortTextParams);
                    newItem.setBackground(getActivity().getResources().getDrawable(R.drawable.input_background));
                    getSession().getApp().getTheme().styleEditText(shortText);
                    break;
                case "i":
                    // Added to inputViews but neither tagged nor placed in the layout, so it only
                    // reserves an empty-array slot in the values.
                    inputViews.add(new ImageView(getActivity()));
                    break;
                case "b":
                    // Link row that loads its linked content through the session when tapped; it
                    // is not an input.
                    TextView btn = new TextView(getActivity());
                    newItem = btn;
                    btn.setText(item.optString("title"));
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    btn.setAutoLinkMask(0);
                    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.link_icon, 0, 0, 0);
                    btn.setCompoundDrawablePadding(15);
                    btn.setTag(R.id.tagLink, item.optString("link"));
                    btn.setOnClickListener(v -> openLink(v));
                    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    linkParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.itemSpacing), getResources().getDimensionPixelOffset(R.dimen.itemSpacing), 0, getResources().getDimensionPixelOffset(R.dimen.itemSpacing));
                    newItem.setLayoutParams(linkParams);
                    getSession().getApp().getTheme().styleLabel(btn);
                    break;
                case "o":
                    // Choice field, built as either a multi-select view or a single-choice dialog
                    // spinner; both are handled through the Spinner variable.
                    Spinner inputSpinner;

                    if (item.optBoolean("multiselect")) {
                        MultiSelectView msv = new MultiSelectView(getActivity());
                        newItem = inputSpinner = msv;
                        msv.setItems(parseItems(item));
                        msv.setHint(item.optString("title"));
                        newItem.setTag(R.id.tagMinSelection, item.optInt("minSelection", -1));

                        int maxSelection = item.optInt("maxSelection", -1);

                        // Only a positive maximum sets a cap. The default of -1 leaves selection
                        // unlimited, and no limit listener is registered.
                        if (maxSelection >= 1) {
                            msv.setMaxCount(maxSelection, this);
                        }
                    } else {
                        Spinner spinner = new Spinner(getActivity(), Spinner.MODE_DIALOG);
                        newItem = inputSpinner = spinner;
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                            getActivity(),
                            android.R.layout.simple_spinner_dropdown_item,
                            parseItems(item)
                        );

                        spinner.setAdapter(dataAdapter);
                    }

                    // The default selection is selected when it is non-negative, with -1 when
                    // the field gives none.
                    int defSelection = item.optInt("defSelection", -1);

                    if (defSelection >= 0) {
                        inputSpinner.setSelection(defSelection);
                    }

                    inputViews.add(newItem);
                    // Fixed height from the spinnerHeight dimension and full width.
                    FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelOffset(R.dimen.spinnerHeight));
                    newItem.setLayoutParams(spinnerParams);
                    newItem.setBackground(getActivity().getResources().getDrawable(R.drawable.input_background));
                    getSession().getApp().getTheme().styleSpinner(inputSpinner);
                    break;
                case "y":
                    // Checkbox whose initial state comes from "checked"; onClick sends its
                    // boolean.
                    CheckBox chkBox = new CheckBox(getActivity());
                    newItem = chkBox;
                    chkBox.setText(item.optString("title"));
                    chkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    chkBox.setChecked(item.optBoolean("checked"));
                    inputViews.add(newItem);
                    LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    checkBoxParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.itemSpacing), 0, getResources().getDimensionPixelOffset(R.dimen.itemSpacing));
                    newItem.setLayoutParams(checkBoxParams);
                    getSession().getApp().getTheme().styleCheckBox(chkBox);
                    break;
                case "h":
                    // Small centred header text; it is not an input.
                    TextView header = new TextView(getActivity());
                    newItem = header;
                    header.setText(item.optString("title"));
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    header.setAutoLinkMask(0);
                    header.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams headerParams = createFullWidthParams();
                    headerParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.labelSpacing), 0, getResources().getDimensionPixelOffset(R.dimen.labelSpacing));
                    newItem.setLayoutParams(headerParams);
                    getSession().getApp().getTheme().styleLabelText(header);
                    break;
                case "p":
                    // Spacer of section height. When "line" is set, a one-pixel separator at 30%
                    // opacity follows it: the spacer is added here and the separator by the shared
                    // add after the switch.
                    newItem = new FrameLayout(getActivity());
                    newItem.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelOffset(R.dimen.sectionSpacing)));

                    if (item.optBoolean("line")) {
                        rootView.addView(newItem);
                        newItem = new FrameLayout(getActivity());
                        newItem.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        newItem.setAlpha(0.3f);
                        getSession().getApp().getTheme().styleSeparator((FrameLayout) newItem);
                    }

                    break;
            }

            // Unknown kinds and image placeholders leave newItem null, so nothing is added to the
            // layout.
            if (newItem != null) {
                newItem.setTag(R.id.tagMandatory, mandatory);
                rootView.addView(newItem);
            }
        }

        // Added after all fields, so it ends the form; this fragment handles its clicks.
        submitButton = new Button(getActivity(), null, R.style.formButton);
        submitButton.setText(R.string.submit);
        submitButton.setGravity(Gravity.CENTER_HORIZONTAL);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.sectionSpacing), 0, getResources().getDimensionPixelOffset(R.dimen.labelSpacing));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        submitButton.setLayoutParams(params);
        submitButton.setOnClickListener(this);
        getSession().getApp().getTheme().styleSubmitButton(submitButton);
        rootView.addView(submitButton);

        return scrollView;
    }

    @Override
    public void onDestroy() {
        // Stops any pending GPS request so the listener does not outlive the fragment.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        super.onDestroy();
    }
}
