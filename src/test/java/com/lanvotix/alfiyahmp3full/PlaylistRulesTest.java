/*
 * Tests Playlist's navigation rules directly on a three-track list, with no activity or service.
 * It covers how advance and previous move the current index under each repeat mode, and that
 * shuffle never stays on the current track.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the play job rests on: which track comes next in each repeat and shuffle mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
  private static Playlist threeTracks() {
    String[] names = {"a.wav", "b.wav", "c.wav"};
    String[] types = {"asset", "asset", "asset"};
    // Each file name fills three of the four arrays and every track's type is asset; the tests
    // look only at indices.
    return new Playlist.PlaylistExpander("id", "key").addTracks(names, names, names, types).build();
  }

  @Test
  public void repeatModesDecideTheNextAndPreviousTrack() {
    Playlist playlist = threeTracks();
    // Starts on the last track, index 2, where the repeat modes differ.
    playlist.setCurrentIndex(2);
    assertFalse("no track after the last with repeat off", playlist.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals("a finished track plays again", 2, playlist.getCurrentIndex());
    // With ONE_TRACK, a manual next from the last track fails as it does with OFF; only COMPLETED
    // replays the track.
    assertFalse("next by hand does not wrap", playlist.advance(Playlist.AdvanceReason.MANUAL));

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    assertEquals("the list wraps", 0, playlist.getCurrentIndex());
    // From index 0 under ALL_TRACKS, previous wraps back to the last index, 2.
    assertTrue(playlist.previous());
    assertEquals("previous wraps too", 2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.OFF;
    playlist.setCurrentIndex(0);
    assertFalse(playlist.previous());
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void shuffleAlwaysPicksAnotherTrack() {
    Playlist playlist = threeTracks();
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Thirty completions over three tracks; a shuffle that could return the same index would
    // almost surely fail at least one of them.
    for (int i = 0; i < 30; i++) {
      int before = playlist.getCurrentIndex();
      assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
      assertNotEquals(before, playlist.getCurrentIndex());
    }
  }
}
