/*
 * Builds an email request from a JSON element. create() stores the main address and an optional cc
 * list, and open() wraps an ACTION_SEND intent in a chooser and passes it to the host's startActivity.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailElement extends BaseFragment implements ItemFactory.Openable {

  private String email;
  private JSONArray cc;

  private String[] ccAsArray() {
    String[] result = new String[cc.length()];

    for (int i = 0; i < cc.length(); i++) {
      result[i] = cc.optString(i);
    }

    return result;
  }

  public static EmailElement create(JSONObject json, ContentFragment host) {
    EmailElement instance = new EmailElement();
    instance.setData(json, host);

    instance.email = instance.getData().optString("email");
    // optJSONArray returns null when cc is absent or is not an array, and open() checks for that
    // before it calls ccAsArray.
    instance.cc = instance.getData().optJSONArray("cc");

    return instance;
  }

  @Override
  public void open(Activity activity) {
    Intent email = new Intent(Intent.ACTION_SEND);
    email.setType("message/rfc822");

    email.putExtra(Intent.EXTRA_EMAIL, new String[]{this.email});

    if (this.cc != null) {
      email.putExtra(Intent.EXTRA_CC, ccAsArray());
    }

    this.getSession().startActivity(Intent.createChooser(email, null));
  }

  @Override
  public Boolean shouldShow() {
    return false;
  }
}
