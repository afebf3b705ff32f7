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
        owner.removeDialog(Audio554447.DIALOG_WAIT);
        
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        
        // Fields are filled before showingTrackInfo is set and dialog 2 is shown. A null trackInfo
        // leaves album, artist and year as empty strings, not null.
        owner.trackInfoTitle = item.title;
        // Fall back to empty values when no track info is available
        if (trackInfo != null) {
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio554447.DIALOG_TRACK_INFO);
    }
}
