/*
 * Maps a content description to the element that handles it, chosen by its "kind" code, and
 * decides whether that element is shown as a fragment or opened at once. createFragment falls back
 * to MessageFragment when no element is built. For elements whose shouldShow is false, it
 * schedules open shortly after and returns null. Openable is the contract each element meets: open
 * performs the action, and shouldShow tells which of the two paths applies.
 */
package app.contact;

import android.app.Activity;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public abstract class ItemFactory {

    /**
     * An unknown kind leaves element null. Any exception thrown while reading "kind" or building
     * the element is swallowed and also gives null, so callers must handle null.
     */
    public static Openable create(JSONObject content, ContentFragment host) {
        Openable element = null;
        try {
            switch (content.getString("kind")) {
                case "al":
                    element = DialogElement.create(content, host);
                    break;
                case "ac":
                    element = ActionElement.create(content, host);
                    break;
                case "mt":
                    element = EmailElement.create(content, host);
                    break;
                case "qr":
                    // "qr" resolves to the content it links to, so the result's type depends on
                    // that target and may be null.
                    element = ContentLinkFactory.resolve(content, host);
                    break;
                case "ca":
                    element = PhoneFragment.create(content, host);
                    break;
                case "gi":
                    element = ActivityLinkFragment.newInstance(content, host);
                    break;
                case "fd":
                    element = FeedFragment.newInstance(content, host);
                    break;
                case "im":
                    element = ImageFragment.newInstance(content, host);
                    break;
                case "vd":
                    element = VideoFragment.create(content, host);
                    break;
                case "ln":
                    element = ClosestLinkResolver.resolve(content, host);
                    break;
                case "dl":
                    element = ItemListFragment.newInstance(content, host);
                    break;
                case "ly":
                    element = CardListFragment.create(content, host);
                    break;
                case "rl":
                    element = RelatedAppFragment.newInstance(content, host);
                    break;
                // "fd.Detail" is the kind FeedFragment builds for an item's detail view.
                case "fd.Detail":
                    element = WebViewFragment.newInstance(content, host);
                    break;
                case "lk":
                    element = LinkFragment.newInstance(content, host);
                    break;
                case "sc":
                    element = HtmlFragment.newInstance(content, host);
                    break;
                case "tf":
                    element = WebFragment.create(content, host);
                    break;
                case "cf":
                    element = FormFragment.newInstance(content, host);
                    break;
                case "mp":
                    element = MapPageFragment.create(content, host);
                    break;
                case "ig":
                    element = GalleryFragment.create(content, host);
                    break;
                case "pd":
                    element = PdfFragment.newInstance(content, host);
                    break;
                case "ce":
                    element = CalendarEventFragment.create(content, host);
                    break;
                case "ct":
                    element = ContactFragment.newInstance(content, host);
                    break;
            }
        } catch (Exception ignored) {
        }

        return element;
    }

    /**
     * Called from the delayed post, so the host's activity is read when open runs, not when the
     * call was scheduled.
     */
    private static void openItem(Openable element, ContentFragment host) {
        element.open(host.getActivity());
    }

    public static Fragment createFragment(JSONObject content, ContentFragment host) {
        Openable element = create(content, host);
        if (element == null) {
            element = MessageFragment.newInstance(content, host);
        }

        boolean show = element.shouldShow();
        if (!show) {
            Openable target = element;
            // The lambda needs an effectively final copy, since element is reassigned above.
            new Handler().postDelayed(() -> openItem(target, host), 100);
        }

        // The cast requires each shown element to be a Fragment; for elements that are opened
        // instead, null is returned and the caller gets nothing to display.
        return show ? (Fragment) element : null;
    }

    public interface Openable {
        void open(Activity activity);

        /**
         * Boxed Boolean: createFragment unboxes it, so a null return would throw.
         */
        Boolean shouldShow();
    }
}
