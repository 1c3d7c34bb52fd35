/*
 * Binds each row of a RecyclerView to one track of the current playlist. Clicks and context-menu
 * requests go to the listeners given at construction, together with the row's position.
 * setPlaylist swaps the playlist and redraws every row, and a null playlist shows no rows. A row's
 * state label depends on both the track's index and the playlist's playerState, so a change in
 * either needs the adapter notified before rows update.
 */
package com.valdador.lagurhomaterbaik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per track of a playlist, with its title and whether it is playing or paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackContextListener contextListener;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener,
            TrackContextListener contextListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // getItem returns null for an index outside the playlist, so such a row gets an empty
        // title.
        AudioItem track = playlist.getItem(position);
        // The bound position is kept on the holder, so the click and context-menu callbacks report
        // the track this row last showed.
        holder.position = position;
        holder.titleView.setText(track != null ? track.title : "");
        // 0 means no label, and only the current track shows one: Playing and Preparing both show
        // as playing, Paused as paused, and any other state leaves it blank.
        int stateText = 0;
        if (playlist.isCurrentTrack(position)) {
            if (playlist.playerState == AudioService.State.Playing
                    || playlist.playerState == AudioService.State.Preparing) {
                stateText = R.string.track_state_playing;
            } else if (playlist.playerState == AudioService.State.Paused) {
                stateText = R.string.track_state_paused;
            }
        }
        holder.stateView.setText(stateText != 0 ? context.getString(stateText) : "");
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, which also keeps onBindViewHolder from being called
        // with a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView stateView;
        /**
         * Stays -1 until the holder is first bound.
         */
        int position = -1;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.track_row_title);
            stateView = itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateTrackContextMenu(menu, position);
        }
    }
}
