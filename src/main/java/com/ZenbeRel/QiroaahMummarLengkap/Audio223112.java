/*
 * Drives a playlist screen: it builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and mirrors a bound AudioService in a control bar with play, pause, skip,
 * shuffle, repeat and a seek bar. onStart binds AudioService and AudioCacheService and registers
 * local broadcast receivers, and onStop undoes all of it. Expandable playlists are loaded,
 * expanded and saved by Audio223112_PlaylistManager, which answers through
 * PlaylistManagerReceiver, and each arriving list is merged into the service's list and redrawn by
 * updateList. Track info comes from background metadata tasks behind a progress dialog, and sounds
 * are set through SetRingtoneService after permission steps.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the item-click and context-menu callbacks that PlaylistAdapter is given in
 * updateList, and the click listener wired to each control-bar button in onCreate.
 */
public class Audio223112 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last real toolbar swatch colour, also painted as the background of the music control bar.
	 */
	private int toolbarColor;

	/**
	 * Class names come from a string array resource and are handed to the base activity as this
	 * screen's parents.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223112_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * -1 means not looked up yet; onCreate fills it once, and both share paths pass it to
	 * AppNames.getAppName for the fallback text.
	 */
	int appNameResId = -1;
	
	/**
	 * A primaryColor of -1 means no swatch, so the control bar keeps its background. applyColors
	 * still runs with the body text colour, and applyColors itself treats -1 as "read the accent
	 * from the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
		if (primaryColor != -1) {
			/* Also use the toolbar swatch as the background color of the music control bar. */
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColors(bodyTextColor);
	}
	
	/**
	 * Text shown by the track info dialog (id 2). fillTrackInfo writes these fields,
	 * onPrepareDialog reads them, and they round-trip through the saved-instance bundle so the
	 * dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog (id 3) is up. It is
	 * saved across recreation, and onCreate then treats the info dialog as showing.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The one running metadata read, kept so the progress dialog's cancel handler and onDestroy
	 * can cancel it.
	 */
	MetadataTask metadataTask;
	/**
	 * URI of the last live stream that returned no metadata; isNewBadHtml compares against it so
	 * that stream is not asked again. Declared volatile, so a write is seen by reads on any
	 * thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources need the playlist manager to expand them; it decides loading
	 * in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	
	/**
	 * When set, the next updateList or service connection plays track 0, provided autoPlayTrack
	 * has not already asked for a specific index.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again on the next
	 * onPause.
	 */
	private boolean retaining;
	
	/**
	 * Lowercases a fixed label; it is called next to getActivityTitleForAnalytics at each play,
	 * download-and-play and refresh action.
	 */
	private static final String eventName() {
		return ("Audio_event").toLowerCase();
	}

	/**
	 * Expected to be set once onCreate has run; several handlers call recyclerView.getAdapter()
	 * with no null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, kept only while needRefreshAction holds; startRefreshing and
	 * stopRefreshing expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Builds share text: the title, then whichever of artist, album and year exist inside
	 * parentheses joined by commas, then the URI for remote items. Without a title it uses the URI
	 * alone. Example: title "A", no artist, album "B", year "2" gives "A (B, 2)", which is wrapped
	 * in the listening_to string; an item with neither title nor URI gives "".
	 */
	private String describeItem(AudioItem item) {
		String itemDescription = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean haveArtist = (itemArtist != null) && (itemArtist.length() > 0);
				boolean haveAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
				boolean haveYear = (itemYear != null) && (itemYear.length() > 0);
				itemDescription = item.title;
				if (haveArtist || haveAlbum || haveYear) {
					itemDescription += " (";
					if (haveArtist) {
						itemDescription += itemArtist;
						if (haveAlbum) {
							itemDescription += ", " + itemAlbum;
						}
						if (haveYear) {
							itemDescription += ", " + itemYear;
						}
					} else if (haveAlbum) {
						itemDescription += itemAlbum;
						if (haveYear) {
							itemDescription += ", " + itemYear;
						}
					} else if (haveYear) {
						itemDescription += itemYear;
					}
					itemDescription += ")";
				}
				// Remote items also get their URI appended after a space.
				if (item.isRemote()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					itemDescription += item.uri;
				}
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					itemDescription = item.uri;
				}
			}
		}
		// An empty description stays "" instead of becoming a listening_to line with nothing in
		// it, so callers can detect it and substitute the app name.
		return (itemDescription.length() > 0) ? getString(R.string.listening_to, itemDescription) : "";
	}
	
	/**
	 * Set by startRefreshing when the refresh item does not exist yet; onCreateOptionsMenu starts
	 * the progress once the item is created. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the info dialog (id 2) is open; its OK and cancel handlers clear it. onCreate
	 * uses it to choose the max age of the playlist load.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Wires views and listeners, restores dialog and status state, then picks how the playlist
	 * arrives: a manager load for expandable lists, a direct build from resources otherwise, or
	 * waiting on a manager job already under way.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers with it; onStop unregisters
		// through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio223112_activity_title);
		
		// Replaces the stub with the music_controls layout; with NO_ID the inflated root keeps
		// whatever id its own layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up lazily here and again in updatePlayPauseButtons, so either path
		// may be the first to find them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the view itself,
		// so it can skip a full layout on updates.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppNames.getAppNameResId(this);
		}
		
		boolean wasShowingTrackInfo;
		
		// Restores what onSaveInstanceState wrote. A fetch that was still pending counts as the
		// info dialog showing, which makes the playlist load below use a max age of 0.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (gettingTrackInfo != null) {
				wasShowingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Re-shows the last status line so the title text survives recreation before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingTrackInfo = false;
		}
		
		// Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
		// track again; -1 means nothing to auto-play.
		Intent startingIntent = getIntent();
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;

		// Starts a load only when the manager is not already busy. Example: an expandable list
		// with no info dialog calls startPlaylistLoad(86400000), asking for a copy at most one day
		// old; with the info dialog showing it passes 0.
		if (!Audio223112_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio223112_track_types, R.array.Audio223112_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;  // one day
				startPlaylistLoad(maxAge);
			} else {
				// A fixed list is built at once from the resource arrays and shown; its shuffle
				// and repeat modes come from the saved preferences first.
				String playlistPrefix = "Audio223112/playlist_22";
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = playlistPrefix;
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio223112_track_files, R.array.Audio223112_track_titles, R.array.Audio223112_track_descriptions, R.array.Audio223112_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = resolveShuffleMode();
				playlistBuilder.repeatMode = resolveRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				playlist = playlistBuilder.build();
				updateList();
			}
		} else {
			if (savedInstanceState == null) {
				// With no bundle to restore from, the expandable flag and the refresh flag are
				// recomputed from the resources.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio223112_track_types, R.array.Audio223112_track_files);
			}
			if (Audio223112_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		
		// Stores the current rotation in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyColors take the accent from the toolbar theme until onToolbarSwatchReady
		// supplies a swatch.
		applyColors(-1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoView != null)) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and filled by onPrepareDialog.
	 */
	private View infoView;
	/**
	 * Vertical scroll offset of the info dialog, restored after recreation and reset to 0 by
	 * showTrackInfo.
	 */
	int scrollY;
	
	/**
	 * Managed dialogs: id 2 is the track info dialog built around infoView, id 3 the indeterminate
	 * progress shown while metadata loads. Closing the info dialog by OK or cancel clears
	 * showingTrackInfo so it is not treated as open again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling the progress dialog stops the running read and forgets the item;
				// removeDialog drops the cached dialog so the next showDialog(3) builds and
				// prepares a new one. With no task running the cancel changes no state.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Runs before each showing of a managed dialog. For id 2 it fills infoView from the trackInfo
	 * fields; for id 3 it starts the metadata read for gettingTrackInfo, so showDialog(3) is what
	 * triggers a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional field follows the same pattern: its heading, divider and text are
			// shown only for a non-empty value and set to GONE otherwise, so no blank rows remain.
			if (showingTrackInfo && (infoView != null)) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing title is replaced by a placeholder string rather than hidden.
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position the dialog had before
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// before layout the content has no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A live stream is queried only when its URI differs from lastBadHtml. Example: if
			// lastBadHtml holds the URI of stream S, opening info for S again skips the network
			// read and calls showTrackInfo(S, TrackInfo2.empty()).
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfo = item;
						MetadataTask2 streamTask = new MetadataTask2(new Audio223112MetadataListener(this, item));
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				gettingTrackInfo = item;
				// Used for both asset and remote reads. It swaps the progress dialog for the info
				// dialog, and the scroll position resets to the top.
				TrackInfoCallback listener = new Audio223112TrackInfoCallback(this, item);
				// Assets are opened inside the playlist folder when one is set: folder "a" and uri
				// "b.mp3" give "a/b.mp3", while a null or empty folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new Audio223112ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Items that are neither assets nor live streams are read by FileMetadataTask from
				// their uri.
				FileMetadataTask remoteTask = new FileMetadataTask(listener);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to describe, a posted Audio223112UnableTrackInfoTask handles the
			// failure.
			if (handler != null) {
				handler.post(new Audio223112UnableTrackInfoTask(this));
			}
		}
	}
	
	/**
	 * Turns stream metadata into dialog text. With real metadata the title gets the current song
	 * two line breaks below the item title, and trackInfoShoutcast lists online status, current
	 * and unique listeners, peak, max and bitrate one per line; a streamStatus other than 0 counts
	 * as online. The empty instance, compared by identity, or null keeps only the title and
	 * records the URI in lastBadHtml. Artist, album and year are blanked either way, so their rows
	 * hide.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcastInfo;
		if ((metadata != null) && (metadata != TrackInfo2.empty())) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
					item.title + newline + newline + metadata.getSongTitle() :
					item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString((metadata.streamStatus != 0) ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
			// The stream gave nothing, so it isn't asked again.
			lastBadHtml = item.uri;
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the pending fetch at once, then through handler removes the progress dialog, fills
	 * the fields, resets the scroll to the top and shows the info dialog. handler is created with
	 * the activity, so this dialog work runs on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what AudioService is doing. It returns true when any record changed, so onPostExecute
	 * redraws the list. owner must be set before execute; startCacheSync does that.
	 */
	final class TrackCacheTask extends AsyncTask {
		Audio223112 owner;
		
		@Override
		protected Object doInBackground(Object[] params) {
			
			boolean changed = false;
			// playlist and audioService are read once into locals, and the pass works on those
			// references.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			if (playlist != null && owner.audioCacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service is playing a different list, AudioItem.empty() is used as
					// the current item.
					AudioItem currentAudioItem = (isCurrentPlaylist) ?
							audioService.getCurrentItem() :
							AudioItem.empty();
						
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							boolean itemIsCurrentTrack = item.matches(currentAudioItem);
							
							// The downloaded flag and the file must agree. A flag whose file is
							// missing, or with caching off, is cleared; a DOWNLOADED status
							// without the flag gets the flag when the file exists, and otherwise
							// its status goes back to NONE.
							if (owner.audioCacheService.isItemAvailable(itemId)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
								if (cacheItem.downloaded) {
									boolean valid = cachingEnabled && owner.isCachedFile(cacheItem.fileName);
									if (!valid) {
										owner.audioCacheService.setItemFlag(itemId, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
										boolean valid = cachingEnabled && owner.isCachedFile(cacheItem.fileName);
										if (valid) {
											owner.audioCacheService.setItemFlag(itemId, true);
										} else {
											owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
			
								// QUEUED items start downloading only when auto-download is on and
								// the item is cacheable and not live. PLAYING or STREAMING records
								// for anything other than the current track of this list are
								// marked STOPPED.
								CacheItem.CacheState cacheState = cacheItem.status;
								switch (cacheState) {
									case QUEUED:
										if (autoDownloadEnabled) {
											if (item.isCacheable() && !item.type.isLiveStream()) {
												owner.audioCacheService.download(item.uri);
											}
										}
										break;
									case PLAYING:
									case STREAMING:
										if (!(isCurrentPlaylist && itemIsCurrentTrack)) {
											owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
											changed = true;
										}
										break;
								}
							}
							
							// The current track's record then follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other state leaves
							// the record as set above.
							if (isCurrentPlaylist) {
								if (itemIsCurrentTrack) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
										} else {
											owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (audioService.isPaused()) {
										owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the file checks run and play states are
					// left alone.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemId = item.uri;
							if (owner.audioCacheService.isItemAvailable(itemId)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
								if (cacheItem.downloaded) {
									boolean valid = (cachingEnabled && owner.isCachedFile(cacheItem.fileName));
									if (!valid) {
										owner.audioCacheService.setItemFlag(itemId, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
										boolean valid = (cachingEnabled && owner.isCachedFile(cacheItem.fileName));
										if (valid) {
											owner.audioCacheService.setItemFlag(itemId, true);
										} else {
											owner.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute unboxes.
			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				boolean changed = (Boolean) result;
				if (changed && (owner.recyclerView != null)) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Negative positions are ignored; any other position plays through playIndex.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playIndex(position);
		eventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Item ids carry the track position and group ids the action, which onContextItemSelected
	 * switches on. Track info (group 6) is offered only when the item exists; ringtone (1) also
	 * needs telephony, while notification (2), alarm (3) and share (4) depend only on their flags.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches on the group id, with the item id as the track index; an id of -1 and unknown
	 * groups go to the base class. Every handled group returns true, even when its guard skipped
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		// Return true if menu handled, otherwise false
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Groups 16 and 17 act only on the track the service is playing from this list: they
			// reset the error count and resume flag, then send the pause or stop action.
			case 16:
				if (audioService != null) {
					boolean playingPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null) {
					boolean playingPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playIndex(index);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 1 to 3 choose the ringtone, notification or alarm target. Without
			// write-settings access the system settings screen is requested first, and
			// onActivityResult resumes with requestStorageAndSet from the stored request code and
			// index.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(1, index);
					} else {
						requestWriteSettingsAndSet(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, index);
					} else {
						requestWriteSettingsAndSet(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, index);
					} else {
						requestWriteSettingsAndSet(3, index);
					}
				}
				break;
			// Share text comes from describeItem, or the app name when that is empty, sent as
			// plain text.
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String itemDescription = describeItem(item);
							if (itemDescription.length() == 0) {
								String appName = AppNames.getAppName(this, appNameResId);
								itemDescription = getString(R.string.listening_to, appName);
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Group 19 deletes the cached copy through the bound cache service or, when unbound,
			// through a DELETE intent to AudioCacheService.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			// Group 18 rewinds: the playing track seeks to 0 in the service, and in either case
			// the stored progress for that URI is set to 0 when the cache service is bound. The
			// list is redrawn only if one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playingPlaylist = (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
					
					boolean needRefresh = false;
					if (playingPlaylist) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						}
						needRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							needRefresh = true;
						}
					}
				
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3 then
			// starts the read.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						gettingTrackInfo = item;
						showDialog(3);
					}
				}
				break;
			// Group 13 cancels a running download of the item, only when the cache service is
			// bound.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Group 12 starts a download without auto-play for cacheable non-live items, through
			// the bound service or a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (item.isCacheable()) {
							if (!item.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
									intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.download(item.uri);
								}
							}
						}
					}
				}
				break;
			// Group 11 downloads then plays: a PLAY intent for AudioService with index, playlist
			// id, manager prefix and title is wrapped in a PendingIntent and passed to the cache
			// service as the auto-play intent. A second PendingIntent lets the playlist be
			// reloaded from its JSON file. Each takes a fresh code from RequestCodes, so the two
			// PendingIntents stay distinct.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (item.isCacheable()) {
							if (!item.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								Playlist playingPlaylist = playlist;
								String trackTitle = item.title;
								Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
								intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", (int) 0);
								if (playingPlaylist != null) {
									intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_ID", playingPlaylist.id);
								}
								intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio223112_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TITLE", trackTitle);
								}
								Intent playlistLoadIntent = Audio223112_PlaylistManager.getLoadIntent(this, "Audio223112_playlist.json");
								int loadRequestCode = RequestCodes.next();
								PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, playlistLoadIntent, 0);
								intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.downloadItem(item.uri, false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									eventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Removes share and refresh when they are not wanted. If refresh progress was requested before
	 * the menu existed, startRefreshing runs now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Compares against the literal "mounted", the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return ("mounted".equals(state));
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone radio for the ringtone type. Passing all of them hands the item, folder and type
	 * to SetRingtoneService; a failed check shows a toast instead.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ?
						playlist.getItem(index) :
						null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						if (hasTelephony || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Write-settings is a runtime grant only from API 23; earlier versions always return true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and track index carried across permission
	 * dialogs and results; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;
	
	/**
	 * Stores the pending action, then asks the user before opening the system write-settings
	 * screen for this package with request code 50. A negative answer or a dismissal clears the
	 * pending pair, so a later result does nothing.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ZenbeRel.QiroaahMummarLengkap"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * Stores the pending action; if storage write is already granted it runs at once and is
	 * cleared. Otherwise the permission is requested with the action code as request code, so
	 * onRequestPermissionsResult knows which sound type to set, and a rationale dialog comes first
	 * when the platform says one should be shown.
	 */
	private void requestStorageAndSet(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field because the button is pressed later, when the field
							// still holds the action stored above.
							ActivityCompat.requestPermissions(Audio223112.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Action codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
			switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}
	
	/**
	 * Any type other than these three RingtoneManager types throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int stringResource;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResource);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the
	 * service's path for that name.
	 */
	private boolean isCachedFile(String cacheName) {
		return (audioCacheService != null) &&
				(cacheName != null) &&
				(cacheName.length() > 0) &&
				new File(audioCacheService.getItemPath(cacheName)).exists();
	}
	
	/**
	 * Runs a cache sync once both the cache service and the playlist are there, unless one is
	 * still running.
	 */
	private void startCacheSync() {
		// A FINISHED task is replaced, while a PENDING or RUNNING one blocks a new pass.
		if (audioCacheService != null && playlist != null && (trackCacheTask == null || trackCacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			trackCacheTask = new TrackCacheTask();
			trackCacheTask.owner = this;
			trackCacheTask.execute();
		}
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String newLastBadHtml) {
		return (newLastBadHtml != null) &&
				!newLastBadHtml.equals(lastBadHtml);
	}
	
	/**
	 * Exactly one of play and pause ends up visible: pause only when on is true and the service is
	 * on this list.
	 */
	private void updatePlayPauseButtons(boolean on) {
		boolean showPauseButton = on && isPlayingCurrentList();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Cleared in onStop and looked up again by refreshPlaybackUi.
	 */
	private SeekBar seekBar;
	/**
	 * Re-posts itself every 1000 ms while the service is playing, moving the seek bar and time
	 * label; it stops once playback stops or the seek bar is gone. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even without a view so onSaveInstanceState can save
	 * it and refreshPlaybackUi can compare against it.
	 */
	private String statusText;
	
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private TextView currentTimeView;
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	
	private TextView totalTimeView;
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}
	
	/**
	 * Tint values used by the icons until applyColors sets them.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * -1 takes the primary text colour of the toolbar theme as accent; any other value is the
	 * accent itself. The secondary colour for the shuffle and repeat indicators is derived from
	 * the accent by the toolbar theme when there is one, otherwise it equals the accent. Then the
	 * control-bar icons and the title and time texts are tinted.
	 */
	private void applyColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = primaryColor;
		}
		secondaryColor = accentColor;
		
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitletextView = (TextView) findViewById(R.id.track_title);
		if (trackTitletextView != null) {
			trackTitletextView.setTextColor(accentColor);
		}
		
		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(accentColor);
		}
		
		ImageView skipPrevImageView = (ImageView) findViewById(R.id.prev);
		if (skipPrevImageView != null) {
			skipPrevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView skipNextImageView = (ImageView) findViewById(R.id.next);
		if (skipNextImageView != null) {
			skipNextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(accentColor);
		}
	}
	
	/**
	 * The list this screen shows; it may be swapped for the service's own matching instance or for
	 * one the manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected; null before that and after onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return in onStart and again on connection; onStop unbinds only while
	 * it is set.
	 */
	private boolean cacheBound;
	private CacheStatus cacheStatus;
	/**
	 * Created with the activity, so posted tasks run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Syncs the control bar with the service. When the service is on this list it enables the seek
	 * bar, sets max to the duration, updates title and times, starts progressUpdater while playing
	 * and installs a seek listener. Otherwise it disables the bar at 0:00, shows the no-track
	 * title, stops blinking and redraws the list.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentList()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when unset or still the no-track text, so a
					// message such as a broadcast error stays visible.
					if ((trackTitleView == null) ||
						(statusText == null) ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String currentTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// setProgress calls from the updater also reach this callback, so only
						// user drags seek.
						if (!fromUser) return;
						if (audioService == null) return;
						if (isPlayingCurrentList()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Each tick flips the current-time label between visible and invisible, marking a paused
	 * track; blinkVisible holds the state the next tick applies.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
						View.VISIBLE :
						View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible = false;

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the timer and forces the label visible, but only once the label view has been looked
	 * up.
	 */
	private void stopBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Expands the refresh action view to show progress; if the menu is not built yet,
	 * startProgressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		boolean actionNeedsRefresh = false;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		} else {
			actionNeedsRefresh = true;
		}
		startProgressWhenReady = actionNeedsRefresh;
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * bindRequested marks a bindService call not yet answered; with serviceBound it keeps onStart
	 * from binding twice and tells onStop to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connect it refreshes the UI and blinks if paused on this list, then reconciles lists: a
	 * matching non-empty service list replaces the local one and goes into the adapter, while an
	 * empty or null service list receives the local one. A queued auto-play then runs,
	 * autoPlayTrack before autoPlayPending, and the mode icons are redrawn.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingCurrentList()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					startBlink();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				
				if (autoPlayTrack >= 0) {
					playIndex(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playIndex(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * Points the cache service at the shared audio_cache.dat, merges in and deletes
	 * Audio223112_cache.dat, then starts a sync now that the cache service is available.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio223112_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStatus = null;
		}
	};
	
	/**
	 * Sets the local current index, hands the list to the service and sends the play action with
	 * the index. The adapter decides whether the index holds an item; with no item or no service
	 * nothing is sent. Clearing trackTitleView makes the next title update look the view up again,
	 * and if the service is not bound the same play intent is used to bind.
	 */
	private void playIndex(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				adapter.getItem(index) :
				null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Saved preference first, then the playlist's mode, then the service's, then OFF.
	 * savedRepeatMode already yields OFF when nothing is stored, so the later fallbacks are
	 * reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same order as resolveRepeatMode: saved preference, playlist, service, then SEQUENTIAL;
	 * savedShuffleMode yields SEQUENTIAL when nothing is stored.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * A named preferences file, separate from the per-activity getPreferences file that holds the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ZenbeRel.QiroaahMummarLengkap.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant;
	 * the same holds for REPEAT_MODE below.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ?
				Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
	}
	
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ?
				Playlist.RepeatMode.valueOf(
						prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL resets
	 * the drawable and tints it with the secondary colour, as the default branch also does.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color = secondaryColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the mode on both the local list and the service's list and shuffles the local one; the
	 * service's list is shuffled only when it does not hold the same tracks as the local list. The
	 * mode name is then committed to preferences and the toast shown when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = (audioService != null) ?
				audioService.getPlaylist() :
				null;
		if (pl != null) {
			pl.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !pl.sameTracks(playlist)) {
					pl.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable and the others the plain repeat drawable; ALL_TRACKS
	 * and ONE_TRACK end tinted with the accent colour, OFF with the secondary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = secondaryColor;
			switch (repeatMode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the service and the local list, redraws the icon, commits the name to
	 * preferences and shows the toast when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Scrolls to the saved first row, or row 0 when none was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * player state name and current index.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Asks the manager service to load the JSON playlist file with the given max age in
	 * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		String fileName = "Audio223112_playlist.json";
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.action.LOAD", null, this, Audio223112_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist travels through the manager's static current-playlist slot, which is set before
	 * the intent is sent.
	 */
	private void savePlaylist() {
		String filename = "Audio223112_playlist.json";
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.action.SAVE", null, this, Audio223112_PlaylistManager.class);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		Audio223112_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Seeds the manager with a playlist built only from name, source, modes and class, then sends
	 * the resource array ids to expand from and asks for a save afterwards. Refresh progress runs
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223112_PlaylistManager.class);
		String playlistPrefix = "Audio223112/playlist_22";
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = playlistPrefix;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = resolveShuffleMode();
		playlistBuilder.repeatMode = resolveRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio223112_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223112_track_files);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223112_track_titles);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223112_track_descriptions);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223112_track_types);
		String filename = "Audio223112_playlist.json";
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}
			
	/**
	 * True when the service's list matches this screen's; it does not check whether audio is
	 * actually playing.
	 */
	private boolean isPlayingCurrentList() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Index from the launching intent's AutoPlayTrack, -1 when none; reset to -1 once updateList
	 * or the service connection uses it.
	 */
	private int autoPlayTrack = -1;
	private boolean showShareAction = true;
	
	private int displayRotation = -1;
	
	/**
	 * Creates the adapter on the first call and later swaps in the current playlist, then restores
	 * scroll and starts a cache sync. A queued auto-play starts only if the service is stopped, or
	 * paused on a different list, so a track on this list is not restarted; the request is dropped
	 * either way.
	 */
	private void updateList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223112));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListIndex();
		startCacheSync();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean newList = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && newList)) {
					playIndex(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean newList = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && newList)) {
					playIndex(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Loads the content ad into its layout again after the base class's delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}
	
	/**
	 * Reuses one Toast so quick mode changes replace the text instead of stacking toasts.
	 */
	private void showToast(String s) {
		if (s == null) return;
		if (s.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(s);
			toast.show();
		}
	}
	
	private Toast toast = null;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. The permission is
	 * checked again rather than relying on resultCode; if it is now granted and an action is
	 * pending, the storage step follows.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Then the request worked and was granted.
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					requestStorageAndSet(pendingRequestCode, pendingIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes 1 to 3 are the action codes passed by requestStorageAndSet; an empty grant
	 * array counts as denied. The pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}
	
	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
	 * cancels the sync, unbinds both services and unregisters the three receivers. Cached views
	 * are dropped so later updates look them up again, and refresh progress stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistIsExpandable) {
			if (!Audio223112_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (trackCacheTask != null) {
			trackCacheTask.cancel(true);
			trackCacheTask = null;
		}
		// bindRequested also covers a bind still waiting for onServiceConnected, which has to be
		// unbound as well.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves scroll position and player state each time the screen leaves the front.
		saveListIndex();
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Cancels a metadata read still running and stops the blink timer before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Returning from stopped, an expandable list is refreshed from the manager's saved status:
	 * EXPANDED reruns the expansion, SAVED reloads with a one-day max age, and other states do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio223112_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	/**
	 * Binds AudioService with a START intent and binds AudioCacheService, then registers receivers
	 * for service, ringtone and manager broadcasts, each only if not already done, and finally
	 * syncs the control bar.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if ((!serviceBound) && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ZenbeRel.QiroaahMummarLengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", (int) 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns false when the service cannot be bound; cacheBound then stays
			// false and onStop does not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
  
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		refreshPlaybackUi();
	}
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Receives the SetRingtoneService outcome broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED adopt the manager's current playlist with the resolved modes, merge it
	 * into the service, redraw it and hand it to the service when the service had no list or a
	 * matching one; LOADED also saves it and blinks when paused. NOT_LOADED falls back to
	 * expansion, and ERROR_EXPANDING stops refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old local list.
				boolean playlistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				
				// This local shadows the field; Audio223112.this.playlist names the field.
				Playlist playlist = Audio223112_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					Audio223112.this.playlist = playlist;
					Audio223112.this.playlist.repeatMode = repeatMode;
					Audio223112.this.playlist.shuffleMode = shuffleMode;
					mergePlaylist(Audio223112.this.playlist);
					updateList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					savePlaylist();
					if (playlistIsCurrent) {
						audioService.setPlaylist(Audio223112.this.playlist);
						audioService.errorCount = 0;
					}
					refreshPlaybackUi();
					
					boolean isPlaying = (audioService != null) && isPlayingCurrentList();
					if (isPlaying) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist playlist = Audio223112_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio223112.this.playlist = playlist;
					Audio223112.this.playlist.repeatMode = repeatMode;
					Audio223112.this.playlist.shuffleMode = shuffleMode;
					mergePlaylist(Audio223112.this.playlist);
					updateList();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());
					if (playlistIsCurrent) {
						audioService.setPlaylist(Audio223112.this.playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshing();
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.Audio223112.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Hands newPlaylist to the service, carrying over its current track and player state. Callers
	 * have already stored newPlaylist in playlist; if the service list is not that same list and
	 * does not match it, nothing happens. Otherwise the index is kept when it still holds the
	 * service's current item, else looked up by item then URI. Example: service index 4 holds Y
	 * while X plays and X is at 6 in newPlaylist, so 6 is set.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService == null) return;
		if (newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepareComparison();
			if (!servicePlaylist.isSame(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				int currentIndex = servicePlaylist.getCurrentIndex();
				if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem refItem = audioService.getCurrentItem();
					if (refItem != null) {
						currentIndex = newPlaylist.indexOf(refItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(refItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * At most one sync runs at a time; startCacheSync checks it and onStop cancels it.
	 */
	private TrackCacheTask trackCacheTask;
	
	/**
	 * Ignores every broadcast unless the service is on this list. STATE_CHANGED updates buttons,
	 * blinking and seek bar for the new state and redraws the list; POSITION_CHANGED moves the
	 * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingCurrentList()) return;
			
			if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.STATE");
				intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", 0);
				// A null or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// Stopped blanks the title unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused blinks the time label until a later state calls stopBlink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, new text is replaced by "" when the title shows anything
					// other than the no-track text, so a stopped screen keeps a blank title.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ZenbeRel.QiroaahMummarLengkap.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Play sends the whole local list to the service at its current index. Prev and next go
	 * through the service when it is on this list, otherwise they only move the local index and
	 * redraw. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF, then ONE_TRACK, then
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Index 0 when there is no playlist.
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ZenbeRel.QiroaahMummarLengkap.extra.PLAYER_TYPE", (int) 0);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentList()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentList()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode,
								getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode,
								getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	/**
	 * Items that leave result false fall through to the base class; the shuffle items set the mode
	 * but leave it false, and the repeat items act only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			// With a prepared service it shares the now-playing text plus the URI of a remote
			// item; otherwise it describes the playlist's current item, falling back to the app
			// name. Example: no service and current index -1 give "", so the listening_to text
			// with the app name is sent.
			case R.id.share:
				String itemDescription;
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
						itemDescription = getString(R.string.listening_to, nowPlayingText);
					} else {
						itemDescription = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (itemDescription.length() > 0) {
							itemDescription += " ";
						}
						itemDescription += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					itemDescription = describeItem(currentItem);
				} else {
					itemDescription = "";
				}
				if (itemDescription.length() == 0) {
					String appName = AppNames.getAppName(this, appNameResId);
					itemDescription = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
				startActivity(intent);
				result = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
				
			// Saves the scroll position before the expansion replaces the list.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entry matching the resolved modes each time the menu opens; any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem subMenuItem;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				MenuItem subMenuItem;
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
						break;
						
					case ALL_TRACKS:
						subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
						break;
						
					default:
						subMenuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Feature switches read by the context menu and its handlers; all are on here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
		
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Delegates to the shared parentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

}
