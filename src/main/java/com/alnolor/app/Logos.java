package com.alnolor.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

/** Channel logos, with a coloured tile of initials when there is no picture. */
final class Logos {
    private Logos() {}

    // Tile colours, picked by the name's hash.
    private static final int[] COLORS = {
            0xFF2F6FED, 0xFF0E9F6E, 0xFFD97706, 0xFFDB2777, 0xFF7C3AED,
            0xFF0891B2, 0xFFDC2626, 0xFF4D7C0F, 0xFF9333EA, 0xFF475569
    };

    /** Drawable that paints the initials until/instead of the logo photo. */
    static final class Initials extends Drawable {
        private final String text;
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Rect tb = new Rect();

        Initials(String name) {
            text = letters(name);
            // A null name gets the same colour as an empty one. String.hashCode is fixed by the
            // language, so a name keeps its colour across runs.
            String seed = name != null ? name : "";
            // The remainder comes before abs: a negative hash gives -9..9, then abs gives 0..9.
            // This order also keeps Integer.MIN_VALUE away from abs.
            int color = COLORS[Math.abs(seed.hashCode() % COLORS.length)];
            bg.setColor(color);
            fg.setColor(0xFFFFFFFF);
            fg.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            fg.setTextAlign(Paint.Align.CENTER);
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            // Bounds are empty before layout, and nothing is drawn then.
            if (b.width() <= 0 || b.height() <= 0) return;
            r.set(b);
            // The radius is 18% of the shorter side: a 100×60 tile gets 10.8 px corners.
            float radius = Math.min(b.width(), b.height()) * 0.18f;
            c.drawRoundRect(r, radius, radius, bg);
            // The text size fits the tile for one, two or three letters.
            fg.setTextSize(Math.min(b.height() * 0.5f, b.width() / (text.length() * 0.62f + 0.6f)));
            // For a 100×100 tile, the size just set is min(50, 100/1.84 = 54.3) = 50 with two
            // letters, and min(50, 100/2.46 = 40.7) = 40.7 with three. text is never empty,
            // because letters returns at least "TV".
            fg.getTextBounds(text, 0, text.length(), tb);
            // The baseline sits half the text height below the centre, so the glyphs end up
            // vertically centred.
            c.drawText(text, b.exactCenterX(), b.exactCenterY() + tb.height() / 2f, fg);
        }
        @Override public void setAlpha(int a) { bg.setAlpha(a); fg.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { bg.setColorFilter(cf); fg.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * -1 means no intrinsic size, so the tile fills whatever bounds it is given.
         */
        @Override public int getIntrinsicWidth() { return -1; }
        @Override public int getIntrinsicHeight() { return -1; }
    }

    /** Up to three characters: the initials of the name's words, quality tags dropped ("TV" if none). */
    static String letters(String name) {
        if (name == null) name = "";
        // When the separator is the last character, the whole name is kept.
        int cut = Math.max(name.lastIndexOf('|'), name.lastIndexOf(':'));
        // Only the part after the last '|' or ':' counts.
        String s = (cut >= 0 && cut < name.length() - 1) ? name.substring(cut + 1) : name;
        // Tags become spaces so the words on either side stay apart.
        s = s.replaceAll("(?i)\\b(FHD|UHD|HD|SD|4K|HEVC|H265)|\\(.*?\\)|\\[.*?\\]", " ").trim();
        StringBuilder b = new StringBuilder();
        for (String w : s.split("\\s+")) {
            if (w.isEmpty()) continue;
            if (w.matches("\\d+")) {
                b.append(w.length() > 2 ? w.substring(0, 2) : w); // "ESPN 2" => "E2", not "E"
            } else {
                char ch = w.codePointAt(0) < 0x10000 ? w.charAt(0) : '#'; // no emoji mid-initials
                b.append(Character.toUpperCase(ch));
                // The cap is checked only after a letter, so digits can push past three; the cut
                // below trims. "AB 123" builds "AB12" and returns "AB1".
                if (b.length() >= 3) break;
            }
        }
        // A single initial takes the first word's second letter too.
        if (b.length() == 1 && s.split("\\s+").length > 0 && s.split("\\s+")[0].length() > 1
                && !s.split("\\s+")[0].matches("\\d+")) {
            // "Canal HD" is cut to "Canal", then gives "CA".
            b.append(Character.toUpperCase(s.split("\\s+")[0].charAt(1)));
        }
        String out = b.toString();
        if (out.isEmpty()) out = "TV";
        if (out.length() > 3) out = out.substring(0, 3);
        return out;
    }

    /** Paints the channel's logo, or its initials when there is none. */
    static void into(Activity a, ImageView iv, Item it) {
        if (iv == null || it == null || (a != null && App.dead(a))) return;
        // The initials show while the logo loads, when it fails, or when there is no logo.
        Initials hold = new Initials(it.name);
        try {
            if (it.icon != null && !it.icon.isEmpty()) {
                // RGB_565 takes 2 bytes per pixel, against 4 for ARGB_8888.
                Glide.with(iv).load(it.icon)
                        .format(DecodeFormat.PREFER_RGB_565)
                        .placeholder(hold).error(hold).into(iv);
                return;
            }
            // Clearing cancels any earlier request for this view, so a late logo cannot replace
            // the initials.
            Glide.with(iv).clear(iv);
            iv.setImageDrawable(hold);
        } catch (Exception e) { iv.setImageDrawable(hold); }
    }
}
