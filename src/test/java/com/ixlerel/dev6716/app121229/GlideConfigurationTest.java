/*
 * Checks the Glide setup that the app manifest supplies by decoding a JPEG through Glide and
 * checking the bitmap config. NATIVE graphics mode lets Robolectric really encode and decode the
 * image.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest
{
    @Test
    public void glideFromTheManifestDecodesAnOpaqueImageAsArgb8888() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // A JPEG has no alpha channel, so the encoded 8x8 blue image decodes as an opaque bitmap.
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        final AtomicReference<Bitmap> decoded = new AtomicReference<>();
        // The target asks for 8x8 pixels, the source size, and stores the decoded bitmap for the
        // assertion.
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                decoded.set(resource);
            }
        });
        // Glide decodes on background threads and delivers on the main looper, so this polls up to
        // 100 times, 20 ms apart, idling the looper each time; if nothing arrives, the assertion
        // below fails on a null bitmap.
        for (int i = 0; i < 100 && decoded.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded.get().getConfig());
    }
}
