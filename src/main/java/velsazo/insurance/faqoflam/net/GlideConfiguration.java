package velsazo.insurance.faqoflam.net;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * PREFER_ARGB_8888 asks Glide for full 8-bit-per-channel ARGB decoding.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Applies options to the builder
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
