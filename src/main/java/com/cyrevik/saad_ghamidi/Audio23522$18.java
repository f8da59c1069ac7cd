package com.cyrevik.saad_ghamidi;

final class Audio23522$18 implements Runnable {
   final Audio23522 audio;
   final AudioItem item;

   Audio23522$18(Audio23522 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio23522.resetTrackInfo(this.audio);
      // Unlike the metadata callback, the dialog is prepared before the fields are filled, so it
      // relies on updateTrackInfo to push the values afterwards.
      Audio23522.prepareTrackInfoDialog(this.audio);
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      Audio23522.updateTrackInfo(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
