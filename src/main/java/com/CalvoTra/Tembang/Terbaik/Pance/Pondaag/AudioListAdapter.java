/*
 * Binds a Playlist to RecyclerView rows and reads each row's state at bind time: the current mark
 * from playlist.playerState and the cache line from the map AudioCacheService holds under
 * CACHE_FILE. A change to either shows only after the adapter is notified. Click and menu
 * listeners are attached once per holder and look up the position when the event fires.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of a screen. Each row shows the title, a mark on the playlist's current track
 * (full while playing, faint while paused) and the track's offline cache state. A tap reaches
 * OnItemClickListener; a long-press opens the row's context menu, built by
 * OnItemContextMenuListener with the row position as every item's id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /**
     * The cache file every screen makes current in AudioCacheService.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null is allowed; the list then has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any position may now hold a different track.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or position is out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached; the RecyclerView adds the
        // row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at click time because holders are reused for other
                    // rows. It is -1 (NO_POSITION) while the row is being removed, and the
                    // listener gets that value as is.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = "";
        if (item != null) {
            // An empty or null title falls back to the uri: title "" with uri "song.mp3" shows
            // "song.mp3". An out-of-range row shows an empty title.
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        holder.title.setText(title);

        // Playlist is not null here: without one, getItemCount is 0 and no row is bound.
        AudioService.State state = playlist.playerState;
        boolean current = playlist.isCurrent(position) && state != AudioService.State.Stopped;
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // A Paused track shows its mark at 0.4 alpha. Under Stopped the mark is hidden but keeps
        // its space, since INVISIBLE, not GONE, is used.
        holder.playing.setAlpha(state == AudioService.State.Paused ? 0.4f : 1f);

        int cacheText = 0;
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (item != null && cache != null) {
            // getItem gives an empty record for an unknown uri without adding it, so binding never
            // creates cache entries.
            CacheItem cacheItem = cache.getItem(item.uri);
            // complete is tested first, so a complete entry reads downloaded whatever its status;
            // a DOWNLOADED status without complete shows no line.
            if (cacheItem.complete) {
                cacheText = R.string.status_downloaded;
            } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED) {
                cacheText = R.string.status_queued;
            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                cacheText = R.string.status_downloading;
            } else if (cacheItem.status == CacheItem.CacheStatus.ERROR) {
                cacheText = R.string.status_download_failed;
            }
        }
        // Both branches set visibility because a recycled holder keeps the last row's state.
        if (cacheText != 0) {
            holder.cacheState.setText(cacheText);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView playing;
        final TextView cacheState;

        /**
         * The layout given as rowLayout must hold these three ids; a missing one leaves its field
         * null and binding then fails.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playing = (ImageView) row.findViewById(R.id.row_playing_indicator);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }
}
