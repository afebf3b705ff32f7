package com.aldetro.mohamedramadan;

final class ShowTrackInfoRunnable implements Runnable
{
    ShowTrackInfoRunnable(Audio554453 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Here the dialog is prepared before the fields are set. Only title and description are
        // filled, and all other fields are blank.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    
    final Audio554453 outer;
    final AudioItem audioItem;
}
