package com.cyrevik.saad_ghamidi;

final class Audio23522$17 implements InfoCallback {
   final Audio23522 audio;
   final AudioItem item;

   Audio23522$17(Audio23522 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackMetadata metadata) {
      // Dismisses dialog 3 before the track info dialog 2 is shown; a null metadata still shows
      // the dialog with blank artist, album and year.
      this.audio.removeDialog(3);
      Audio23522.resetTrackInfo(this.audio);
      this.audio.trackTitle = this.item.title;
      if(metadata != null) {
         this.audio.trackArtist = metadata.artist;
         this.audio.trackAlbum = metadata.album;
         this.audio.trackYear = metadata.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      // Shoutcast is always cleared here because this path only fills fields from TrackMetadata
      // and the item.
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio23522.updateTrackInfo(this.audio);
      // The flag is set before prepareTrackInfoDialog so the dialog is built in track info mode.
      this.audio.showingTrackInfo = true;
      Audio23522.prepareTrackInfoDialog(this.audio);
      this.audio.showDialog(2);
   }
}
