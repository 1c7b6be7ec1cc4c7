/*
 * Shows one incidence in full and lets the public user reply to it. onCreate looks the incidence
 * up by the "INCIDENCE" intent extra, fills the header, contact, photo and note views, and asks
 * the map fragment for a map whose callback centres the camera. A reply goes out through
 * IncidenceApi.sendNote, and the result comes back as one of three local broadcasts. Each of the
 * three receivers hides the progress dialog and unregisters all three, so only the first outcome
 * of a send is handled. The receivers and the map callback share the views and the incidence
 * fields that onCreate assigns.
 */
package com.belrenia.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AppCompatActivity;

import com.devspark.robototextview.widget.RobotoButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import com.cyvibex.adhoc.enfermeriablog.R;

import com.google.android.gms.maps.model.MarkerOptions;

import app.incidence.Incidence;
import app.incidence.IncidenceApi;
import app.incidence.IncidenceList;
import app.incidence.IncidenceStorage;
import app.incidence.Note;
import app.incidence.ServerSettings;
import app.incidence.ToolbarStyler;
import app.incidence.IncidenceUser;

/**
 * Every field below is assigned in onCreate, and the callbacks rely on that having happened first.
 */
public class IncidenceDetailActivity extends AppCompatActivity {

    /**
     * Read by the receivers and by onMapReady, so it must be set before either can run; onCreate
     * finishes the activity if the lookup fails.
     */
    private Incidence incidence;
    /**
     * Passed only as the inflation parent, so note rows get the right layout params without being
     * attached to it.
     */
    private ViewGroup contentRoot;
    private ScrollView scrollView;
    private LinearLayout commentsContainer;
    /**
     * The reply form; disabledReceiver hides it for the rest of the activity's life.
     */
    private View formContainer;
    private EditText commentInput;
    private RobotoButton sendButton;
    /**
     * Not cancelable, so the user waits until one of the three broadcasts arrives.
     */
    private ProgressDialog progressDialog;

    /**
     * Success path: appends the sent text as a new note, clears the input and scrolls to the new
     * note.
     */
    private BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceivers();
            progressDialog.hide();

            // Reads the input before it is cleared on the next steps, so this order must stay. The
            // note takes the incidence's current state.
            Note note = new Note(incidence.getState(), commentInput.getText().toString());
            addComment(note);
            // The container starts hidden for an incidence without stored notes.
            commentsContainer.setVisibility(View.VISIBLE);
            // Clearing the text fires afterTextChanged with empty text, and that disables the send
            // button again.
            commentInput.setText("");
            commentInput.setEnabled(true);

