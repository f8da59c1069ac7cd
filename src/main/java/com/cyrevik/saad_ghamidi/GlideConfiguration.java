package com.cyrevik.saad_ghamidi;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Bitmaps are decoded as ARGB_8888, using more memory but keeping full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
