package com.lanvotix.alfiyahmp3full;

import java.util.ArrayList;
import java.util.List;

/** The sections in the build; every job test runs over each of them. */
final class Sections {
  static final class Section {
    final Class<? extends AndromoActivity> activity;
    final Class<? extends AudioService> player;
    final String managerPrefix;
    // Whether the section's menu sets a shuffle mode that it keeps (the soundboards only look it up).
    final boolean keepsShuffle;

    Section(Class<? extends AndromoActivity> activity, Class<? extends AudioService> player,
        String managerPrefix, boolean keepsShuffle) {
      this.activity = activity;
      this.player = player;
      this.managerPrefix = managerPrefix;
      this.keepsShuffle = keepsShuffle;
    }

    String name() {
      return activity.getSimpleName();
    }

    @Override
    public String toString() {
      return name();
    }
  }

  static final Section[] ALL = {
      new Section(Audio227558.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227558.PlaylistManager.", false),
      new Section(Audio206043.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio206043.PlaylistManager.", false),
      new Section(Audio206050.class, AudioService.class, "com.lanvotix.alfiyahmp3full.Audio206050.PlaylistManager.", true),
      new Section(Audio227560.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227560.PlaylistManager.", false),
      new Section(Audio227563.class, SoundboardService.class, "com.lanvotix.alfiyahmp3full.Audio227563.PlaylistManager.", false),
  };

  static List<Object[]> parameters() {
    List<Object[]> list = new ArrayList<>();
    for (Section section : ALL) {
      list.add(new Object[] {section});
    }
    return list;
  }

  private Sections() {
  }
}
