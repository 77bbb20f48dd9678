/*
 * Lists the app's sections for the parameterized tests. Each Section ties an activity class to its
 * player service class and to the action prefix of its playlist manager, whose broadcasts Host
 * filters and whose intents ManagerRulesTest builds. Each also carries flags that tell tests which
 * checks apply. parameters() yields the ALL sections, and everySection adds the WRITTEN ones,
 * optionally only those with showsTrackInfo. Each call returns a new list, so callers may add to
 * it.
 */
package com.lanvotix.alfiyahmp3full;

import java.util.ArrayList;
import java.util.List;

/** The sections in the build; every job test runs over each of them. */
final class Sections {
  static final class Section {
    /**
     * Tests build it with Robolectric and use its simple name for the resource arrays and the
     * saved list file.
     */
    final Class<? extends AndromoActivity> activity;
    /**
     * The service class that tests look up through Host, so it must match the one the activity
     * binds.
     */
    final Class<? extends AudioService> player;
    /**
     * Ends with a dot; tests append action., broadcast. or extra. names to it.
     */
    final String managerPrefix;
    // Whether the section's menu sets a shuffle mode that it keeps (the soundboards only look it up).
    final boolean keepsShuffle;
    // False for a section whose activity is written here: it does the start, the list and
    // tap-to-play, and track info where its callback files exist.
    final boolean firstCommitActivity;
    /**
     * Read by everySection(true) to choose which WRITTEN sections a test covers; the four-argument
     * constructor sets it true.
     */
    final boolean showsTrackInfo;

    /**
     * Both trailing flags default to true here.
     */
    Section(Class<? extends AndromoActivity> activity, Class<? extends AudioService> player,
        String managerPrefix, boolean keepsShuffle) {
      this(activity, player, managerPrefix, keepsShuffle, true, true);
    }

    Section(Class<? extends AndromoActivity> activity, Class<? extends AudioService> player,
        String managerPrefix, boolean keepsShuffle, boolean firstCommitActivity, boolean showsTrackInfo) {
      this.activity = activity;
      this.player = player;
      this.managerPrefix = managerPrefix;
      this.keepsShuffle = keepsShuffle;
      this.firstCommitActivity = firstCommitActivity;
      this.showsTrackInfo = showsTrackInfo;
    }

    /** A section whose activity was missing and is written here. */
    static Section written(Class<? extends AndromoActivity> activity, Class<? extends AudioService> player,
        String managerPrefix, boolean showsTrackInfo) {
      return new Section(activity, player, managerPrefix, false, false, showsTrackInfo);
    }

    /**
     * Used for resource and file names: for example, Audio227558 gives Audio227558_playlist.json.
     */
    String name() {
      return activity.getSimpleName();
    }

    @Override
    public String toString() {
      return name();
    }
  }

  /**
   * Sections with both trailing flags true; in this table the keepsShuffle argument is true only
   * where the player is AudioService.
   */
  static final Section[] ALL = {
      new Section(Audio227558.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.", false),
      new Section(Audio227588.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227588.PlaylistManager.", false),
      new Section(Audio206048.class, AudioService.class, "com.lanvotix.alfiyahmp3full.Audio206048.PlaylistManager.", true),
      new Section(Audio206043.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.", false),
      new Section(Audio227556.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227556.PlaylistManager.", false),
      new Section(Audio206050.class, AudioService.class, "com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.", true),
      new Section(Audio227560.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.", false),
      new Section(Audio227582.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227582.PlaylistManager.", false),
      new Section(Audio206046.class, AudioService.class, "com.lanvotix.alfiyahmp3full.Audio206046.PlaylistManager.", true),
      new Section(Audio227563.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.", false),
      new Section(Audio227562.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227562.PlaylistManager.", false),
      new Section(Audio227584.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227584.PlaylistManager.", false),
      new Section(Audio227583.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227583.PlaylistManager.", false),
  };

  // The sections whose activity was missing from the first commit.
  static final Section[] WRITTEN = {
      Section.written(Audio227589.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227589.PlaylistManager.", true),
      Section.written(Audio206042.class, SoundboardService.class, "com.sampleapps.alfiyahmp3full.Audio206042.PlaylistManager.", false),
      Section.written(Audio227554.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227554.PlaylistManager.", true),
      Section.written(Audio227585.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227585.PlaylistManager.", true),
  };

  /** The sections whose activity is in the first commit: they do every job. */
  static List<Object[]> parameters() {
    // A fresh list on each call, so everySection can append to it without changing later results.
    List<Object[]> list = new ArrayList<>();
    for (Section section : ALL) {
      list.add(new Object[] {section});
    }
    return list;
  }

  /** Every section, for the jobs that all of them do; with onlyTrackInfo, those that show track info. */
  static List<Object[]> everySection(boolean onlyTrackInfo) {
    List<Object[]> list = parameters();
    for (Section section : WRITTEN) {
      // With onlyTrackInfo false every WRITTEN section is added; with true, only those whose last
      // argument was true.
      if (section.showsTrackInfo || !onlyTrackInfo) {
        list.add(new Object[] {section});
      }
    }
    return list;
  }

  /**
   * Not instantiable; only the static members are used.
   */
  private Sections() {
  }
}
