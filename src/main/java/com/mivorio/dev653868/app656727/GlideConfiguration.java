package com.mivorio.dev653868.app656727;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Images decode preferring full-colour ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
