/*
 * Stand-in for the PDF viewer (com.github.barteksc.pdfviewer.PDFView), whose renderer is native.
 * A plain view that takes the file through its Configurator and checks that it is a PDF (it starts
 * with "%PDF"); it renders no pages. As in the real view, a file that fails is reported to the log
 * (no error listener is set) and leaves the view recycled; a PDF leaves it loaded (not recycled).
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PDFView extends RelativeLayout {
    private boolean recycled = true;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public boolean isRecycled() {
        return recycled;
    }

    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * No pages are shown here, so there is nothing to swipe.
         */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            byte[] header = new byte[4];
            try (InputStream in = new FileInputStream(file)) {
                if (in.read(header) != 4 || !Arrays.equals(header, "%PDF".getBytes(StandardCharsets.US_ASCII)))
                    throw new IOException("File not in PDF format or corrupted.");
                recycled = false;
            } catch (IOException e) {
                recycled = true;
                Log.e("PDFView", "load pdf error", e);
            }
        }
    }
}
