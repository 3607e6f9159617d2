/*
 * Shows the tracks in a list above a row of previous, play and next buttons. refreshTracklist
 * fills two parallel lists, the track URLs and the page each came from, using the pages of the
 * control given to initWithPageControl; until then the list is empty. setPlaying is the one place
 * playback starts or stops: starting checks the permissions provider for the track's page and
 * builds a new MediaPlayer, stopping releases it, and observers of "playing" hear each change. The
 * current track's row is bold while it plays.
 */
package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The audio tracks of an edition: each page's enclosure links to audio files, listed in page
 * order and played with a MediaPlayer. "playing" is observable.
 */
public class SoundPlayerControl extends LinearLayout implements Observable {
    /**
     * Asked before each start, with the page the track came from; without a provider every track
     * may play.
     */
    public interface TrackPermissionsProvider {
        boolean canPlayTrackForPageNumber(int pageNumber);
    }

    /**
     * Matched against the lower-cased URL path, so case doesn't matter and a query string doesn't
     * hide the extension.
     */
    private static final String[] AUDIO = {".mp3", ".m4a", ".aac", ".wav", ".ogg"};

    private final ObservationManager observers = new ObservationManager(this);
    private final ArrayList<URL> tracks = new ArrayList<>();
    /**
     * Filled together with tracks, so both have the same length and trackPages.get(i) is the page
     * of track i.
     */
    private final ArrayList<Integer> trackPages = new ArrayList<>();
    private final ListView list;
    private PagedDocControl pageControl;
    private TrackPermissionsProvider permissions;
    private MediaPlayer player;
    /**
     * Index of the current track; it stays 0 when the list is empty, which is why startTrack
     * checks for emptiness before using it.
     */
    private int trackNumber;
    private boolean playing;
    /**
     * Zero until setMinRowHeight is called, which gives rows no minimum height and no side
     * padding.
     */
    private int minRowHeight;
    private final LinearLayout mediaButtons;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            // A quarter of the minimum height serves as side padding; for example, 96 px rows get
            // 24 px on the left and right.
            row.setMinHeight(minRowHeight);
            row.setPadding(minRowHeight / 4, 0, minRowHeight / 4, 0);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setText(titleOfTrack(position));
            // Bold marks the current track only while it plays; setPlaying refreshes the list so
            // the style follows.
            row.setTypeface(null, position == trackNumber && playing ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            return row;
        }
    };

    public SoundPlayerControl(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        list = new ListView(context);
        // A height of 0 with weight 1 lets the list take all the space the buttons leave.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mediaButtons = new LinearLayout(context);
        mediaButtons.setGravity(android.view.Gravity.CENTER);
        int[] icons = {android.R.drawable.ic_media_previous, android.R.drawable.ic_media_play, android.R.drawable.ic_media_next};
        for (int i = 0; i < icons.length; i++) {
            // Copied into a final so each listener keeps its own index: 0 is previous, 1 is play,
            // 2 is next.
            final int button = i;
            android.widget.ImageButton control = new android.widget.ImageButton(context);
            control.setImageResource(icons[i]);
            control.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (button == 0) prevButtonClick(); else if (button == 1) playButtonClick(); else nextButtonClick();
                }
            });
            mediaButtons.addView(control);
        }
        addView(mediaButtons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking a row stops the current track and starts the clicked one.
                play(position);
            }
        });
    }

    public void initWithPageControl(PagedDocControl pageControl) {
        this.pageControl = pageControl;
        // Stops playback and rebuilds the list from this control's pages.
        refreshTracklist();
    }

    public void setPermissionsProvider(TrackPermissionsProvider provider) {
        permissions = provider;
    }

    public void setMinRowHeight(int px) {
        minRowHeight = px;
        // Redraws the rows so they pick up the new height.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows previous, play and next buttons under the list.
     */
    public void setShowMediaButtons(boolean show) {
        mediaButtons.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Reads the tracks again from the pages.
     */
    public void refreshTracklist() {
        // Stops before clearing, since the current index would otherwise point into the old list.
        setPlaying(false);
        tracks.clear();
        trackPages.clear();
        DocumentDataSource pages = pageControl == null ? null : pageControl.dataSource();
        // Without an extended data source no page gives links, so the list stays empty.
        for (int page = 0; pages instanceof DocumentExtendedDataSource && page < pages.numberOfPages(); page++) {
            ArrayList<URL> links = ((DocumentExtendedDataSource) pages).linksForPageNumber(page, "enclosure");
            for (int i = 0; links != null && i < links.size(); i++) {
                if (isAudio(links.get(i))) {
                    tracks.add(links.get(i));
                    trackPages.add(page);
                }
            }
        }
        // The current track goes back to the first, so the next play starts there.
        trackNumber = 0;
        adapter.notifyDataSetChanged();
    }

    private static boolean isAudio(URL url) {
        String path = url.getPath().toLowerCase(Locale.US);
        for (String extension : AUDIO) {
            if (path.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private String titleOfTrack(int track) {
        String name = StringUtils.stringLastPathComponent(tracks.get(track).getPath());
        // Drops only the extension; for example, "intro.mp3" shows as "intro", and a name without
        // a dot is used whole.
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public boolean hasTracks() {
        return !tracks.isEmpty();
    }

    public boolean pageNumberHasTracks(int pageNumber) {
        return trackPages.contains(pageNumber);
    }

    public int numberOfTracks() {
        return tracks.size();
    }

    public int trackNumber() {
        return trackNumber;
    }

    public String currentTrackTitle() {
        return tracks.isEmpty() ? null : titleOfTrack(trackNumber);
    }

    public boolean playing() {
        return playing;
    }

    /**
     * Plays the current track, where its page allows it, or stops.
     */
    public void setPlaying(boolean play) {
        // Same state: nothing to do, and observers hear nothing.
        if (play == playing) {
            return;
        }
        // A start that fails or isn't allowed leaves playing false and sends no notification.
        if (play && !startTrack()) {
            return;
        }
        if (!play) {
            // The player is released before the change is announced, so an observer that sees
            // false finds no player running.
            releasePlayer();
        }
        // The will/did calls bracket the assignment, so observers see "playing" change from its
        // old value to its new one.
        willChangeValueForKey("playing");
        playing = play;
        didChangeValueForKey("playing");
        adapter.notifyDataSetChanged();
    }

    private boolean startTrack() {
        // With a provider, the track's page must be allowed; trackPages.get(trackNumber) maps the
        // track back to its page.
        if (tracks.isEmpty() || (permissions != null && !permissions.canPlayTrackForPageNumber(trackPages.get(trackNumber)))) {
            return false;
        }
        // Any earlier player is released first, so at most one plays at a time.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setDataSource(tracks.get(trackNumber).toString());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Playback stops at the end of a track; it doesn't move on to the next one.
                    setPlaying(false);
                }
            });
            // prepare() blocks the calling thread until the data source is ready, which for a
            // remote URL can take a while.
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            // Any failure in setup is logged and leaves no player behind.
            PPLog.Log("SoundPlayerControl: cannot play %s: %s", tracks.get(trackNumber), e);
            releasePlayer();
            return false;
        }
    }

    private void play(int track) {
        // Stopping first makes setPlaying(true) start afresh even when the same track is playing;
        // if that start fails, the control ends up stopped on the new track.
        setPlaying(false);
        trackNumber = track;
        setPlaying(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops and frees the player; the track list stays as it is.
     */
    public void release() {
        setPlaying(false);
    }

    public void playButtonClick() {
        setPlaying(!playing);
    }

    public void prevButtonClick() {
        // At the first track, Previous does nothing; it doesn't restart the track.
        if (trackNumber > 0) {
            play(trackNumber - 1);
        }
    }

    public void nextButtonClick() {
        // At the last track, or with no tracks (0 < -1 is false), Next does nothing.
        if (trackNumber < tracks.size() - 1) {
            play(trackNumber + 1);
        }
    }

    /**
     * Observation is handed to the one ObservationManager created for this control.
     */
    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }
}
