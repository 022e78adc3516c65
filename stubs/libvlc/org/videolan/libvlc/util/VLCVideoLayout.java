// Stand-in for LibVLC's video surface: an empty frame where the picture would go. See README.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}
