package app.contact;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public abstract class ItemFactory {

    /**
     * Maps the config's "kind" code to its element. Returns null when the code is unknown, when
     * "kind" is missing, or when any factory throws, because every exception is swallowed here.
     */
    public static Openable create(JSONObject content, ContentFragment host) {
        Openable oe = null;
        try {
            switch (content.getString("kind")) {
                case "al":
                    oe = DialogElement.create(content, host);
                    break;
                case "ac":
                    oe = ActionElement.create(content, host);
                    break;
                case "mt":
                    oe = EmailElement.create(content, host);
                    break;
                case "qr":
                    // "qr" resolves to another piece of content and goes through create again, so
                    // the resolved content can itself be any kind.
                    oe = ContentLinkFactory.resolve(content, host);
                    break;
                case "ca":
                    oe = PhoneFragment.create(content, host);
                    break;
                case "gi":
                    oe = ActivityLinkFragment.newInstance(content, host);
                    break;
                case "fd":
                    oe = FeedFragment.newInstance(content, host);
                    break;
                case "im":
                    oe = ImageFragment.newInstance(content, host);
                    break;
                case "vd":
                    oe = VideoFragment.create(content, host);
                    break;
                case "ln":
                    oe = ClosestLinkResolver.resolve(content, host);
                    break;
                case "dl":
                    oe = ItemListFragment.newInstance(content, host);
                    break;
                case "ly":
                    oe = CardListFragment.create(content, host);
                    break;
                case "rl":
                    oe = RelatedAppFragment.newInstance(content, host);
                    break;
                case "fd.Detail":
                    oe = WebViewFragment.newInstance(content, host);
                    break;
                case "lk":
                    oe = LinkFragment.newInstance(content, host);
                    break;
                case "sc":
                    oe = HtmlFragment.newInstance(content, host);
                    break;
                case "tf":
                    oe = WebFragment.create(content, host);
                    break;
                case "cf":
                    oe = FormFragment.newInstance(content, host);
                    break;
                case "mp":
                    oe = MapFragment2.create(content, host);
                    break;
                case "ig":
                    oe = GalleryFragment.create(content, host);
                    break;
                case "pd":
                    oe = PdfFragment.newInstance(content, host);
                    break;
                case "ce":
                    oe = CalendarEventFragment.create(content, host);
                    break;
                case "ct":
                    oe = ContactFragment.newInstance(content, host);
                    break;
            }
        } catch (Exception ignored) {
        }

        return oe;
    }

    private static void openItem(Openable oe, ContentFragment host) {
        oe.open(host.getActivity());
    }

    /**
     * Falls back to a message fragment when the kind can't be built. Elements that say they
     * shouldn't show are opened as actions about 100 ms later on the caller's looper, and null is
     * returned instead of a fragment.
     */
    public static Fragment createFragment(JSONObject content, ContentFragment host) {
        Openable oe = create(content, host);
        if (oe == null) {
            oe = MessageFragment.newInstance(content, host);
        }

        boolean show = oe.shouldShow();
        if (!show) {
            Openable target = oe;
            // The lambda needs an effectively final copy, since oe is reassigned above.
            new Handler().postDelayed(() -> openItem(target, host), 100);
        }

        return show ? (Fragment) oe : null;
    }

    public interface Openable {
        void open(Activity activity);

        Boolean shouldShow();
    }
}
