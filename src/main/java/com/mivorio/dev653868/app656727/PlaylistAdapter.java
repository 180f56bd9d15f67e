/*
 * Binds each Playlist track to a row inflated from the layout passed in. Taps and long presses go
 * to the two listener interfaces with the row's position at the moment of the event. setPlaylist
 * swaps the list and redraws every row. Rows read the current index and playerState from the
 * playlist, so a redraw is needed after either one changes. cacheStore is set from outside and
 * looked up by track URI for each row.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and the track's offline cache state, and on the
 * current track's row a bold title and the player state. A tap plays the row's track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;
        final TextView cacheView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            stateView = (ImageView) itemView.findViewById(R.id.row_state);
            cacheView = (TextView) itemView.findViewById(R.id.row_cache);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * The offline cache while the screen has it bound; null shows no cache state.
     */
    CacheStore cacheStore;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
                           TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a bad position or no playlist.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so onBindViewHolder never runs while playlist is null.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time, so it follows moved
                // rows; it may be RecyclerView.NO_POSITION (-1) while an update is pending, and
                // listeners must accept that.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same rule as a tap: the position may be -1.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist is non-null here, because getItemCount returns 0 without one.
        AudioItem item = playlist.get(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Both weights are set because holders are recycled; a reused current row would otherwise
        // stay bold.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The state icon shows on the current row while the player is not stopped.
        if (current && (playlist.playerState != AudioService.PlayerState.Stopped)) {
            // Paused shows the pause icon; any other state that is not Stopped shows the play
            // icon.
            holder.stateView.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so rows line up whether or not they are current.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
        CacheItem cached = (cacheStore != null) ? cacheStore.getItem(item.uri) : CacheItem.empty();
        int cacheText = 0;
        // Downloaded takes precedence over the queue state, and a queued or downloading track
        // takes precedence over an error; any other state hides the label.
        if (cached.downloaded) {
            cacheText = R.string.cache_state_downloaded;
        } else if ((cached.state == CacheItem.CacheState.QUEUED) || (cached.state == CacheItem.CacheState.DOWNLOADING)) {
            cacheText = R.string.cache_state_downloading;
        } else if (cached.state == CacheItem.CacheState.ERROR) {
            cacheText = R.string.cache_state_error;
        }
        // GONE collapses the label when there is nothing to show; setText is skipped for 0, which
        // names no resource.
        holder.cacheView.setVisibility((cacheText != 0) ? View.VISIBLE : View.GONE);
        if (cacheText != 0) {
            holder.cacheView.setText(cacheText);
        }
    }
}
