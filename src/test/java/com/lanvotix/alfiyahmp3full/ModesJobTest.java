/*
 * For the sections in parameters(), checks that repeat starts off and that choosing repeat all
 * reaches the player, as does shuffle where keepsShuffle holds. A reopened activity must then show
 * the same choices checked.
 */
package com.lanvotix.alfiyahmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Repeat and shuffle are set from the menu and kept for the next start. */
public class ModesJobTest extends SectionJobs {
  public ModesJobTest(Sections.Section section) {
    super(section);
  }

  @Test
  public void repeatAndShuffleModesAreSetAndKept() {
    open();
    assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    assertTrue(selectOption(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    if (section.keepsShuffle) {
      selectOption(R.id.shuffle_mode_on);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }
    close();

    // The activity is new while the host's services live on, so the checks read what the new menu
    // shows after a restart.
    open();
    assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    if (section.keepsShuffle) {
      assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }
  }
}
