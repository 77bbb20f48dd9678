/*
 * Checks that choosing share while a section plays starts an ACTION_SEND intent whose text holds
 * the playing track's title. It uses the section set up by SectionJobs: it opens the section,
 * clicks row 2 and then waits for playback.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Share sends the playing track. */
public class ShareJobTest extends SectionJobs {
  public ShareJobTest(Sections.Section section) {
    super(section);
  }

  @Test
  public void shareSendsThePlayingTrack() {
    open();
    row(2).performClick();
    // The wait comes before share so that track 2 is playing when the share item is chosen. The
    // title is then checked against entry 2 of the section's titles array.
    host.await("track 2 playing", () -> player().isPlaying());
    assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
    Intent send = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    String text = send.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.contains(array("_track_titles")[2]));
  }
}
