/*
 * Shows a dialog described in JSON that the user cannot cancel. Its buttons either close it, call
 * finish() on the host's getActivity(), or load another content link through the host. create() gathers the
 * title, message and button list once. open() inflates the dialog layout and backs its ListView
 * with an anonymous adapter over that list, so each row becomes a new Button wired to handleClick.
 */
package app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.client.VisibilityChecker;

import com.cyvibex.adhoc.enfermeriablog.R;

public class DialogElement extends BaseFragment implements ItemFactory.Openable {

  private String title;
  private String message;
  private JSONArray buttons;

  public static DialogElement create(JSONObject json, final ContentFragment host) {
    DialogElement instance = new DialogElement();
    instance.setData(json, host);

    instance.title = instance.getData().optString("title", "");
    instance.message = instance.getData().optString("message", "");

    JSONArray items = instance.getData().optJSONArray("items");

    // With no items array, a single OK button without a link is made, and clicking it only
    // dismisses the dialog.
    if (items == null) {
      items = new JSONArray();

      JSONObject defaultButton = new JSONObject();

      try {
        defaultButton.put("text", host.getActivity().getString(android.R.string.ok));
        items.put(defaultButton);
      } catch (JSONException e) {
        // ignore
      }
    }

    // Visibility filtering runs before the cancel button is appended, so the checker never sees
    // that button and it appears on every first load.
    instance.buttons = VisibilityChecker
        .getInstance(host.getActivity().getApplicationContext())
        .filterVisible(items);

    if (host.isFirstLoad()) {
      try {
        JSONObject closeButton = new JSONObject();
        closeButton.put("text", host.getActivity().getString(android.R.string.cancel));
        // handleClick matches the __CLOSE__ marker and then calls finish() on the host's getActivity()
        // instead of loading content.
        closeButton.put("link", "__CLOSE__");
        instance.buttons.put(closeButton);
      } catch (JSONException e) {
        // ignore
      }
    }

    return instance;
  }

  @Override
  public void open(Activity activity) {
    final AlertDialog dialog = new AlertDialog.Builder(activity).create();

    View mainLayout = activity.getLayoutInflater().inflate(R.layout.dialog, (ViewGroup) activity.findViewById(R.id.dialog_root));

    ((TextView) mainLayout.findViewById(R.id.dialog_title)).setText(this.title);
    ((TextView) mainLayout.findViewById(R.id.dialog_message)).setText(this.message);

    ((ListView) mainLayout.findViewById(R.id.dialog_buttons)).setAdapter(
        new BaseAdapter() {
          // Dismisses first in every case. Items without a link do nothing more, and a link other
          // than __CLOSE__ is passed to the host's loadContent.
          private void handleClick(final AlertDialog dialog, final JSONObject item, View v) {
            dialog.dismiss();
            if (item.has("link")) {
              if (item.optString("link").equals("__CLOSE__")) {
                if (DialogElement.this.getSession() != null && DialogElement.this.getSession().getActivity() != null) {
                  DialogElement.this.getSession().getActivity().finish();
                }
              } else {
                DialogElement.this.getSession().loadContent(item.optString("link"));
              }
            }
          }
          @Override
          public JSONObject getItem(int position) {
            return (JSONObject) buttons.opt(position);
          }
          @Override
          public int getCount() {
            return buttons.length();
          }
          @Override
          public long getItemId(int position) {
            return position;
          }
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject item = getItem(position);
            // A fresh Button is built on every call and convertView is never reused.
            final Button v = new Button(activity);
            v.setText(item.optString("text"));
            v.setOnClickListener(view -> this.handleClick(dialog, item, view));

            return v;
          }
      }
    );
    dialog.setView(mainLayout);
    // Back presses cannot close the dialog, so its buttons are the only way out.
    dialog.setCancelable(false);
    dialog.show();
  }

  @Override
  public Boolean shouldShow() {
    return false;
  }
}
