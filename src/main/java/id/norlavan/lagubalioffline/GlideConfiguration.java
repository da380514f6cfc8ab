package id.norlavan.lagubalioffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as 32-bit ARGB for full colour and alpha, at higher memory cost than
        // lower-depth formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
