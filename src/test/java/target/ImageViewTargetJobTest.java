/*
 * Checks that an ImageViewTarget puts a bitmap into its ImageView as a BitmapDrawable, then
 * reports itself loaded and takes its size from the view's layout params. It also checks that,
 * with wrap_content params, the target's width and height come from the view's maximum width and
 * height instead.
 */
package target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import image.ImageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewTargetJobTest {
    @Test
    public void receivesABitmapAndReportsItsSize() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // These layout params supply the 120 by 80 size that getSize is expected to report.
        view.setLayoutParams(new ViewGroup.LayoutParams(120, 80));
        ImageViewTarget target = new ImageViewTarget(view);
        // The bitmap's own 10 by 10 size does not show up in getSize, which gives 120 by 80 from
        // the view.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

        assertTrue(target.setBitmap(bitmap));
        assertSame(bitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertTrue(target.isLoaded());
        ImageSize size = target.getSize();
        assertEquals(120, size.getWidth());
        assertEquals(80, size.getHeight());

        // No size of its own: the view's maximum width and height stand in.
        ImageView wrapped = new ImageView(RuntimeEnvironment.getApplication());
        wrapped.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapped.setMaxWidth(300);
        wrapped.setMaxHeight(200);
        ImageViewTarget fitted = new ImageViewTarget(wrapped);
        // getWidth and getHeight already give 300 and 200 before any bitmap is set on this target.
        assertEquals(300, fitted.getWidth());
        assertEquals(200, fitted.getHeight());
        assertEquals(1, fitted.getSizeState());
        assertEquals(300, fitted.getSize().getWidth());
        assertEquals(200, fitted.getSize().getHeight());
    }
}
