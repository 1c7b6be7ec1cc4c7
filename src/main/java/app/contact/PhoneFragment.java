/*
 * Keeps a phone number from the item's data and, when opened, starts the dialer prefilled with it
 * through the host fragment; shouldShow always reports false.
 */
package app.contact;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class PhoneFragment extends BaseFragment implements ItemFactory.Openable {
  private String phoneNumber;

  public static PhoneFragment create(JSONObject data, ContentFragment session) {
    PhoneFragment fragment = new PhoneFragment();
    fragment.setData(data, session);
    fragment.phoneNumber = fragment.getData().optString("phoneNumber");
    return fragment;
  }

  @Override public void open(Activity a) {
    // ACTION_DIAL only fills in the dialer; the user still has to place the call.
    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
    getSession().startActivity(intent);
  }

  @Override public Boolean shouldShow() {
    return false;
  }
}
