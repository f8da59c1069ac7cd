package com.cyrevik.saad_ghamidi;

final class Audio23522$16 implements TrackInfoLoader.ResultCallback {
   final Audio23522 audio;
   final AudioItem item;

   Audio23522$16(Audio23522 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo trackInfo) {
      Audio23522.onTrackInfoResult(this.audio, this.item, trackInfo);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML; any other error code is ignored and leaves
      // lastHtml as it was.
      if(code == -3) {
         this.audio.lastHtml = html;
      } else if(code == -1) {
         this.audio.lastHtml = html;
         return;
      }

   }
}
