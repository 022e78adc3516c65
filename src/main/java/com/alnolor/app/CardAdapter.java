/*
 * Turns a list of Item into RecyclerView cards, choosing one of three layouts per position from
 * the episodes flag and the item kind. Click, long-press and focus listeners are attached once per
 * holder in onCreateViewHolder. They look up the adapter and position only when the event fires,
 * so they survive recycling and the holder being moved to another CardAdapter. onBindViewHolder
 * fills the text, the playback progress bar and the image, sending live channels to Logos and
 * everything else to Glide.
 */
package com.alnolor.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

// Cards de la grilla: poster para VOD/series, wide para canales en vivo y
// episode para listas de episodios (título, duración y descripción).
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.VH> {

    /**
     * Both callbacks receive the item and the position as they are when the event fires, not as
     * they were at bind time.
     */
    public interface On { void click(Item it, int pos);
                          void focus(Item it, int pos); }

    /**
     * The list is used by reference: item count, view type and every bind read it directly, so any
     * outside change to it needs a matching notify call.
     */
    final List<Item> items;
    final On listener;
    /**
     * When true, every position gets T_EP whatever its kind.
     */
    final boolean episodes;

    static final int T_POSTER=1, T_WIDE=2, T_EP=3;

    CardAdapter(List<Item> items, boolean episodes, On listener) {
        this.items = items; this.listener = listener; this.episodes = episodes;
    }

    @Override public int getItemCount(){ return items.size(); }

    /**
     * With episodes false, kind "live" gives T_WIDE; every other kind, including "episode", gives
     * T_POSTER.
     */
    @Override public int getItemViewType(int pos){
        if (episodes) return T_EP;
        return "live".equals(items.get(pos).kind) ? T_WIDE : T_POSTER;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int type){
        int layout = type==T_EP ? R.layout.item_episode
                   : type==T_WIDE ? R.layout.item_wide : R.layout.item_poster;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // los episodios no recortan al contorno
        if (type != T_EP) v.setClipToOutline(true);

        // The holder is created before the listeners so the lambdas can capture it and resolve the
        // adapter and position on each event.
        VH holder = new VH(v, type);

        // Zoom y elevación al ganar foco. Se resuelve por bindingAdapter para seguir
        // al adapter y la posición actuales aunque la celda se recicle.
        v.setOnFocusChangeListener((vv, hasFocus) -> {
            vv.animate().scaleX(hasFocus ? 1.08f : 1f)
                        .scaleY(hasFocus ? 1.08f : 1f)
                        .translationZ(hasFocus ? 8f : 0f)
                        .setDuration(150).setInterpolator(new DecelerateInterpolator()).start();
            CardAdapter ca = (CardAdapter) holder.getBindingAdapter();
            int pos = holder.getBindingAdapterPosition();
            // The bounds check skips events whose position is stale, for example after the list
            // shrank but before the layout refreshed.
            if (hasFocus && ca != null && pos != RecyclerView.NO_POSITION && pos < ca.items.size()) {
                ca.listener.focus(ca.items.get(pos), pos);
            }
        });
        // Pulsación larga: alterna favorito si el item lo admite.
        v.setOnLongClickListener(vv -> {
            CardAdapter ca = (CardAdapter) holder.getBindingAdapter();
            int pos = holder.getBindingAdapterPosition();
            if (ca == null || pos == RecyclerView.NO_POSITION || pos >= ca.items.size())
                return false;
            Item it = ca.items.get(pos);
            // Returning false leaves the long press unconsumed, so the normal long-click handling
            // still runs for items Prefs.canFav rejects.
            if (!Prefs.canFav(it)) return false;
            MainActivity.toggleFav(vv.getContext(), it);
            return true;
        });
        v.setOnClickListener(vv -> {
            CardAdapter ca = (CardAdapter) holder.getBindingAdapter();
            int pos = holder.getBindingAdapterPosition();
            if (ca != null && pos != RecyclerView.NO_POSITION && pos < ca.items.size())
                ca.listener.click(ca.items.get(pos), pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(VH h, int pos){
        Item it = items.get(pos);

        if (h.type == T_EP) {
            // Episodio: "N. Título" + "Duración · descripción".
            h.name.setText((it.episode>0 ? it.episode+". " : "")+it.name);
            // Sub text example: dur "45m" and empty plot give "45m"; empty dur gives only the
            // plot.
            if (h.sub != null)
                h.sub.setText(it.dur.isEmpty() ? it.plot
                        : it.dur + (it.plot.isEmpty() ? "" : " · "+it.plot));
        } else {
            // Los episodios sueltos muestran serie, temporada y número.
            h.name.setText(it.kind.equals("episode") && !it.sname.isEmpty()
                    ? it.sname + "\nT" + it.season + " E" + it.episode : it.name);
        }

        // progreso de reproducción (en milésimas)
        if (it.pos > 0 && it.len > 0) {
            h.prog.setVisibility(View.VISIBLE);
            // Example: pos 30 and len 120 give 250, a quarter bar; when pos is greater than len,
            // min caps the value at 1000.
            h.prog.setProgress((int) Math.min(1000, it.pos * 1000 / it.len));
        } else h.prog.setVisibility(View.GONE);

        String url = it.icon;
        // This reset is needed on every bind because a recycled poster card may still have its
        // title hidden from an earlier successful load.
        if (h.type == T_POSTER) h.name.setVisibility(View.VISIBLE); // título hasta que cargue el poster

        // Live channels never reach Glide; Logos handles their image and the Glide block below is
        // skipped.
        if ("live".equals(it.kind)) {
            Logos.into(null, h.img, it);
            return;
        }
        // When App.dead reports the host activity, the method returns before Glide.with is called
        // for it.
        if (h.img.getContext() instanceof Activity && App.dead((Activity)h.img.getContext()))
            return;
        if (url != null && !url.isEmpty()){
            // RGB_565 uses 2 bytes per pixel instead of 4, and in liviano mode the decoded size is
            // scaled to 60%.
            RequestBuilder<Drawable> req = Glide.with(h.img).load(url)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .sizeMultiplier(Prefs.liviano(h.img.getContext()) ? 0.6f : 1f);
            req.transition(DrawableTransitionOptions.withCrossFade(160))
               .listener(new RequestListener<Drawable>() {
                            @Override public boolean onResourceReady(Drawable d, Object m,
                                    Target<Drawable> t, DataSource s, boolean first){
                                // The title is hidden only once a poster has actually decoded; on
                                // a failed load it stays visible. Returning false lets Glide still
                                // place the drawable into the view.
                                if (h.type==T_POSTER) h.name.setVisibility(View.GONE);
                                return false;
                            }
                            @Override public boolean onLoadFailed(GlideException e, Object m,
                                    Target<Drawable> t, boolean first){ return false; }
                        })
               .into(h.img);
        } else {
            // sin imagen: limpiar lo que quedara de un bind anterior
            Glide.with(h.img).clear(h.img); h.img.setImageDrawable(null);
        }
    }

    /**
     * The type is fixed when the holder is created, so binding branches on h.type; sub is only
     * used when it is not null.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ImageView img; final TextView name,sub; final ProgressBar prog; final int type;
        VH(View v, int type){
            super(v);
            this.type = type;
            img=v.findViewById(R.id.img); name=v.findViewById(R.id.name);
            sub=v.findViewById(R.id.sub); prog=v.findViewById(R.id.prog);
        }
    }
}