            // Posted so the scroll runs after the new row has been laid out; scrolling at once
            // would stop short of it.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom();
                }
            });
        }

        private void scrollToBottom() {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    };

    /**
     * Failure path: shows an error dialog and re-enables the form, keeping the typed text so the
     * user can send it again.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceivers();
            progressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceDetailActivity.this);
            builder.setTitle(R.string.error_title);
            builder.setMessage(R.string.reply_error);
            builder.setPositiveButton(android.R.string.ok, (di, i) -> dismiss(di, i));
            builder.show();

            sendButton.setEnabled(true);
            commentInput.setEnabled(true);
        }

        private static void dismiss(DialogInterface di, int i) {
            di.dismiss();
        }
    };

    /**
     * The server refuses replies for this incidence, so the form is hidden rather than re-enabled.
     */
    private BroadcastReceiver disabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceivers();
            progressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceDetailActivity.this);
            builder.setTitle(R.string.error_title);
            builder.setMessage(R.string.reply_disabled);
            builder.setPositiveButton(android.R.string.ok, (di, i) -> dismiss(di, i));
            builder.show();

            formContainer.setVisibility(View.GONE);
        }

        private static void dismiss(DialogInterface di, int i) {
            di.dismiss();
        }
    };

    /**
     * Inflates one note row, fills it from the note and appends it to the end of
     * commentsContainer. onCreate calls it for the stored notes and replyReceiver calls it for
     * each new reply.
     */
    private void addComment(Note note) {
        View item = LayoutInflater.from(this).inflate(R.layout.note_item, contentRoot, false);
        TextView stateLabel = item.findViewById(R.id.state_label);
        TextView date = item.findViewById(R.id.date);
        TextView text = item.findViewById(R.id.note_text);
        ImageView icon = item.findViewById(R.id.note_icon);
        // The side bar takes the session's primary colour, so every row matches the toolbar
        // styling.
        item.findViewById(R.id.note_bar)
            .setBackgroundColor(IncidenceApi.getInstance().getSession().getColor());

        // Lifts any line limit from the layout so the whole note text is shown.
        text.setMaxLines(Integer.MAX_VALUE);

        stateLabel.setText(note.getState().getName());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // state colour must be a valid colour string.
        stateLabel.setBackgroundColor(Color.parseColor(note.getState().getColor()));
        date.setText(note.getDate());
        text.setText(note.getText());
        icon.setImageDrawable(
            getResources().getDrawable(note.isFromApp()
                ? R.drawable.note_from_app
                : R.drawable.note_from_user)
        );

        commentsContainer.addView(item);
    }

    /**
     * Stays null until the fragment's callback delivers a map; initMap checks this field to avoid
     * asking twice.
     */
    private GoogleMap map;
    private MapFragment mapFragment;

    /**
     * Called from onCreate and onResume; it only asks the fragment while no map is held.
     */
    private void initMap() {
        if (map == null) {
            mapFragment.getMapAsync(this::onMapReady);
        }
    }

    /**
     * A null map leaves the field null, so the next onResume asks again.
     */
    private void onMapReady(GoogleMap map) {
        this.map = map;
        if (map == null) {
            return;
        }

        map.setMyLocationEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        Double latitude = 0.0;
        Double longitude = 0.0;
        int zoom = 13;

        // Without coordinates on the incidence, fall back to the server's default position
        ServerSettings serverSettings = IncidenceStorage.getInstance().getSettings();
        // Each coordinate falls back on its own. For example, latitude 40.4 with longitude 0.0
        // uses 40.4 together with the server's longitude.
        if (incidence.getLatitude() != 0.0) {
            latitude = incidence.getLatitude();
        } else {
            latitude = serverSettings.getLatitude();
        }

        if (incidence.getLongitude() != 0.0) {
            longitude = incidence.getLongitude();
        } else {
            longitude = serverSettings.getLongitude();
        }

        // A marker and the closer zoom (17 instead of 13) are used only when both coordinates are
        // non-zero, so a half-filled position gets neither.
        if (incidence.getLatitude() != 0.0 && incidence.getLongitude() != 0.0) {
            MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(latitude, longitude));

            map.addMarker(markerOptions);
            zoom = 17;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(latitude, longitude))
            .zoom(zoom)
            .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void onSendClick(View view) {
        sendComment();
    }

    /**
     * Shows the dialog, starts the send, locks the form and then listens for the outcome.
     */
    private void sendComment() {
        progressDialog.show();

        IncidenceApi.getInstance().sendNote(
            incidence,
            commentInput.getText().toString()
        );

        sendButton.setEnabled(false);
        commentInput.setEnabled(false);

        // Three separate actions mean success, generic error, and replies disabled.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(replyReceiver, new IntentFilter("SERVER_DID_REPLY"));
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(errorReceiver, new IntentFilter("SERVER_REPLY_ERROR"));
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(disabledReceiver, new IntentFilter("SERVER_REPLY_ERROR_DISABLED"));
    }

    /**
     * Removes all three receivers together, so later broadcasts for the same send are ignored.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(replyReceiver);
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(errorReceiver);
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(disabledReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidence_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ToolbarStyler.applyStyle(this, toolbar);

        // The first child of the content frame, which is the root of activity_incidence_detail.
        contentRoot = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        scrollView = findViewById(R.id.scroll_view);

        // A missing or invalid id finishes the activity and returns, so nothing below runs without
        // an incidence. The extra defaults to 0.
        try {
            incidence = IncidenceList.getInstance()
                .getIncidence(getIntent().getIntExtra("INCIDENCE", 0));
        } catch (Exception e) {
            finish();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.sending);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        findViewById(R.id.hidden_section).setVisibility(View.GONE);

        TextView title = findViewById(R.id.title);
        title.setText(incidence.getTypeName());

        final TextView email = findViewById(R.id.user_email);
        final TextView phone = findViewById(R.id.user_phone);
        final TextView name = findViewById(R.id.user_name);
        final TextView address = findViewById(R.id.address);
        final TextView mainTitle = findViewById(R.id.title);
        final TextView number = findViewById(R.id.number);
        final TextView statusLabel = findViewById(R.id.state_label);
        final TextView creationDate = findViewById(R.id.date);

        mainTitle.setVisibility(View.VISIBLE);
        number.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        creationDate.setVisibility(View.VISIBLE);

        mainTitle.setText(incidence.getTypeName());
        number.setText(incidence.getNumberLabel());
        statusLabel.setText(incidence.getState().getName());
        creationDate.setText(incidence.getCreationDate());
        statusLabel.setBackgroundColor(Color.parseColor(incidence.getState().getColor()));

        IncidenceUser user = incidence.getUser();
        // The contact block, including the address, is filled only when the incidence has a user.
        // Each field is hidden when its text is empty.
        if (user != null) {

            findViewById(R.id.user_section).setVisibility(View.VISIBLE);

            email.setVisibility(user.getEmail().isEmpty() ? View.GONE : View.VISIBLE);
            email.setText(user.getEmail());
            phone.setVisibility(user.getPhone().isEmpty() ? View.GONE : View.VISIBLE);
            phone.setText(user.getPhone());
            name.setVisibility(user.getName().isEmpty() ? View.GONE : View.VISIBLE);
            name.setText(user.getName());

            address.setVisibility(incidence.getAddress().isEmpty() ? View.GONE : View.VISIBLE);
            address.setText(incidence.getAddress());
        }

        ImageButton image1 = findViewById(R.id.photo_1);
        ImageButton image2 = findViewById(R.id.photo_2);
        ImageButton image3 = findViewById(R.id.photo_3);

        ArrayList<ImageButton> images = new ArrayList<>();
        images.add(image1);
        images.add(image2);
        images.add(image3);

        // With no photos, the first button is hidden and the placeholder is shown.
        ArrayList<String> photoUrls = incidence.getPhotoUrls();
        if (photoUrls.isEmpty()) {
            image1.setVisibility(View.GONE);
            findViewById(R.id.no_photos).setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < photoUrls.size(); ++i) {
                // Only three buttons exist, so photos beyond the third are skipped.
                if (i >= images.size()) {
                    continue;
                }
                ImageButton image = images.get(i);
                image.setVisibility(View.VISIBLE);

                float density = getResources().getDisplayMetrics().density;
                // Asks for a 150 dp square in pixels. At density 2.0 this gives 300, so the URL
                // ends in "/300/300".
                int dimen = Math.round(150 * density);
                int width = dimen;
                int height = dimen;

                // The photo URL is suffixed with the requested width and height in pixels
                String url = photoUrls.get(i) + "/" + String.valueOf(width) + "/" + String.valueOf(height);

                ImageLoader.getInstance().displayImage(url, image);
            }
        }

        commentsContainer = findViewById(R.id.notes_container);
        // Each stored public note becomes a row, in list order.
        for (Note note : (ArrayList<Note>) incidence.getPublicNotes()) {
            addComment(note);
        }

        formContainer = findViewById(R.id.reply_form);
        // commentInput and sendButton are looked up only here. They are used only through the send
        // button's click, which exists only in this branch.
        if (incidence.isPublicUserCanRespond()) {
            formContainer.setVisibility(View.VISIBLE);

            commentInput = findViewById(R.id.reply_input);
            sendButton = findViewById(R.id.send_button);

            commentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Send is enabled only while the input holds text, so empty replies are never
                    // sent.
                    sendButton.setEnabled(!s.toString().isEmpty());
                }
            });

            sendButton.setOnClickListener((v) -> onSendClick(v));
        }

        // With no stored notes the container starts hidden.
        commentsContainer.setVisibility(incidence.getPublicNotes().size() > 0 ? View.VISIBLE : View.GONE);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        initMap();

        // The notice appears only when both coordinates are 0.0, unlike the per-coordinate
        // fallback in onMapReady.
        if (incidence.getLatitude() == 0.0 && incidence.getLongitude() == 0.0) {
            findViewById(R.id.no_location).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply still being sent no longer reaches this screen once it is gone.
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Retries the map request if an earlier callback gave no map.
        initMap();
    }

    /**
     * Only disables the view that was tapped.
     */
    public void openMap(View view) {
        view.setEnabled(false);
    }
}
