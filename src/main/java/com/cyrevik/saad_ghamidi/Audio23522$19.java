package com.cyrevik.saad_ghamidi;

import android.widget.Toast;

final class Audio23522$19 implements Runnable {
   final Audio23522 audio;

   Audio23522$19(Audio23522 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Dismisses dialog 3 and reports failure with a long toast (duration 1).
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
