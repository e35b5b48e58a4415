/*
 * Plays the video for one book chapter. onViewCreated reads the chapter keys from its arguments
 * and asks Dbt for a video location; inside that callback it asks for the mp4 path. The joined URL
 * is stored in videoUrls[0] and handed to initializePlayer, which creates or reuses an ExoPlayer,
 * attaches it to the PlayerView and restores the saved window, position and play flag.
 * releasePlayer saves those three values and frees the player. The lifecycle methods pair the two
 * calls so the player lives only while the fragment is shown, and ComponentListener logs state
 * changes and stops playback at the end.
 */
package apps.syst.com.devbib.mybible.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.R;

import com.faithcomesbyhearing.dbt.Dbt;
import com.faithcomesbyhearing.dbt.callback.VideoLocationCallback;
import com.faithcomesbyhearing.dbt.callback.VideoPathCallback;
import com.faithcomesbyhearing.dbt.model.VideoLocation;
import com.faithcomesbyhearing.dbt.model.VideoPath;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class VideoFragment extends Fragment {

  /**
   * Argument keys read in onViewCreated; all three feed the video path request.
   */
  public static final String DAM_ID_KEY = "dam_id_key";
  public static final String BOOK_ID_KEY = "book_id_key";
  public static final String CHAPTER_ID_KEY = "chapter_id_key";
  private LinearLayout progressContainer;
  public ClassUtils classUtils;
  public PlayerView playerView;
  private SimpleExoPlayer player;
  /**
   * playbackPosition, windowIndex and playWhenReady are saved by releasePlayer and reapplied by
   * initializePlayer. They start at 0, 0 and false, so the first playback starts at the beginning
   * without auto-playing.
   */
  private long playbackPosition;
  private ComponentListener compoListener;
  public int windowIndex;
  public boolean playWhenReady;
  /**
   * A one-element final array lets the anonymous callbacks store the resolved URL. It stays empty
   * until the path request succeeds, and onResume checks for that.
   */
  public final String[] videoUrls = {""};

  /**
   * Static accessor that ComponentListener uses to reach the player.
   */
  public static SimpleExoPlayer getPlayer(final VideoFragment exo) {
    return exo.player;
  }

  private MediaSource buildMediaSource(final Uri uri) {
    // The HTTP source uses "ua" as its user agent. A progressive source plays a single media file
    // such as the mp4 requested here.
    DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("ua");
    return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
  }

  /**
   * Runs two chained asynchronous requests, location first and path second, because the URL needs
   * both the location's base URL and the file path. The result reaches the player through the
   * inner callback; onViewCreated ignores the returned string.
   */
  private String getVideoString(
      final String bookId, final String chapterId, final String damId) {
    ClassUtils.showLogger("getAudioString() \t book: " + bookId + "\t" + chapterId +
        "\tdamid: " + damId);

    VideoLocationCallback locationListener = new VideoLocationCallback() {
      @Override
      public void success(final List<VideoLocation> response) {
        // Only the first location is used; its base URL becomes the host part of the video URL.
        VideoLocation videoLocation = response.get(0);
        VideoPathCallback pathListener = new VideoPathCallback() {
          @Override
          public void success(final List<VideoPath> response) {
            if (response != null && !response.isEmpty()) {
              VideoPath path = response.get(0);
              videoUrls[0] = "https://" + videoLocation.getBaseUrl() + "/" + path.getPath();
              progressContainer.setVisibility(View.GONE);
              initializePlayer(videoUrls[0]);
            }
          }

          @Override
          public void failure(final Exception ex) {
            ClassUtils.showLogger(ex);
            progressContainer.setVisibility(View.GONE);
            classUtils.showToast("Ooops.. Check your Internet Connection");
          }
        };
        // Asks for the mp4 path of this book and chapter under the given damId; this call is made
        // only after a location has arrived.
        Dbt.getVideoPath(damId, "mp4", bookId, chapterId, "1", pathListener);
      }

      @Override
      public void failure(final Exception ex) {
        ClassUtils.showLogger(ex);
        progressContainer.setVisibility(View.GONE);
        classUtils.showToast("Ooops.. Check your Internet Connection");
      }
    };
    Dbt.getVideoLocation(locationListener);
    return videoUrls[0];
  }

  private void initializePlayer(final String videoUrl) {

    new DefaultBandwidthMeter.Builder(getActivity()).build();
    // The player is created once and reused until releasePlayer sets it to null. The listener is
    // added only at creation, so it is never attached twice.
    if (player == null) {
      compoListener = new ComponentListener();
      player = ExoPlayerFactory.newSimpleInstance(getActivity());
      player.addListener(compoListener);
    }

    playerView.setPlayer(player);

    MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));
    // prepare resets the position; the seekTo below then moves to the saved window and position.
    // For example, after a release at 42000 ms, playback resumes at 42000 ms instead of 0.
    player.prepare(mediaSource, true, false);
    player.setPlayWhenReady(playWhenReady);

    player.seekTo(windowIndex, playbackPosition);
  }

  private void releasePlayer() {
    if (player != null) {
      // These values are read before release because they are lost with the player.
      playbackPosition = player.getCurrentPosition();
      windowIndex = player.getCurrentWindowIndex();
      playWhenReady = player.getPlayWhenReady();
      player.release();
      player.removeListener(compoListener);
      player = null;
    }
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_audio, container, false);
    playerView = view.findViewById(R.id.mediaview);
    progressContainer = view.findViewById(R.id.progressContainer);
    classUtils = ClassUtils.getInstance(getActivity());
    return view;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        getFragmentManager().popBackStack();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onPause() {
    // On API 23 (M) and below, the player is released in onPause and rebuilt in onResume. Above
    // that, release waits for onStop, so playback continues while the fragment is visible in
    // multi-window mode.
    if (Util.SDK_INT <= Build.VERSION_CODES.M) {
      releasePlayer();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The player is rebuilt only once a URL is known. On first display the URL is still empty, and
    // the path callback starts the player itself. On newer APIs, player == null covers a return
    // after onStop.
    if ((Util.SDK_INT <= Build.VERSION_CODES.M || player == null) && !videoUrls[0].isEmpty()) {
      initializePlayer(videoUrls[0]);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (Util.SDK_INT > Build.VERSION_CODES.M) {
      releasePlayer();
    }
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Exceptions such as missing arguments are only logged, and the progress bar stays visible.
    try {
      progressContainer.setVisibility(View.VISIBLE);
      String damId = getArguments().getString(DAM_ID_KEY);
      String bookId = getArguments().getString(BOOK_ID_KEY);
      String chapterId = getArguments().getString(CHAPTER_ID_KEY);
      getVideoString(bookId, chapterId, damId);
    } catch (Exception e) {
      ClassUtils.showLogger(e);
    }
  }

  /**
   * Player listener mainly used for logging; only the READY and ENDED states change anything.
   */
  public class ComponentListener implements Player.EventListener {

    private ComponentListener() {}

    @Override
    public void onLoadingChanged(final boolean isLoading) {}

    @Override
    public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {}

    @Override
    public void onPlayerError(final ExoPlaybackException error) {}

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
      String s = "";
      switch (playbackState) {
        case Player.STATE_IDLE:
          s += "ExoPlayer.STATE_IDLE      -";
          break;
        case Player.STATE_BUFFERING:
          s += "ExoPlayer.STATE_BUFFERING -";
          break;
        case Player.STATE_READY:
          s += "ExoPlayer.STATE_READY     -";
          // Setting the fragment's flag does not affect the running player. It makes the next
          // initializePlayer after a release start playing automatically.
          VideoFragment.this.playWhenReady = true;
          break;
        case Player.STATE_ENDED:
          s += "ExoPlayer.STATE_ENDED     -";
          // When the media ends, playback is stopped through the static accessor.
          getPlayer(VideoFragment.this).stop();
          break;
        default:
          s += "UNKNOWN_STATE             -";
          break;
      }
      // Here playWhenReady is the callback parameter, which shadows the fragment's field, so the
      // log shows the player's own flag.
      ClassUtils.showLogger("changed state to " + s + " playWhenReady: " + playWhenReady);
    }

    @Override
    public void onTracksChanged(
        final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {}
  }
}
