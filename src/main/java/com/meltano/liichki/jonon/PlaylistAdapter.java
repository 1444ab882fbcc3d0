/*
 * Shows each track of a playlist as one row. onBindViewHolder fills a row from playlist.getItem
 * and marks the current track, as found by isCurrentIndex, with bold text and the activated state.
 * Taps and long presses report the row's adapter position to the two optional listeners.
 * setPlaylist swaps the data and rebinds every row, and a null playlist shows no rows.
 */
package com.meltano.liichki.jonon;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold and activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{

    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.track_item_title);
            description = (TextView)itemView.findViewById(R.id.track_item_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Assigning this field directly does not refresh the rows; setPlaylist does.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        // Each row gets its own click listener, and the position is looked up at tap time.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null)
            {
                // The position is read at tap time, so a row that has moved reports where it is
                // now; it can be RecyclerView.NO_POSITION (-1) while the layout is changing.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // A long press opens the row's context menu; the choice reaches the Activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> {
            if (contextMenuListener != null)
            {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // A missing playlist or item gives an empty title and a hidden description.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // Null or empty descriptions are set to GONE, so the row shrinks to the title alone.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount()
    {
        // Follows playlist.size(), and is 0 when there is no playlist.
        return playlist != null ? playlist.size() : 0;
    }
}
