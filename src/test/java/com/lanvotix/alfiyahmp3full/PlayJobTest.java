/*
 * For every section, taps the second row and waits until the player plays that track. It then
 * checks that the row is activated and that a notification names the track in its title or text.
 * Sections with firstCommitActivity off stop there. The others also drive pause, play, next,
 * previous, a seek to 2000 ms where a seek bar exists, and stop, each awaited on the player's
 * state.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** A tapped track plays; the controls, the seek bar and the list follow the player. */
public class PlayJobTest extends SectionJobs {
  public PlayJobTest(Sections.Section section) {
    super(section);
  }

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> sections() {
    return Sections.everySection(false);
  }

  /**
   * True only when the player is playing and its current item's title matches that index in the
   * section's title array.
   */
  private boolean playing(int track) {
    AudioItem item = player().getCurrentItem();
    return player().isPlaying() && item != null && array("_track_titles")[track].equals(item.title);
  }

  /** Clicks a control; a soundboard shows no control bar, and its onClick serves the same ids. */
  private void click(int id) {
    View control = activity.findViewById(id);
    if (control == null) {
      control = LayoutInflater.from(activity).inflate(R.layout.music_controls, null).findViewById(id);
    }
    assertTrue(control.performClick());
  }

  @Test
  public void tappedTrackPlaysAndTheControlsActOnThePlayer() {
    open();
    row(1).performClick();
    host.await("track 1 playing", () -> playing(1));
    assertTrue("the list marks the playing track", row(1).isActivated());
    String title = array("_track_titles")[1];
    NotificationManager notifications =
        (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    boolean shown = false;
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      // Accepts the title in either the title or the text extra; String.valueOf turns a missing
      // extra into the text null instead of throwing.
      shown |= title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
          || title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
    assertTrue("the notification shows the track", shown);
    if (!section.firstCommitActivity) {
      return;
    }

    click(R.id.pause);
    host.await("pause", () -> player().isPaused());
    click(R.id.play);
    host.await("play again", () -> playing(1));
    click(R.id.next);
    host.await("the next track", () -> playing(2));
    click(R.id.prev);
    host.await("the previous track", () -> playing(1));

    SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Waits for playback to move the bar off zero, then simulates a user drag to 2000 ms and its
      // release.
      host.await("the seek bar follows", () -> seekBar.getProgress() > 0);
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
      shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
      host.await("the seek", () -> player().getPosition() >= 2000);
    }

    click(R.id.stop);
    host.await("stop", () -> player().isStopped());
  }
}
