package com.garvevik.doorbell;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's listener for track
 * taps and per-track context menus, so every user action arrives in one of onClick,
 * onTrackSelected, onCreateTrackMenu or onContextItemSelected.
 */
public class Audio72868 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
                   PlaylistAdapter.OnTrackMenuListener
{
    private static boolean firstStart = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key "material"
     * whether a parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds the dialog once per id,
     * and onPrepareDialog fills it in each time it is shown.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three values serve as context-menu group ids, as pendingType values and as permission
     * request codes all at once, so onRequestPermissionsResult can map a grant straight back to a
     * RingtoneManager type; they must stay distinct from the other group ids 4, 6 and 11 to 19.
     */
    private final static int PERMISSION_WRITE_RINGTONE = 1;
    private final static int PERMISSION_WRITE_NOTIFICATION = 2;
    private final static int PERMISSION_WRITE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by it and then re-checks the permission itself instead of trusting the
     * result code.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set once in onCreate; playTrack, the click handlers and the receivers assume it is non-null
     * when they ask it for its adapter.
     */
    protected RecyclerView recycler;
    /**
     * Also used by saveListIndex and updateAdapter to store and restore the first fully visible
     * row across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setStatusText and setCurrentTime; onStop and playTrack null
     * trackTitleView so the next call finds the view again.
     */
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    /**
     * startProgressWhenReady remembers a request to show refresh progress made before the menu
     * existed; needRefreshAction decides whether the refresh item is kept in the menu. Both
     * survive recreation through the saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Non-null only while the menu holds a refresh item; expandRefreshAction and
     * collapseRefreshAction do nothing to the menu when it is null.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from Audio72868_PlaylistManager rather than being built
     * statically; it controls refreshing on restart and saving in onStop.
     */
    private boolean playlistExpandable;
    private AudioCacheApi audioCacheApi;
    /**
     * Local broadcasts reach only receivers in this process; all three receivers are registered on
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    // Used when requesting permissions for writing to external storage (for setting sounds) and
    // when requesting user approval for permission to write to settings (starting Android 6).
    private int pendingType = -1, pendingPosition = -1;
    /**
     * The playlist shown in the list; it is replaced by load and expand broadcasts, or by the
     * service's own instance when onServiceConnected finds the same playlist already there.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most callers copy it to
     * a local first and test that local for null.
     */
    private AudioService audioService;
    /**
     * Kept so the status line can be restored from the saved state after recreation.
     */
    private String statusText;
    /**
     * Refreshed from preferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    /**
     * A single toast is reused by setRepeatMode, so quick taps on the repeat indicator replace the
     * text instead of queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * toolbarColor holds the last swatch colour other than -1 reported to onToolbarSwatchReady.
     */
    private int toolbarColor, sentinelA = 0xDFFFFFFF, sentinelB = 0xDFFFFFFF;
    /**
     * bindRequested stops onStart from binding a second time while the first bind is still
     * pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Each flag gates both adding the matching context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    /**
     * cacheServiceBound holds bindService's return value, so a failed bind is never unbound;
     * shareEnabled gates menu group 4 and showShareAction the toolbar share item.
     */
    private boolean cacheServiceBound, shareEnabled = false, showShareAction = false;
    /**
     * Flipped on each run of blinkRunnable so successive runs alternate the time text between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * created the activity, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    // These members are used when a dialog is re-created in onPrepareDialog, and onPrepareDialog
    // needs more info
    private View trackInfoView;
    /**
     * Filled by setTrackInfo or applyTrackEdit, read by onPrepareDialog and written to and read
     * from the saved state, so the track info dialog can be rebuilt with the same text after
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription;
    /**
     * Multi-line listener statistics text built by setTrackInfo for live streams; empty hides that
     * section of the dialog.
     */
    String trackInfoShoutcast;
    /**
     * Scroll offset of the dialog's ScrollView; it is saved while the dialog shows and reapplied
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is clicked or cancelled; onPrepareDialog fills the
     * track info view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is parcelled into the saved state, so preparing the
     * restored progress dialog after recreation starts the fetch again.
     */
    AudioItem pendingTrackInfo;
    /**
     * Path of the last live stream whose metadata fetch failed; isNotLastBad skips fetching it
     * again. volatile makes a write from any thread visible to readers on other threads.
     */
    volatile String lastBadHtml;

    // Task fetching the info shown in the track info dialog
    PlaylistTask playlistTask;

    // Last metadata status message that a MetadataTask.Callback keeps
    String metadataMessage;
    // Fields of the track edit, shown in the track info dialog while editingTrack is set
    String editLocation, editTitle, editArtist, editAlbum, editComment, editName;
    /**
     * While set, refreshTrackEdit keeps showingTrackInfo true so the dialog shows the edited
     * fields.
     */
    boolean editingTrack;

    // Play the first track once the playlist is ready
    private boolean autoPlayFirst;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart registers
     * only those that are null, and onStop unregisters and nulls them.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time because syncCache cancels the previous task before starting
     * another.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by onServiceConnected or updateAdapter, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    // Used in onPause() to see if we are changing device orientation.
    // We don't want to stop Audio track when that happens.
    private int displayRotation = -1;

    // Indicate whether we're keeping this same Soundboard instance for a transition to
    // landscape mode or vice-versa.
    private boolean retainingInstance;

    // Index of this activity within the activity class list
    int activityIndex = -1;

    /**
     * Each run of the wrapped Runnable toggles the current-time text, giving a blink when it is
     * run repeatedly.
     */
    private DelayedRunnable blinkRunnable = new DelayedRunnable(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view is found lazily by setCurrentTime, so it can still be null when this
            // runs.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after being applied, so the next run shows the opposite state.
                blinkVisible = !blinkVisible;
            }
        }
    });


    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the live position from the service; with no service or no seek bar this run
            // does nothing and the chain of reposts ends.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has no position; the time then reads
                    // 0:00, and otherwise TimeFormatter turns the position into the displayed
                    // text.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself one second later only while playing, so once playback stops
                    // the updates end until something posts this runnable again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio72868.this.progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Receives the audio service once bound and hands it this screen's playlist, or adopts the
     * service's copy when it is the same playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // The binder must be a ServiceBinder; the service comes out of its serviceRef
            // reference, and a null result is tolerated by the null check below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // With no playlist yet nothing is handed over; autoplay then waits for updateAdapter
            // after the playlist arrives.
            if (playlist != null)
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    // Three cases: the service holds no tracks, so it takes ours; it holds the
                    // same playlist, so ours is replaced by its instance so the current index and
                    // list state match playback; otherwise another playlist is playing and the
                    // service is left alone.
                    if ((p == null) || (p.size() == 0))
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(p))
                    {
                        // Adopting the service's instance makes the adapter and later calls share
                        // one object with the player, so index changes made by either side are
                        // seen by both.
                        playlist = p;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final RecyclerView recycler = Audio72868.this.recycler;
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }

                    // An explicit track from the intent wins over autoPlayFirst; both are cleared
                    // so a later reconnect does not start playback again. For example
                    // AutoPlayTrack=3 plays track 3 and resets autoPlayTrack to -1.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
        }


        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            // audioService is kept as it was and bindRequested stays true, so onStart does not
            // bind again until onStop has unbound and cleared both flags.
            serviceBound = false;
        }
    };


    /**
     * Receives the cache service, points it at the shared cache file, asks for this screen's old
     * cache file to be merged in, and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // Same binder unwrapping as the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file, saving the previous one first
            AudioCacheService cacheService = audioCacheService;
            if ("audio_cache.dat".length() > 0)
            {
                // When a cache map is loaded under a different file name, the old file is saved
                // and unregistered before switching, so its entries are written out before the
                // service's contents change; when the current file is already the shared one
                // nothing happens.
                if (cacheService.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename))
                    {
                        // With no previous filename there is nothing to save, and switchCache gets
                        // true instead of false.
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0))
                            cacheService.switchCache("audio_cache.dat", true);
                        else
                        {
                            // Save, unregister, switch: this order writes the old map to its own
                            // file before the registry and the service's contents move to the
                            // shared file.
                            cacheService.save(cacheService.currentFilename);
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, null);
                            cacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                }
                else
                    cacheService.switchCache("audio_cache.dat", false);
            }

            // Migrate this Activity's previously-saved cache entries to newly-loaded cache
            cacheService = audioCacheService;
            // Merges only when the screen-specific file exists and is not the file already in use;
            // AudioCacheLoader is told to merge its entries and delete the file, so the merge
            // happens at most once.
            if (("Audio72868_cache.dat".length() > 0) &&
                !AudioCacheService.isNotFound(cacheService, "Audio72868_cache.dat") &&
                !"Audio72868_cache.dat".equals(cacheService.currentFilename))
            {
                final Intent intent = new Intent(cacheService,
                        AudioCacheLoader.class);
                intent.putExtra("com.garvevik.doorbell.extra.FILENAME", "Audio72868_cache.dat");
                intent.putExtra("com.garvevik.doorbell.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Started right away; it does not wait for the merge started above, which runs in
            // another service.
            syncCache();
        }


        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            // Dropping audioCacheApi here means anything using it must wait for the next
            // connection.
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };


    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Returns a Dialog built once per id; the system keeps it until removeDialog, and
        // onPrepareDialog updates it on every show.
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its subviews.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The click and cancel listeners given to this chain both clear showingTrackInfo, so a
            // closed dialog is not rebuilt after recreation or saved as showing.
            dialog = new android.support.v7.app.c.a(this)
                .a(R.string.track_info_dialog_title)
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .a(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .a();
            break;

        // An indeterminate progress dialog shown while track info is fetched; preparing it, not
        // creating it, starts the fetch.
        case DIALOG_GETTING_TRACK_INFO:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    // Cancelling interrupts the running fetch and clears pendingTrackInfo so it is
                    // not saved and restarted; removeDialog forces a fresh dialog next time
                    // instead of reusing this one.
                    if (playlistTask != null)
                    {
                        playlistTask.cancel(true);
                        playlistTask = null;
                        pendingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            // Ids this screen does not own go to the base class.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog each optional section (artist, album, year, listener statistics,
        // description) has a heading, a divider and a text view that are all shown when the value
        // is non-empty and all set GONE otherwise, so values from a previous track never remain
        // visible.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView view;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows the "no title" string instead of a blank line.
                if (view != null)
                    view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist section: shown with its text only when an artist is known.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                // Album section, handled the same way as the artist section.
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                // Year section, handled the same way.
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Listener statistics section; it is only non-empty for live streams whose
                // metadata was fetched.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // Description section; only here is the saved scroll offset reapplied, since the
                // description is the part long enough to scroll.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted rather than run at once so it happens after the new
                        // text has been laid out, when the offset can be reached.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the fetch for the item chosen from the menu or restored from the saved state;
            // with no item the progress dialog is removed on a later pass of the message loop.
            AudioItem item = pendingTrackInfo;
            if (item != null)
            {
                // Live streams get server metadata unless the same path failed last time, in which
                // case the info dialog opens at once with empty metadata.
                if (item.kind.isLive())
                {
                    // Fetch stream metadata only if this path didn't fail last time
                    if (isNotLastBad(item.path))
                    {
                        pendingTrackInfo = item;
                        final MetadataTask metadataTask = new MetadataTask(new TrackInfoCallback()
                        {
                            @Override
                            public final void trackInfoRetrieved(final TrackMetadata metadata,
                                                                 final String path)
                            {
                                showTrackInfo(item, metadata);
                            }


                            @Override
                            public final void trackInfoError(final String error, final String path)
                            {
                                // Recording the failed path makes the next request for this stream
                                // skip the network; the dialog still opens with empty metadata.
                                lastBadHtml = path;
                                showTrackInfo(item, TrackMetadata.empty());
                            }
                        });
                        // Stored so the progress dialog's cancel listener and onDestroy can cancel
                        // the task.
                        playlistTask = metadataTask;
                        metadataTask.execute(item.path);
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    // Non-live items read tag info either from an app asset or from the item's
                    // path; on error no info dialog appears and TrackInfoErrorRunnable is posted
                    // instead.
                    pendingTrackInfo = item;
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public final void trackInfoRetrieved(final TrackMetadata metadata,
                                                             final String path)
                        {
                            showTrackInfo(item, metadata);
                        }


                        @Override
                        public final void trackInfoError(final String error, final String path)
                        {
                            // Clearing both fields first keeps a failed fetch from being saved and
                            // restarted after recreation.
                            pendingTrackInfo = null;
                            playlistTask = null;
                            if (handler != null)
                                handler.post(new TrackInfoErrorRunnable(Audio72868.this));
                        }
                    };
                    // Local items are opened from the APK assets, since the task receives an asset
                    // file descriptor rather than a path.
                    if (item.isLocal())
                    {
                        final AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(callback);

                        playlistTask = trackInfoTask;
                        try
                        {
                            final String filename = item.path;
                            // A dialog restored after a configuration change is prepared before
                            // the playlist is loaded again.
                            final String folder = (playlist != null) ? playlist.folder :
                                    Playlist.ASSET_FOLDER;
                            // The folder is prefixed only when it is non-empty: folder "sounds"
                            // and file "bell.mp3" give "sounds/bell.mp3", while a null or empty
                            // folder gives "bell.mp3".
                            final String fullPath = (folder == null) || ("".equals(folder)) ?
                                    filename : folder + "/" + filename;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            trackInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // Same cleanup as the task error callback, then the method returns so
                            // no task is left recorded.
                            playlistTask = null;
                            pendingTrackInfo = null;
                            if (handler != null)
                                handler.post(new TrackInfoErrorRunnable(this));
                            return;
                        }
                    }
                    else
                    {
                        // Other items pass their path to a task that reads the track info from
                        // that location.
                        StreamTrackInfoTask trackInfoTask = new StreamTrackInfoTask(callback);
                        playlistTask = trackInfoTask;
                        trackInfoTask.execute(item.path);
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data)
    {
        // The result code is ignored: the permission is checked again directly. If granted, the
        // stored request resumes, possibly going on to ask for storage permission; if not, the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingPosition != -1))
                    requestSoundSet(pendingType, pendingPosition);
            }
            else
                pendingType = pendingPosition = -1;
        // Called for every request code so base-class requests are still delivered.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onCreate(final Bundle savedState)
    {
        super.onCreate(savedState);
        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio72868_activity_title);

        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
        // adapter updates can skip a full relayout.
        final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler = recycler;
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Finds this class in the activity class list by comparing its full name with the package
        // name plus "." plus each entry; for example the entry "Audio72868" matches
        // com.garvevik.doorbell.Audio72868. With no match the index is -1.
        if (activityIndex == -1)
        {
            int index;
            final Resources res = getResources();
            final String[] classes = res.getStringArray(
                    R.array.activity_000_classes);
            // Match current class name against class names with package prefixes
            // pre-pended
            final String className = getClass().getName();
            final StringBuilder sb = new StringBuilder(100);
            sb.append(getPackageName());
            sb.append('.');
            final String prefix = sb.toString();
            final int classCount = classes.length;
            for (index = 0; index < classCount; ++index)
                if (className.equals(prefix + classes[index]))
                    break;
            // The loop ends with index equal to classCount when nothing matched, which is turned
            // into -1.
            if (index >= classCount)
                index = -1;
            activityIndex = index;
        }

        boolean gettingTrackInfo;
        if (savedState != null)
        {
            // gettingTrackInfo is true when the info dialog was showing or a fetch was pending,
            // and then the playlist load below passes 0 instead of a day.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // unusual "LastBad7Html".
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackInfo = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Restores the status line, since the view itself starts empty after recreation.
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        final Intent intent = getIntent();
        if (intent != null)
        {
            // Read on every create, so recreation from the same intent sets autoPlayTrack again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Check if Soundboard playlist is loading or expanding, in which case we will receive
        // a broadcast result when the loading or expanding completes.
        if (!Audio72868_PlaylistManager.isLoading(this))
        {
            // An expandable playlist is loaded from the saved JSON file through the manager
            // service, and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
            // broadcast.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // The refresh item must stay in the menu so the user can re-expand the list.
                needRefreshAction = true;
                // A saved playlist older than a day is treated as stale.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Build a static Playlist from resources
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                // The static playlist gets a fixed id so isSameAs can recognise it in the service
                // across screens and restarts.
                expander.id = "Audio72868/playlist_499054_377952_72868";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.STATIC;

                final Resources res = getResources();

                // Fill playlist from resources
                expander.addTracks(res.getStringArray(R.array.Audio72868_track_files),
                        res.getStringArray(R.array.Audio72868_track_titles),
                        res.getStringArray(R.array.Audio72868_track_descriptions),
                        res.getStringArray(R.array.Audio72868_track_types));

                expander.source = Playlist.Source.MANUAL;
                expander.order = getOrder();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // With the playlist built at once, updateAdapter can attach the list and try
                // autoplay immediately.
                playlist = expander.build();

                updateAdapter();
            }
        }
        else
        {
            // A load or expand is already running and its broadcast will arrive later; the saved
            // flags are kept after recreation and are recomputed only on a first start.
            if (savedState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            // The menu does not exist yet here, so this only sets startProgressWhenReady for
            // onCreateOptionsMenu to act on.
            if (Audio72868_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ad layout
        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is what onPause compares against to tell a rotation from
        // leaving the screen.
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu items are removed rather than hidden, so later findItem calls return null for them.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // With the share action enabled, the item is shown in the toolbar with a share
                // icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if (needRefreshAction)
        {
            // Keeps a reference so expand and collapse can reach the item; a progress request made
            // before the menu existed is replayed now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                expandRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onDestroy()
    {
        // Playback is stopped when the screen is destroyed for good; during a configuration change
        // retainingInstance is true and playback continues.
        if ((audioService != null) && !retainingInstance && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));

        // Cancels an info fetch still running so its callback does not post into a destroyed
        // screen.
        if (playlistTask != null)
        {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Each case either handles the item or sets handled to false; unhandled items go to the
        // base class, and false is returned only when the base class also declines.
        boolean handled = true;
        switch (menuItem.getItemId())
        {
        case R.id.repeat_mode_off:
            // Repeat mode items need a playlist, otherwise the base class gets the event.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;

        case R.id.shuffle_mode_on:
        {
            Playlist.Order order = Playlist.Order.SHUFFLE;
            handled = false;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            Playlist.Order order = Playlist.Order.SEQUENTIAL;
            handled = false;
            break;
        }

        case R.id.goto_current_track:
            // Shows a "no current track" message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            // Asks the service to stop by starting it with its own stop action.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            break;

        case R.id.share:
            // Message priority: the service's now-playing text plus the link of the playing item,
            // then the playlist's current item, then "listening to" with the screen's title; for
            // example a service showing "Chime" with a linked path yields "listening to Chime"
            // followed by a space and the path.
            String msg = "";
            AudioService service = audioService;
            if ((service != null) && (service.isActive()))
            {
                String s = service.getNowPlayingText();
                // The service's "no track" placeholder is not worth sharing, so it is skipped.
                if ((s != null) && (s.length() > 0) && !s.equals(getString(R.string.no_track)))
                    msg = getString(R.string.listening_to, s);
                // Also add the link of the playing item
                AudioItem item = service.getCurrentItem();
                if ((item != null) && item.isLinked())
                {
                    if (msg.length() > 0)
                        msg += ' ';
                    msg += item.path;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                msg = getListeningToText(playlist.getCurrentItem());
            if (msg.length() == 0)
                msg = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;

        case R.id.refresh:
            // The list position is saved first, so updateAdapter scrolls back to it once the
            // expanded playlist arrives.
            saveListIndex();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        default:
            handled = false;
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(menuItem))
                return false;
            handled = true;
        }
        if (handled)
            return true;
        return true;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Playback stops when the screen pauses while the display rotation is unchanged, meaning
        // the user left rather than rotated; for example starting at rotation 0 and pausing at
        // rotation 0 stops playback, while pausing during a turn to rotation 1 keeps it.
        AudioService service = audioService;
        if (service != null)
            if (service.isPlaying())
            {
                // Determine whether this is a device rotation
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
                if (display != null)
                {
                    int rotation = display.getRotation();
                    // If orientation is same, we're not rotating, so stop
                    if (displayRotation == rotation)
                        startService(new Intent(service.getStopAction(),
                                null, this, service.getClass()));
                }
            }

        // Saves the scroll position on every pause so the next visit can restore it.
        saveListIndex();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance runs later, between onStop
        // and onDestroy during a configuration change, and sets it again, so onDestroy and
        // onUserLeaveHint see true only in that case.
        retainingInstance = false;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the repeat submenu item that matches the stored repeat mode; an unknown mode falls
        // to OFF.
        final MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            final SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                MenuItem menuItem;
                int id;

                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults)
    {
        // The request code is the pending type, so a grant for one of the three codes applies that
        // sound type to the stored track position.
        switch (requestCode)
        {
        case PERMISSION_WRITE_RINGTONE:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            break;

        case PERMISSION_WRITE_NOTIFICATION:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case PERMISSION_WRITE_ALARM:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending state is cleared for every result, granted or not, so a stale position is never
        // reused.
        pendingType = pendingPosition = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed: an EXPANDED status expands
        // again, and a SAVED one reloads from the file with a one-day age limit.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistState state = Audio72868_PlaylistManager.getStatus(this);
            if (state == PlaylistState.EXPANDED)
                expandPlaylist();
            else if (state == PlaylistState.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming destroy as part of a configuration change so onDestroy keeps playback
        // running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(final Bundle saveMe)
    {
        super.onSaveInstanceState(saveMe);
        // The pending item is parcelled only when present; onCreate reads a null back and then
        // does not restart a fetch.
        if (pendingTrackInfo != null)
            saveMe.putParcelable("GettingTrackInfo", pendingTrackInfo);
        saveMe.putString("LastBad7Html", lastBadHtml);
        saveMe.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // field's last value is saved unchanged.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                saveMe.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveMe.putString("TrackInfoTitle", trackInfoTitle);
        saveMe.putString("TrackInfoAlbum", trackInfoAlbum);
        saveMe.putString("TrackInfoArtist", trackInfoArtist);
        saveMe.putString("TrackInfoYear", trackInfoYear);
        saveMe.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveMe.putString("TrackInfoDescription", trackInfoDescription);
        saveMe.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveMe.putBoolean("NeedRefreshAction", needRefreshAction);
        saveMe.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveMe.putString("StatusText", statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Retrieve latest player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to SoundboardService with player type 1; the connection callback then sets
        // audioService and exchanges playlists.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.garvevik.doorbell.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.garvevik.doorbell.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.garvevik.doorbell.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receives playback state, position, now-playing text, track change and error broadcasts
        // from the audio service.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvevik.doorbell.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.doorbell.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.doorbell.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.doorbell.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.doorbell.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Receives the outcome of SetRingtoneService after setSound starts it.
        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.garvevik.doorbell.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.doorbell.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Receives load, save, expand and error results from this screen's playlist manager.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back on every stop unless a save is already running.
        if (playlistExpandable && !Audio72868_PlaylistManager.isSaving(this))
            savePlaylist();
        // Stops the background sync so it does not read fields of a stopped screen.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but has not yet connected.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again next time because the layout may change before the next start.
        trackTitleView = null;
        seekBar = null;
        // Stops any refresh progress so it does not stay shown on the next start.
        collapseRefreshAction();
    }


    @Override
    public final void onTrackSelected(int trackIndex)
    {
        // A negative index from the adapter means no valid track and is ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    protected void onToolbarSwatchReady(final int color, final int darkColor)
    {
        // -1 means no colour was found, and the previous colour is kept.
        if (color != -1)
            toolbarColor = color;
    }


    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
        // Leaving the screen, for example with the home button, stops playback unless this is a
        // configuration change.
        if ((service != null) && !retainingInstance)
            if (service.isPlaying())
                startService(new Intent(service.getStopAction(),
                        null, this, service.getClass()));
    }


    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            AudioService service = audioService;
            Playlist p = playlist;
            String message;
            Playlist.Order order;
            int id = view.getId();
            switch (id)
            {
            // Play hands the whole playlist to the service and plays its current index, or 0 with
            // no playlist.
            case R.id.play:
                if (service != null)
                {
                    service.setPlaylist(p);
                    service.playerType = 1;
                    Intent intent = new Intent(service.getPlayAction(), null, this,
                            service.getClass());
                    intent.putExtra("com.garvevik.doorbell.extra.TRACK_INDEX", (p != null) ?
                            p.getCurrentIndex() : 0);
                    intent.putExtra("com.garvevik.doorbell.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (service != null)
                    startService(new Intent(service.getPauseAction(), null, this,
                            service.getClass()));
                break;

            case R.id.stop:
                if (service != null)
                    startService(new Intent(service.getStopAction(), null, this,
                            service.getClass()));
                break;

            case R.id.prev:
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn to show the new
                // current row.
                if (isPlayingThisPlaylist())
                    startService(new Intent(service.getPreviousAction(), null, this,
                            service.getClass()));
                else if (p != null)
                {
                    p.playPrevious();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                // Same split for next: a service action when this playlist is playing, otherwise a
                // manual advance of the local cursor.
                if (isPlayingThisPlaylist())
                    startService(new Intent(service.getNextAction(), null, this,
                            service.getClass()));
                else if (p != null)
                {
                    p.advance(Playlist.Advance.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                if (getOrder() == Playlist.Order.SEQUENTIAL)
                {
                    order = Playlist.Order.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    order = Playlist.Order.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                break;

            case R.id.indicator_repeat:
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, stores the mode
                // and shows a toast naming it.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }


    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int index)
    {
        Playlist p = playlist;
        // The group id chosen below names the action and the item id carries the track index,
        // which onContextItemSelected decodes.
        if ((p != null) && p.isValidIndex(index))
        {
            AudioItem item = p.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs a device that reports a phone type.
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(PERMISSION_WRITE_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(PERMISSION_WRITE_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(PERMISSION_WRITE_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);

            // Groups 6 and 11 to 19 (15 is 14 again) are offered only where onContextItemSelected
            // acts on them.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            AudioService service = audioService;
            AudioCacheService cacheService = audioCacheService;
            String path = (item != null) ? item.path : null;
            // Download entries appear only for cacheable items that are not live streams.
            if ((item != null) && item.isCacheable() && !item.kind.isLive())
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            // The cache state is looked up only when a map is loaded and the path is non-empty;
            // otherwise it is null and no cancel entry appears.
            CacheItem.CacheState state = ((cacheService != null) && (cacheService.cacheMap != null) &&
                    (path != null) && (path.length() > 0)) ? cacheService.cacheMap.getState(path) : null;
            // Cancel is offered only while a download is queued or running.
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            // Pause and stop apply only when the service holds this same playlist and reports the
            // index as controllable.
            boolean controllable = (service != null) && p.isSameAs(service.getPlaylist()) &&
                    p.isControllable(index);
            if (controllable)
            {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Clearing resets stored progress, so it needs either control of playback or both
            // services to be present.
            if (controllable || ((service != null) && (cacheService != null)))
                menu.add(18, index, 0, R.string.audio_context_menu_clear);
            // Delete appears only when the cache service reports a cached copy of this path.
            if ((cacheService != null) && cacheService.isCached(path))
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int index = item.getItemId();
        int groupId;

        // An item id of -1 did not come from onCreateTrackMenu, whose item ids are track indexes,
        // so the base class handles it.
        if (index == -1)
            return super.onContextItemSelected(item);
        else
            groupId = item.getGroupId();

        Playlist p = playlist;
        AudioItem audioItem;

        if (groupId == 6)
        {
            if (p != null)
            {
                audioItem = p.getItem(index);
                if (audioItem != null)
                {
                    audioItem.kind.isLive();
                    // Set before showDialog because onPrepareDialog reads it to start the fetch.
                    pendingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
        case PERMISSION_WRITE_RINGTONE:
            if (ringtoneEnabled)
            {
                // The settings-write approval is needed first; requestSoundSet then handles the
                // storage permission, and requestWriteSettings stores the request so
                // onActivityResult can resume it.
                if (canWriteSettings())
                    requestSoundSet(PERMISSION_WRITE_RINGTONE, index);
                else
                    requestWriteSettings(PERMISSION_WRITE_RINGTONE, index);
                return true;
            }
            break;

        case PERMISSION_WRITE_NOTIFICATION:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    requestSoundSet(PERMISSION_WRITE_NOTIFICATION, index);
                else
                    requestWriteSettings(PERMISSION_WRITE_NOTIFICATION, index);
                return true;
            }
            break;

        case PERMISSION_WRITE_ALARM:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    requestSoundSet(PERMISSION_WRITE_ALARM, index);
                else
                    requestWriteSettings(PERMISSION_WRITE_ALARM, index);
                return true;
            }
            break;

        case 4:
            // Sharing uses the same "listening to" text as the toolbar action, falling back to the
            // screen title when the text is empty.
            if (shareEnabled)
            {
                String msg = null;
                if (p != null)
                {
                    audioItem = p.getItem(index);
                    if (audioItem != null)
                    {
                        msg = getListeningToText(audioItem);
                        if (msg.length() == 0)
                            msg = getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        case 11:
            if (p != null)
            {
                audioItem = p.getItem(index);
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.kind.isLive())
                {
                    // Each PendingIntent gets a fresh request code, because PendingIntents that
                    // differ only in extras would otherwise be treated as the same one and share
                    // extras.
                    int requestCode = PendingIdGenerator.next();
                    String title = audioItem.title;
                    // The play intent, wrapped in a PendingIntent, is meant to run once the
                    // download completes; it names the track, the player type, the playlist id and
                    // the manager's action prefix.
                    intent = new Intent("com.garvevik.doorbell.audio.action.PLAY", null, this,
                            AudioService.class);
                    intent.putExtra("com.garvevik.doorbell.extra.TRACK_INDEX", index);
                    intent.putExtra("com.garvevik.doorbell.extra.PLAYER_TYPE", 1);
                    if (p != null)
                        intent.putExtra("com.garvevik.doorbell.extra.PLAYLIST_ID", p.id);
                    intent.putExtra("com.garvevik.doorbell.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio72868_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty())
                        intent.putExtra("com.garvevik.doorbell.extra.TITLE", title);
                    // A second PendingIntent loads this screen's saved playlist file, so the
                    // playlist can be restored when the play intent runs.
                    Intent loadIntent = Audio72868_PlaylistManager.createLoadIntent(this,
                            "Audio72868_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                            PendingIdGenerator.next(), loadIntent, 0);
                    intent.putExtra("com.garvevik.doorbell.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                    PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                    if (pi != null)
                    {
                        AudioCacheService service = audioCacheService;
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the same URI, the autoplay flag and
                        // the play PendingIntent.
                        if (service != null)
                            service.download(audioItem.path,
                                    false, true, pi);
                        else
                        {
                            intent = new Intent("com.garvevik.doorbell.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.doorbell.extra.FROM_URI", audioItem.path);
                            intent.putExtra("com.garvevik.doorbell.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvevik.doorbell.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        case 12:
            if (p != null)
            {
                audioItem = p.getItem(index);
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.kind.isLive())
                {
                    // Download only: no play intent and autoplay set to false.
                    AudioCacheService service = audioCacheService;
                    if (service != null)
                        service.downloadSimple(audioItem.path);
                    else
                    {
                        intent = new Intent("com.garvevik.doorbell.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garvevik.doorbell.extra.FROM_URI", audioItem.path);
                        intent.putExtra("com.garvevik.doorbell.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;

        case 13:
            if ((p != null) && (audioCacheService != null))
            {
                audioItem = p.getItem(index);
                if (audioItem != null)
                {
                    AudioCacheService service = audioCacheService;
                    String path = audioItem.path;
                    // The state is checked again because it may have changed since the menu was
                    // built; only queued or running downloads are cancelled.
                    if ((service.cacheMap != null) && (path != null) && (path.length() > 0))
                    {
                        // Cancel only downloads that are queued or running
                        CacheItem.CacheState state = service.cacheMap.getState(path);
                        if ((state == CacheItem.CacheState.QUEUED) ||
                            (state == CacheItem.CacheState.DOWNLOADING))
                        {
                            // The cancel goes to FileDownloader with the URI, the current time and
                            // the cache file name in use.
                            Intent cancelIntent = new Intent(
                                    "com.garvevik.doorbell.FileDownloader.action.CANCEL", null,
                                    service.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.garvevik.doorbell.extra.FROM_URI", path);
                            cancelIntent.putExtra("com.garvevik.doorbell.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            cancelIntent.putExtra("com.garvevik.doorbell.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFilename);
                            service.startService(cancelIntent);
                            return true;
                        }
                    }
                }
            }
            break;

        case 14:
        case 15:
            // Group 15 behaves exactly like group 14.
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        case 16:
            // The conditions used to build the menu are checked again, since the service may have
            // changed playlists since then.
            if ((audioService != null) && (p != null) &&
                p.isSameAs(audioService.getPlaylist()) && p.isControllable(index))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 17:
            if ((audioService != null) && (p != null) &&
                p.isSameAs(audioService.getPlaylist()) && p.isControllable(index))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
                return true;
            }
            break;

        case 18:
            if ((audioService != null) && (p != null))
            {
                // Clearing resets the stored progress of the track to 0, and also clears the
                // service's playback when it controls this track; the list is redrawn to show the
                // reset.
                boolean handled = false;
                if (p.isSameAs(audioService.getPlaylist()) && p.isControllable(index))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.clearPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setProgress(p.getTrackPath(index), 0);
                    handled = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(p.getTrackPath(index), 0);
                    handled = true;
                }
                if (handled)
                {
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;

        case 19:
            if (p != null)
            {
                audioItem = p.getItem(index);
                if (audioItem != null)
                {
                    AudioCacheService service = audioCacheService;
                    // With the cache service bound the file is deleted directly; otherwise a
                    // DELETE intent with the URI is sent to the service.
                    if (service != null)
                        service.deleteCachedFile(audioItem.path);
                    else
                    {
                        intent = new Intent("com.garvevik.doorbell.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garvevik.doorbell.extra.FROM_URI", audioItem.path);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }


    private static String getEventName()
    {
        // Produces "soundboard_event", the lowercase of "Soundboard" followed by "_event".
        return "Soundboard".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio72868_activity_title);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // The shared checker decides using this screen and the key "material".
        return parentChecker.check(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    private boolean canWriteSettings()
    {
        // Write-settings approval exists only from Android 6 (API 23); older releases grant it
        // with the install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }


    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE, reported by devices
        // without phone radio, blocks ringtones.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Callers pass one click listener that switches on which button was pressed and a cancel
     * listener; both reset the pending request when the user declines.
     */
    private void showRationale(final String message,
                               final DialogInterface.OnClickListener listener,
                               final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.c.a builder =
                new android.support.v7.app.c.a(this).b(message).a(listener);
        builder.a.l = builder.a.a.getText(android.R.string.cancel);
        builder.a.n = listener;
        builder.a(cancelListener).a().show();
    }


    private void requestWriteSettings(final int type, final int position)
    {
        // Stored before the dialog opens, so onActivityResult can resume the same request after
        // the settings screen returns.
        pendingType = type;
        pendingPosition = position;
        showRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this package to change
                        // system settings; the result comes back through REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevik.doorbell"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = pendingPosition = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingType = pendingPosition = -1;
                }
            });
    }


    private void setStatusText(final String text)
    {
        // The text is stored even when the view is missing, so onSaveInstanceState can keep it.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }


    private void setCurrentTime(final String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }


    private boolean isCachedFile(String path)
    {
        // True only when the cache service is bound, the path is non-empty and a file exists at
        // the cache service's path for it; it is called from CacheSyncTask off the main thread.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
               new File(audioCacheService.getPath(path)).exists();
    }


    private void loadPlaylist(final long maxAge)
    {
        // The manager replies with PLAYLIST_LOADED when the file is usable under maxAge, or
        // PLAYLIST_NOT_LOADED, after which the receiver expands from resources.
        final Intent intent = new Intent("com.garvevik.doorbell.Audio72868.PlaylistManager.action.LOAD",
                null, this, Audio72868_PlaylistManager.class);
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME",
                "Audio72868_playlist.json");
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.garvevik.doorbell.Audio72868.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio72868_PlaylistManager.class);
        // The manager receives a playlist carrying only id, source, order, repeat mode and owner,
        // together with the resource ids of the four track arrays to fill it from.
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio72868/playlist_499054_377952_72868";
        expander.source = Playlist.Source.MANUAL;
        expander.order = getOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio72868_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio72868_track_files);
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio72868_track_titles);
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio72868_track_descriptions);
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio72868_track_types);
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME",
                "Audio72868_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until PLAYLIST_EXPANDED or an expanding error collapses it.
        expandRefreshAction();
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, the playlist and the preferences, so getRepeatMode and
        // later playlists see the same mode.
        AudioService service = this.audioService;
        final Playlist p = playlist;
        if (service != null)
            service.setRepeatMode(mode);
        if (p != null)
            p.repeatMode = mode;
        final SharedPreferences prefs =
                getSharedPreferences("com.garvevik.doorbell.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so an immediate getRepeatMode reads the new value.
                editor.commit();
            }
        }
        // Menu selections pass null, so only the repeat indicator shows a toast.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private boolean isPlayingThisPlaylist()
    {
        AudioService service = this.audioService;
        // True only when a bound service holds a playlist that isSameAs reports as this one.
        return (service != null) && (playlist != null) && playlist.isSameAs(service.getPlaylist());
    }


    private void playTrack(final int position)
    {
        // The current index is set on our playlist, but the item is looked up through the
        // adapter's playlist, so with no adapter nothing is played.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ?
                ((adapter.playlist != null) ? adapter.playlist.getItem(position) : null) : null;
        AudioService service = audioService;
        if (item != null)
            if (service != null)
            {
                // The service gets our playlist and the play intent with the track index; the
                // intent is started as a service so playback outlives the binding.
                service.setPlaylist(playlist);
                service.playerType = 1;
                service.setAutoPlay(false);
                Intent intent = new Intent(service.getPlayAction(), null, this,
                        service.getClass());
                intent.putExtra("com.garvevik.doorbell.extra.TRACK_INDEX", position);
                startService(intent);
                // Nulled so setStatusText finds the view again.
                trackTitleView = null;
                // If not yet bound, binds with the same intent so the connection callback can
                // still run.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
    }


    private String getListeningToText(final AudioItem item)
    {
        // Builds the title followed by whichever of artist, album and year exist in parentheses,
        // then a space and the path for linked items; for example title "Chime" with artist "Band"
        // and album "Live" gives "Chime (Band, Live)". With no title the path is used, or an empty
        // string.
        String track = "";
        if (item != null)
        {
            track = item.title;
            if ((track != null) && (track.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    track += " (";
                    if (hasArtist)
                    {
                        track += artist;
                        if (hasAlbum)
                            track += ", " + album;
                        if (hasYear)
                            track += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            track += album;
                            if (hasYear)
                                track += ", " + year;
                        }
                        else
                        if (hasYear)
                            track += year;
                    }
                    track += ")";
                }
                if (item.isLinked())
                {
                    if (track.length() > 0)
                        track += ' ';
                    track += item.path;
                }
            }
            else
            {
                track = item.path;
                if ((track == null) || (track.length() <= 0))
                    track = "";
            }
        }
        return getString(R.string.listening_to, track);
    }


    private void setTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        String shoutcast;
        // Metadata that is the TrackMetadata.empty() instance counts as none; otherwise the
        // stream's song title is added after a blank line under the item title.
        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                    item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines: online status, current listeners of the limit, peak, maximum and
            // bitrate, each from a formatted string resource.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.listenerLimit)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so those sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Cleared at once so a save in the meantime does not restart the fetch.
        playlistTask = null;
        pendingTrackInfo = null;
        // The dialog work is posted so it runs on the handler's thread whatever thread the
        // callback came from; the progress dialog is removed before the info dialog is shown, and
        // the scroll resets to the top.
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.path);
                }
            });
    }


    static void onTrackMetadata(final Audio72868 activity, final AudioItem item,
                                final TrackMetadata metadata)
    {
        // Static entry point that lets other classes deliver fetched metadata to a given instance.
        activity.showTrackInfo(item, metadata);
    }


    /**
     * Clears the edit fields and ends the edit, before the fields are filled again.
     */
    static void prepareTrackEdit(final Audio72868 activity)
    {
        activity.editingTrack = false;
        activity.editLocation = activity.editTitle = activity.editArtist = "";
        activity.editAlbum = activity.editComment = activity.editName = "";
    }


    /**
     * Copies the edit fields into what the track info dialog shows; with no title the name is
     * shown.
     */
    static void applyTrackEdit(final Audio72868 activity)
    {
        // For example an empty editTitle with editName "bell.mp3" shows "bell.mp3" as the title.
        activity.trackInfoTitle = (activity.editTitle != null) && (activity.editTitle.length() > 0) ?
                activity.editTitle : activity.editName;
        activity.trackInfoArtist = activity.editArtist;
        activity.trackInfoAlbum = activity.editAlbum;
        activity.trackInfoDescription = activity.editComment;
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
    }


    /**
     * The track info dialog shows the edit fields only while a track is edited, from the top.
     */
    static void refreshTrackEdit(final Audio72868 activity)
    {
        activity.showingTrackInfo = activity.editingTrack;
        activity.trackInfoScrollY = 0;
    }


    private void syncCache()
    {
        // Only one sync may run; the task reads fields of this activity, so activity must be set
        // before execute.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    private void setSound(final int index, final int soundType)
    {
        // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a
        // phone for ringtones; each failure shows a toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.kind.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, its folder and the RingtoneManager
                    // type, and reports back through the RINGTONE_SET or ERROR broadcast.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvevik.doorbell.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garvevik.doorbell.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garvevik.doorbell.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }


    private String getTypeLabel(final int soundType)
    {
        int id = 0;
        // Only the three RingtoneManager types used by this screen have labels; any other value
        // throws IllegalArgumentException.
        switch (soundType)
        {
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }


    private void requestSoundSet(final int type, final int index)
    {
        // Stored first because the permission result, or the rationale dialog's button, arrives
        // later and needs the same type and position.
        pendingType = type;
        pendingPosition = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, the rationale dialog comes first and its
            // positive button makes the request; otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so onRequestPermissionsResult
                                // maps the answer back to the sound type.
                                ActivityCompat.requestPermissions(Audio72868.this, new String[]
                                    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = pendingPosition = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingType = pendingPosition = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]
                    { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
            // Permission already held: the pending type 1, 2 or 3 is mapped to its RingtoneManager
            // type and applied at once.
            switch (type)
            {
            case PERMISSION_WRITE_RINGTONE:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_WRITE_NOTIFICATION:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_WRITE_ALARM:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = pendingPosition = -1;
        }
    }


    private boolean isNotLastBad(String html)
    {
        // A null path counts as bad, so no fetch is started for it.
        return (html != null) && !html.equals(lastBadHtml);
    }


    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs =
                getSharedPreferences("com.garvevik.doorbell.SoundBoardActivity", MODE_PRIVATE);
        // The stored name must be a RepeatMode constant, since valueOf throws
        // IllegalArgumentException for any other string; without stored preferences the fallback
        // chain below supplies the mode.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getDefaultRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }


    private Playlist.Order getOrder()
    {
        Playlist.Order order = Playlist.Order.SEQUENTIAL;
        if (order == null)
            if (playlist != null)
                order = playlist.order;
            else
            if (audioService != null)
                order = audioService.getDefaultOrder();
            else
                order = Playlist.Order.SEQUENTIAL;
        return order;
    }


    private void updateAdapter()
    {
        final RecyclerView recycler = this.recycler;
        if (recycler == null)
            return;
        // The adapter is created on the first call and only given the new playlist afterwards, so
        // the listeners are attached once.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // A new playlist needs its cache states reconciled before the list shows them.
        syncCache();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by saveListIndex, or to the top when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        final AudioService service = audioService;
        final Playlist p = playlist;
        if ((p != null) && (service != null))
        {
            // One-shot autoplay: plays when the service is idle, or paused on another playlist;
            // for example AutoPlayTrack=2 with an idle service plays track 2 and resets
            // autoPlayTrack to -1. Without a service nothing happens here and onServiceConnected
            // handles it.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaying = p.isSameAs(service.getPlaylist());
                if (service.isIdle() || (service.isPaused() && !isPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                boolean isPlaying = p.isSameAs(service.getPlaylist());
                if (service.isIdle() || (service.isPaused() && !isPlaying))
                    playTrack(0);
            }
            else
                return;
            autoPlayFirst = false;
        }
    }


    private void syncWithService(Playlist soundboard)
    {
        if ((audioService != null) && (soundboard != null))
        {
            // When the service plays another instance of the same playlist, the new instance is
            // pointed at the track being played and gets its saved position before the service
            // takes it; when the service plays a different playlist it is left as it is.
            Playlist p = audioService.getPlaylist();
            if (p != null)
            {
                Playlist.prepare();
                if (!p.equals(playlist))
                {
                    if (!p.isSameAs(soundboard))
                        return;
                    // Point the new playlist at the track the service is playing
                    int index = p.getCurrentIndex();
                    // The service's own index is kept if it still names the playing item;
                    // otherwise the new list is searched first by item equality and then by
                    // case-insensitive path.
                    if ((index == -1) || !AudioItem.isSameTrack(p.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        index = -1;
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            if (soundboard.items != null)
                            {
                                int size = soundboard.items.size();
                                for (int i = 0; i < size; i++)
                                    if (track.equals(soundboard.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                            }
                            if (index == -1)
                            {
                                String path = track.path;
                                if ((soundboard.items != null) && (path != null))
                                {
                                    int size = soundboard.items.size();
                                    for (int i = 0; i < size; i++)
                                        if (path.equalsIgnoreCase(soundboard.items.get(i).path))
                                        {
                                            index = i;
                                            break;
                                        }
                                }
                            }
                        }
                    }
                    if (soundboard.isValidIndex(index))
                        soundboard.setCurrentIndex(index);
                }
                // Carries the playback position over, so switching instances does not restart the
                // track.
                soundboard.savedPosition = audioService.saveCurrentPosition();
            }
            // The service ends up holding the new instance with player type 1.
            audioService.setPlaylist(soundboard);
            audioService.playerType = 1;
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.garvevik.doorbell.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.garvevik.doorbell.SetRingtoneService.ERROR".equals(action);
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's list and seek bar
            // only follow its own tracks.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.garvevik.doorbell.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.garvevik.doorbell.extra.STATE");
                int type = intent.getIntExtra(
                        "com.garvevik.doorbell.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's play indicator, so the whole list is redrawn.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.garvevik.doorbell.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position from the broadcast updates both the bar and the time text.
                    final int seekPosition = intent.getIntExtra(
                            "com.garvevik.doorbell.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.garvevik.doorbell.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.garvevik.doorbell.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garvevik.doorbell.broadcast.ERROR".equals(action))
            {
                final String message
                        = intent.getStringExtra("com.garvevik.doorbell.extra.ERROR_MESSAGE");
                // Errors replace the status line only when a message is supplied.
                if (message != null)
                    setStatusText(message);
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service if it has none or the same one
                boolean autoplay = (audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.Order order = getOrder();
                Playlist p = Audio72868_PlaylistManager.getPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // Sync with the service happens before the adapter update, so updateAdapter's
                    // autoplay sees the service's state.
                    syncWithService(playlist);
                    updateAdapter();
                    // Saves the loaded playlist back to its file after it has been adjusted.
                    savePlaylist();
                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service if it has none or the same one
                boolean autoplay = (audioService != null) &&
                                   ((audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.Order order = getOrder();
                Playlist p = Audio72868_PlaylistManager.getPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithService(playlist);
                    updateAdapter();
                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends refresh progress whether or not a playlist was delivered.
                collapseRefreshAction();
            }
            else if ("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garvevik.doorbell.Audio72868.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.garvevik.doorbell.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status name must be a PlaylistState constant, since valueOf throws for
                    // any other string; only an expanding error clears refresh progress.
                    PlaylistState state = PlaylistState.valueOf(statusName);
                    switch (state)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }


    /**
     * Runs in the background, walks every track of the activity's playlist and reconciles its
     * cache entry with storage, download rules and playback, returning whether anything changed so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio72868 activity;


        @Override
        protected final Boolean doInBackground(final Void... params)
        {
            boolean changed = false;
            final Playlist p = activity.playlist;
            if ((p != null) && (activity.audioCacheService != null))
            {
                // Check that device's external storage is mounted (readable)
                final String state = Environment.getExternalStorageState();
                // A read-only mount still counts, since cached files only need to be readable.
                final boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(state) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                final boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist an empty placeholder item stands in,
                    // so no track of this list is treated as the one playing.
                    final boolean serviceIsPlayingThis =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playingTrack;
                    if (serviceIsPlayingThis)
                        playingTrack = activity.audioService.getCurrentItem();
                    else
                        playingTrack = AudioItem.empty();

                    final int size = activity.playlist.size();
                    // Stops early when cancelled, for example by syncCache or onStop.
                    for (int index = 0; (index < size) && !isCancelled(); ++index)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track == null)
                            continue;

                        String path = track.path;
                        boolean sameTrack;
                        // Paths are normalised and compared case-insensitively to decide whether
                        // this row is the track the service is playing.
                        if ((playingTrack != null) && (track.path != null) &&
                                (playingTrack.path != null))
                            sameTrack = AudioItem.normalizePath(track.path).equalsIgnoreCase(
                                    AudioItem.normalizePath(playingTrack.path));
                        else
                            sameTrack = false;

                        if (activity.audioCacheService.containsEntry(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            // A kept entry loses its keep flag when storage is unmounted or its
                            // file is gone.
                            if (cacheItem.keep)
                            {
                                if (!(externalStorageMounted && activity.isCachedFile(cacheItem.filename)))
                                {
                                    activity.audioCacheService.setKeepFlag(path, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (externalStorageMounted && activity.isCachedFile(cacheItem.filename))
                                    activity.audioCacheService.setKeepFlag(path, true);
                                else
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads are restarted when NetworkChecker allows
                            // downloading and the track is still cacheable and not live.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (track.isCacheable() && !track.kind.isLive())
                                    activity.audioCacheService.downloadSimple(track.path);
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                     (cacheState == CacheItem.CacheState.STREAMING)) &&
                                     !(serviceIsPlayingThis && sameTrack))
                            {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The track actually playing is marked STREAMING or PLAYING, or PAUSED
                        // when paused.
                        if (serviceIsPlayingThis && sameTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the keep and downloaded reconciliation runs; rows
                    // with nothing to change skip the changed flag through continue.
                    final int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); ++index)
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track == null)
                            continue;
                        String path = track.path;
                        if (activity.audioCacheService.containsEntry(path))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            if (cacheItem.keep)
                            {
                                if (externalStorageMounted && activity.isCachedFile(cacheItem.filename))
                                    continue;
                                activity.audioCacheService.setKeepFlag(path, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (externalStorageMounted && activity.isCachedFile(cacheItem.filename))
                                    activity.audioCacheService.setKeepFlag(path, true);
                                else
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(final Boolean changed)
        {
            // Runs on the main thread; the list is redrawn only when the sync finished and changed
            // something.
            if (isCancelled() || !changed)
                return;
            final RecyclerView recycler = activity.recycler;
            if (recycler != null)
            {
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    private void expandRefreshAction()
    {
        // With the refresh item present it is acted on at once; otherwise startProgressWhenReady
        // is set so onCreateOptionsMenu repeats this call once the item exists.
        final MenuItem item = refreshItem;
        boolean startProgress;
        if (item != null)
        {
            android.support.v4.view.g.b(item);
            startProgress = false;
        }
        else
            startProgress = true;
        startProgressWhenReady = startProgress;
    }


    private void collapseRefreshAction()
    {
        final MenuItem item = refreshItem;
        if (item != null)
            android.support.v4.view.g.a(item);
        // Cleared so a later menu creation does not start refresh progress again.
        startProgressWhenReady = false;
    }


    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.garvevik.doorbell.Audio72868.PlaylistManager.action.SAVE",
                null, this, Audio72868_PlaylistManager.class);
        saveIntent.putExtra("com.garvevik.doorbell.PlaylistManager.extra.FILENAME",
                "Audio72868_playlist.json");
        // The playlist is handed to the manager before the SAVE intent starts, with the file name
        // given in the intent.
        Audio72868_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }


    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // commit writes synchronously, so updateAdapter on the next start reads this
                    // value.
                    editor.commit();
                }
            }
        }
    }
}
