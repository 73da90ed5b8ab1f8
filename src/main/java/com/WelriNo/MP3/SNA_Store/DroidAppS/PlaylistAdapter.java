/*
 * Binds a shared Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the
 * playlist on every layout, and taps and long presses are passed to two listeners by the row's
 * adapter position. The playlist may be null, which shows no rows. setPlaylist swaps it and
 * rebinds every row, which also moves the bold title to the new current track.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's
 * title is bold. A tap plays the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface TrackClickListener {
        void onTrackClick(int position);
    }

    interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int position);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not copied, so rows show whatever the shared playlist holds when they are bound; its changes
     * appear only after a notify.
     */
    private Playlist playlist;

    PlaylistAdapter(final Context context, final TrackClickListener clickListener,
                    final TrackContextMenuListener contextMenuListener, final Playlist playlist,
                    final int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    AudioItem getItem(final int position) {
        // Null both with no playlist and for a position outside it, such as
        // RecyclerView.NO_POSITION.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing false lets the row take the parent's layout params while the RecyclerView
        // attaches it itself.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read at tap time, so a row moved by later changes reports where
                // it is now; a row no longer bound reports RecyclerView.NO_POSITION (-1).
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view,
                                            final ContextMenu.ContextMenuInfo menuInfo) {
                // The long press uses the same lookup, so this listener can also be given -1.
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // playlist is not null here: with no playlist getItemCount is 0 and no row is bound.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Set both ways because holders are reused, and a recycled row may still be bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE so a row without a description takes no space; it is reset
        // both ways because rows are reused.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
    }
}
