package com.aldetro.mohamedramadan;

final class Audio554447TrackInfoFallbackRunnable implements Runnable {
    final Audio554447 owner;
    final AudioItem item;
    
    Audio554447TrackInfoFallbackRunnable(Audio554447 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        Audio554447.access$5300(owner);
        Audio554447.access$5500(owner);
        
        // Set the required data using the track item
        owner.trackTitle = item.title;
        owner.trackAlbum = "";
        owner.trackPerformer = "";
        owner.trackYear = "";
        owner.trackNotes = "";
        owner.trackGenre = item.genre;
        
        Audio554447.access$5100(owner);
        
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
