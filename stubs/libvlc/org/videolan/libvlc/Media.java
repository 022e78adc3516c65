// Stand-in for LibVLC's Media: an address plus its options. See README, "Stand-ins".
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores options and decoder flag only; release frees nothing, unlike LibVLC.
 */
public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hwDecoder = true;
    final Stats stats = new Stats();

    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hwDecoder = enabled; }

    public void addOption(String option) { options.add(option); }

    @Override public Stats getStats() { return stats; }

    @Override public void release() {}
}
