/*
 * Shows one fixed message. It is a placeholder text when the fragment was created without data,
 * otherwise a formatted text naming the app. The JSON is only checked for null and is never read.
 */
package app.contact;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvibex.adhoc.enfermeriablog.R;

import org.json.JSONObject;

public class MessageFragment extends Fragment implements ItemFactory.Openable {

    private JSONObject		json;

    /**
     * Reads the app's label resource id from its application info and resolves it to a string.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    public static MessageFragment newInstance(JSONObject data, ContentFragment host) {
        MessageFragment newFragment = new MessageFragment();
        newFragment.json = data;
        return newFragment;
    }

    // -----------------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_message, container, false);

        TextView textView = view.findViewById(R.id.MESSAGE);

        // APP_MESSAGE_FORMAT receives the app name as its single format argument.
        String text = json == null ? this.getString(R.string.MESSAGE_EMPTY) : String.format(this.getString(R.string.APP_MESSAGE_FORMAT), MessageFragment.getAppName(this.getActivity()));
        textView.setText(text);

        return view;

    }

    @Override
    public void open(Activity activity) {}

    @Override
    public Boolean shouldShow() {
        return true;
    }

}
