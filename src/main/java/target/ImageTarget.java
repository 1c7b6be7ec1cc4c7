/*
 * Describes a view that receives a decoded bitmap or a placeholder and reports the size a loaded
 * image should fit.
 */
package target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import image.ImageSize;

public interface ImageTarget
{
    boolean setBitmap(Bitmap bitmap);
    boolean setPlaceholder(Drawable drawable);
    boolean isLoaded();

    ImageSize getSize();
    int getSizeState();
    int getWidth();
    int getHeight();
    View getView();
}
