package com.bravetra.faycelsghir;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list, one per track of its playlist, in the screen's own row
 * layout (views row_title, row_description, row_state and row_cache_state). The current track
 * shows whether it plays or is paused (the playlist's playerState), and a track that can be
 * cached shows its state in the shared offline index ("audio_cache.dat"). A tap plays the track;
 * a long press opens the row's context menu: the screen's items, then for a track that can be
 * cached the play and offline actions that fit its state. Each menu item's id is the row index
 * and its group the action, as the screen's onContextItemSelected reads them: 11 download and
 * play, 12 download, 13 cancel the download, 14 play, 15 resume, 16 pause, 17 stop, 18 play from
 * the start, 19 delete the offline copy.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The offline index that every screen makes current in AudioCacheService. */
    static final String CACHE_INDEX = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    /** Whether a row's menu offers the play and offline actions; off for a screen that handles none. */
    boolean cacheActions = true;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        AudioService.PlayerState state = playState(position);
        holder.state.setVisibility(state == AudioService.PlayerState.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.PlayerState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        CacheItem cacheItem = cacheItem(item);
        int label = cacheItem == null ? 0 : cacheItem.cached ? R.string.cache_state_offline
                : cacheItem.state == CacheItem.CacheState.QUEUED ? R.string.cache_state_queued
                : cacheItem.state == CacheItem.CacheState.DOWNLOADING ? R.string.cache_state_downloading : 0;
        holder.cacheState.setText(label != 0 ? context.getString(label) : "");
        holder.cacheState.setVisibility(label != 0 ? View.VISIBLE : View.GONE);
    }

    /** Playing or Paused for the current track while it plays or is paused; Stopped otherwise. */
    private AudioService.PlayerState playState(int position) {
        AudioService.PlayerState state = playlist.playerState;
        if (!playlist.isCurrentIndex(position) || state == null) {
            return AudioService.PlayerState.Stopped;
        }
        return state == AudioService.PlayerState.Preparing ? AudioService.PlayerState.Playing : state;
    }

    /** The track's entry in the offline index, or null when it cannot be cached or has none. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_INDEX);
        return item.isCacheable() && cache != null && cache.isReady(item.url) ? cache.getItem(item.url) : null;
    }

    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (!cacheActions || item == null || !item.isCacheable()) {
            return;
        }
        AudioService.PlayerState state = playState(position);
        if (state == AudioService.PlayerState.Playing) {
            menu.add(16, position, 0, R.string.pause);
        } else {
            menu.add(state == AudioService.PlayerState.Paused ? 15 : 14, position, 0, state == AudioService.PlayerState.Paused ? R.string.audio_context_menu_resume : R.string.play);
        }
        if (state != AudioService.PlayerState.Stopped) {
            menu.add(17, position, 0, R.string.stop);
        }
        CacheItem cacheItem = cacheItem(item);
        if (state != AudioService.PlayerState.Stopped || cacheItem != null && cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (cacheItem != null && cacheItem.cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
        } else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                menuListener.onCreateItemContextMenu(menu, position);
                addCacheItems(menu, position);
            }
        }
    }
}
