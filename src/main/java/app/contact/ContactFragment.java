/*
 * Shows one contact record from the fragment's JSON data as a header, with the full name and
 * organization, over a list of rows, one per non-empty contact field. The user can act on a row or
 * export the whole record. addContactField turns each field into a ContactRow that holds a label,
 * the raw value and an optional Intent. onCreateView builds those rows in a fixed order, then sets
 * the fragment itself as the list's adapter and click listener. getView draws rows from the shared
 * items list, isEnabled and onItemClick use each row's Intent, and the options menu item sends
 * every field to the system contacts insert screen.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.core.model.App;

import java.util.ArrayList;
import java.util.List;

import app.client.JsonUtils;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.json.JSONObject;

public class ContactFragment extends BaseFragment implements ItemFactory.Openable, AdapterView.OnItemClickListener, ListAdapter {

    /**
     * Holds the ContactRow objects, rebuilt on each onCreateView. Every adapter method indexes
     * into this list, so it must be filled before the list receives this adapter.
     */
    private List			items;
    private ListView 	    listView;
    private TextView 	    nameView;
    private TextView 	    organizationView;
    private ImageView       logoView;
    /**
     * Set only by newInstance and read by getView for the icon background color, so a fragment
     * created any other way has no app here.
     */
    private App app;

    /**
     * Appends at most one row for the given key, choosing the label and the action from the key
     * name; an empty or absent value adds nothing. Social keys become browser links, with the
     * value appended to a fixed profile URL. Phones open the dialer, and emails open a plain-text
     * send chooser addressed to the value. Any other key gives a row labelled with the raw key and
     * no Intent, so it shows but cannot be tapped. Example: key "skype" with value "abc" gives a
     * row titled "skype" showing "abc".
     */
    private void addContactField(String fieldName) {

        // nullToEmpty turns a null into an empty string, so every branch below only needs an
        // isEmpty test.
        String  fieldValue = JsonUtils.nullToEmpty(getData().optString(fieldName));

        if (fieldName.equals("linkedin") && !fieldValue.isEmpty()) {
            items.add(new ContactRow("LinkedIn",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.linkedin.com/in/"+fieldValue))));
        } else if (fieldName.equals("twitter") && !fieldValue.isEmpty()) {
            items.add(new ContactRow("Twitter",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse("http://twitter.com/@"+fieldValue))));
        } else if (fieldName.equals("facebook") && !fieldValue.isEmpty()) {
            items.add(new ContactRow("Facebook",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse("http://facebook.com/"+fieldValue))));
        } else if (fieldName.equals("google") && !fieldValue.isEmpty()) {
            items.add(new ContactRow("Google +",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse("https://plus.google.com/"+fieldValue))));
        } else if (fieldName.equals("foursquare") && !fieldValue.isEmpty()) {
            items.add(new ContactRow("Foursquare",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse("https://es.foursquare.com/"+fieldValue))));
        } else if (fieldName.equals("tuenti") && !fieldValue.isEmpty()) {
            items.add(new ContactRow("Tuenti",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.tuenti.es/"+fieldValue))));
        } else if (fieldName.equals("youtube") && !fieldValue.isEmpty()) {
            items.add(new ContactRow("Youtube",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.youtube.com/user/"+fieldValue))));
        } else if (fieldName.equals("website") && !fieldValue.isEmpty()) {
            // The value is used as the full URI, with no prefix added.
            items.add(new ContactRow("Web",fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse(fieldValue))));
        } else if (fieldName.equals("tel_main") && !fieldValue.isEmpty()) {
            items.add(new ContactRow(getString(R.string.TEL_MAIN_LABEL),fieldValue,new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+fieldValue))));
        } else if (fieldName.equals("tel_opt") && !fieldValue.isEmpty()) {
            items.add(new ContactRow(getString(R.string.TEL_OPTIONAL_LABEL),fieldValue,new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+fieldValue))));
        } else if (fieldName.equals("email") && !fieldValue.isEmpty()) {
            // ACTION_SEND with EXTRA_EMAIL pre-fills the recipient in whichever app the user
            // picks; no subject or body is set.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { fieldValue });
            items.add(new ContactRow("Email",fieldValue,intent));
        } else if (fieldName.equals("email_opt") && !fieldValue.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { fieldValue });
            items.add(new ContactRow(getString(R.string.EMAIL_OPTIONAL_LABEL),fieldValue,intent));
        } else if (fieldName.equals("address") && !fieldValue.isEmpty()) {
            // Spaces become plus signs so the address can serve as the query; the coordinates
            // before it are fixed and do not depend on the field. Example: "Calle Mayor 1" gives
            // the query "Calle+Mayor+1".
            String uri = "geo:40.4166,-3.6901?q="+fieldValue.replace(" ", "+");
            items.add(new ContactRow(getString(R.string.ADDRESS_LABEL),fieldValue,new Intent(Intent.ACTION_VIEW,Uri.parse(uri))));
        } else if (!fieldValue.isEmpty()) {
            // Fallback for keys not listed above, such as fax, skype and notes. The title is the
            // key itself, and the null Intent makes isEnabled report the row as disabled.
            items.add(new ContactRow(fieldName,fieldValue,null));
        }

    }

    /**
     * Joins name, surname and lastname, skipping empty parts. A space is appended after name and
     * after surname, not placed between parts. Example: "Ana", "", "Ruiz" gives "Ana Ruiz", while
     * "Ana" alone gives "Ana " with a trailing space.
     */
    private String getFullName() {

        String name = JsonUtils.nullToEmpty(getData().optString("name"));
        String surname = JsonUtils.nullToEmpty(getData().optString("surname"));
        String lastname = JsonUtils.nullToEmpty(getData().optString("lastname"));

        String fullName = "";
        if (!name.isEmpty()) fullName = name+" ";
        if (!surname.isEmpty()) fullName += surname +" ";
        if (!lastname.isEmpty()) fullName += lastname;

        return  fullName;
    }

    /**
     * Attaches the data and host through setData and copies the host's app, which getView reads
     * for the row color.
     */
    public static ContactFragment newInstance(JSONObject data, ContentFragment host) {

        ContactFragment newFragment = new ContactFragment();
        newFragment.setData(data,host);
        newFragment.app = host.getApp();
        return newFragment;

    }

    // ----------------------------------------------------------------------
    // Export contact


    private void exportContact() {
        // Social and web fields have no dedicated insert extras, so they go into the contact's
        // notes as labelled lines. Every label is written even when its value is empty, for
        // example "Web: \nTwitter: ...".
        String notes = "";
        notes += "Web: "+JsonUtils.nullToEmpty(getData().optString("website"));
        notes += "\nTwitter: "+JsonUtils.nullToEmpty(getData().optString("twitter"));
        notes += "\nFacebook: "+JsonUtils.nullToEmpty(getData().optString("facebook"));
        notes += "\nYoutube: "+JsonUtils.nullToEmpty(getData().optString("youtube"));
        notes += "\nGoogle+: "+JsonUtils.nullToEmpty(getData().optString("google"));
        notes += "\nLinkedIn: "+JsonUtils.nullToEmpty(getData().optString("linkedin"));
        notes += "\nFoursquare: "+JsonUtils.nullToEmpty(getData().optString("foursquare"));
        notes += "\nTuenti: "+JsonUtils.nullToEmpty(getData().optString("tuenti"));

        // ACTION_INSERT with the raw contacts type opens the system contact editor filled from the
        // extras below; nothing is saved until the user confirms there.
        Intent exportIntent = new Intent(Intent.ACTION_INSERT);
        exportIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        exportIntent.putExtra(ContactsContract.Intents.Insert.NAME, getFullName());
        exportIntent.putExtra(ContactsContract.Intents.Insert.PHONE, JsonUtils.nullToEmpty(getData().optString("tel_main")));
        exportIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, JsonUtils.nullToEmpty(getData().optString("tel_opt")));
        // The fax number goes in the third phone slot, and the next line marks that slot as a work
        // fax.
        exportIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, JsonUtils.nullToEmpty(getData().optString("fax")));
        exportIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        exportIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, JsonUtils.nullToEmpty(getData().optString("email")));
        exportIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, JsonUtils.nullToEmpty(getData().optString("email_opt")));
        exportIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, JsonUtils.nullToEmpty(getData().optString("organization")));
        exportIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, JsonUtils.nullToEmpty(getData().optString("job_title")));
        exportIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, JsonUtils.nullToEmpty(getData().optString("address")));
        exportIntent.putExtra(ContactsContract.Intents.Insert.NOTES, notes);

        // Uses request code 0; this class does not handle the result.
        startActivityForResult(exportIntent, 0);
    }

    // ----------------------------------------------------------------------
    // Ciclo de vida

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handles only the export item added in onCreateOptionsMenu and passes every other item to
        // the superclass.
        if (item.getItemId() == R.id.MENU_EXPORT) {
            exportContact();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The item is added in code rather than from a menu resource, and it shows in the action
        // bar when there is room.
        menu.add(0, R.id.MENU_EXPORT, 0, getText(R.string.EXPORT_CONTACT))
                .setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    }

    /**
     * One list row: a label, the displayed value, and the Intent started on tap, or null for a row
     * that is only displayed.
     */
    class ContactRow {

        public String			title;
        public String			value;
        public Intent			intent;

        ContactRow(String title, String value, Intent intent) {
            super();
            this.title = title;
            this.value = value;
            this.intent = intent;
        }

        public Boolean hasIntent() {
            return (this.intent != null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the options menu on each resume so that onCreateOptionsMenu adds the export
        // item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        // A new list on every view creation keeps rows from doubling when the view is recreated.
        // The order of the calls below is the order in which rows appear.
        items = new ArrayList();
        addContactField("tel_main");
        addContactField("tel_opt");
        addContactField("email");
        addContactField("email_opt");
        addContactField("fax");
        addContactField("linkedin");
        addContactField("twitter");
        addContactField("facebook");
        addContactField("google");
        addContactField("skype");
        addContactField("foursquare");
        addContactField("tuenti");
        addContactField("youtube");
        addContactField("website");
        addContactField("address");
        addContactField("notes");

        listView = view.findViewById(R.id.LIST);
        nameView = view.findViewById(R.id.TITLE);
        organizationView = view.findViewById(R.id.ORGANIZATION);
        logoView = view.findViewById(R.id.IMAGE);

        nameView.setText(getFullName());
        organizationView.setText(JsonUtils.nullToEmpty(getData().optString("organization")));

        // Theme styling runs after both header texts are set.
        getSession().getApp().getTheme().styleTitles(nameView,organizationView);

        listView.setOnItemClickListener(this);
        // The list reads getCount from setAdapter on, so items must already be filled at this
        // point.
        listView.setAdapter(this);

        return view;
    }

    @Override
    public Boolean shouldShow() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only rows that carry an Intent are enabled, and ListView delivers item clicks only for
        // enabled rows.
        return ((ContactRow)items.get(position)).hasIntent();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when there are zero rows.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; it stays stable because items does not change after the
        // adapter is set.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Caches the child views of one row and is stored as the row view's tag, so a recycled view
     * skips findViewById.
     */
    public class ContactViewHolder {

        public TextView titleView;
        public TextView valueView;
        public FrameLayout iconFrame;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ContactViewHolder holder;
        View view;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder attached. Otherwise the holder is taken back from the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            view = inflater.inflate(R.layout.item_contact_row, parent, false);
            holder = new ContactViewHolder();
            holder.iconFrame = view.findViewById(R.id.ICON_FRAME);
            holder.titleView = view.findViewById(R.id.TITLE);
            holder.valueView = view.findViewById(R.id.VALUE);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ContactViewHolder) view.getTag();
        }

        ContactRow contactRow = (ContactRow) items.get(position);

        holder.titleView.setText(contactRow.title);
        holder.valueView.setText(contactRow.value);
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // text it cannot parse. An empty string leaves the frame's background unchanged.
        String color = this.app.getLogoAverageColor();
        if (!color.isEmpty()) {
            holder.iconFrame.setBackgroundColor(Color.parseColor(color));
        }
        // The theme styles every row each time it is drawn, after the texts and color are set, so
        // it can override them.
        this.getSession().getApp().getTheme().styleContactHeader(holder);

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Observers are not stored, so the list is never told of changes; this relies on items staying
     * unchanged after setAdapter.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void open(Activity activity) {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Checks again for null because rows that are only displayed carry no Intent.
        Intent intent = ((ContactRow)this.items.get(position)).intent;
        if (intent != null) {
            startActivity(intent);
        }

    }
}
