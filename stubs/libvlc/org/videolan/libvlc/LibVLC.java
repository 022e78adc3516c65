// Stand-in for LibVLC (native video engine that cannot load on this host): it only holds the
// options the app passes. See README, "Stand-ins".
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {}
}
