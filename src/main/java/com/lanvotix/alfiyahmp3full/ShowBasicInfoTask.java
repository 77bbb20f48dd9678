package com.lanvotix.alfiyahmp3full;

final class ShowBasicInfoTask implements Runnable {
    final Audio227589 outer;
    final AudioItem item;

    ShowBasicInfoTask(Audio227589 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio227589.access$4600(outer);
        Audio227589.access$4800(outer);
        // Only the item's title and description are kept. Every other field is cleared so nothing
        // from a previous track remains.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227589.access$4400(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
