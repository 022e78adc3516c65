/*
 * Feeds a vertical list of rows, and each row is bound to its own horizontal RecyclerView that
 * gets a new CardAdapter on every bind. All row lists share one RecycledViewPool, so card views
 * that scroll out of one row can be reused by another. Card focus and click events go to the
 * Listener along with the row's current position or the row's item list, and a click on a row
 * title reports that row's position.
 */
package com.alnolor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Filas del Home, cada una con su lista horizontal de cards. */
public class RowsAdapter extends RecyclerView.Adapter<RowsAdapter.RowVH> {
    /**
     * Implemented by the screen that hosts the rows. Focus reports the row index looked up when
     * the event fires, and click passes the whole row list plus the card's index within it.
     */
    public interface Listener {
        void onFocus(Item it, int rowIndex);
        void onClick(Item it, List<Item> row, int idx);
        void onTitle(int rowIndex);
    }

    List<Data.Row> data = new ArrayList<>();
    final Listener listener;
    // Pool compartido → las filas de cards se reciclan entre sí (menos binds = más fluido).
    final RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();

    /**
     * Poster and wide cards may each keep up to 60 recycled views in the pool shared by all rows.
     */
    RowsAdapter(Listener l) { listener = l; pool.setMaxRecycledViews(CardAdapter.T_POSTER, 60); pool.setMaxRecycledViews(CardAdapter.T_WIDE, 60); }

    /**
     * Keeps the given list itself rather than a copy, then rebinds every row, which also creates a
     * new CardAdapter for each row.
     */
    void setRows(List<Data.Row> rows) { data = rows; notifyDataSetChanged(); }

    @Override public int getItemCount() { return data.size(); }

    @Override public RowVH onCreateViewHolder(ViewGroup p, int vt) {
        RowVH h = new RowVH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_row, p, false));
        h.title.setOnClickListener(v -> {
            // The position is read when the click happens, not when the row was bound. It is
            // NO_POSITION while the row is being removed, and then the click is dropped.
            int pos = h.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onTitle(pos);
        });
        LinearLayoutManager lm = new LinearLayoutManager(p.getContext(), LinearLayoutManager.HORIZONTAL, false);
        lm.setInitialPrefetchItemCount(8);
        h.list.setLayoutManager(lm);
        h.list.setRecycledViewPool(pool);
        h.list.setItemAnimator(null);
        h.list.setHasFixedSize(true);
        return h;
    }

    @Override public void onBindViewHolder(RowVH h, int pos) {
        Data.Row row = data.get(pos);
        h.title.setText(row.title + "  ›");
        h.list.setAdapter(new CardAdapter(row.items, false, new CardAdapter.On() {
            @Override public void focus(Item it, int p) { listener.onFocus(it, h.getBindingAdapterPosition()); }
            @Override public void click(Item it, int p) { listener.onClick(it, row.items, p); }
        }));
    }

    static class RowVH extends RecyclerView.ViewHolder {
        final TextView title; final RecyclerView list;
        RowVH(View v) { super(v); title = v.findViewById(R.id.title); list = v.findViewById(R.id.list); }
    }

}
