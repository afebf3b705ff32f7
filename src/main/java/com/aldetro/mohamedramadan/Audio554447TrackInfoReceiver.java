package com.aldetro.mohamedramadan;

final class Audio554447TrackInfoReceiver implements TrackInfoCallback {
    final Audio554447 owner;
    final AudioItem item;
    
    Audio554447TrackInfoReceiver(Audio554447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        
        Audio554447.access$5300(owner);
        
        // Fields are filled before trackInfoReady is set and dialog 2 is shown. A null trackInfo
        // leaves album, performer and year as empty strings, not null.
        owner.trackTitle = item.title;
        // Fall back to empty values when no track info is available
        if (trackInfo != null) {
            owner.trackAlbum = trackInfo.album;
            owner.trackPerformer = trackInfo.performer;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackAlbum = "";
            owner.trackPerformer = "";
            owner.trackYear = "";
        }
        owner.trackNotes = "";
        owner.trackGenre = item.genre;
        Audio554447.access$5100(owner);
        
        owner.trackInfoReady = true;
        Audio554447.access$5500(owner);
        owner.showDialog(2);
    }
}
