// Stand-in for LibVLC's IMedia, with the track and statistics records the app reads. See README.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    Stats getStats();
    void release();

    class VideoTrack {
        public int width, height, frameRateNum, frameRateDen;
    }

    class Stats {
        public int displayedPictures, lostPictures, demuxDiscontinuity, demuxCorrupted;
    }
}
