/*
 * A listener bound to one activity and one audio item: it passes metadata to the activity's
 * showTrackInfo for that item and keeps raw text in lastBadHtml for certain states.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579230944_f6784d3a4d_f41e49da01$16 implements MetadataLoader.Listener {

    Audioplayer_1579230944_f6784d3a4d_f41e49da01$16(Audioplayer_1579230944_f6784d3a4d_f41e49da01 audioplayer_1579230944_f6784d3a4d_f41e49da01, AudioItem audioitem)
    {
        super();
        outer = audioplayer_1579230944_f6784d3a4d_f41e49da01;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata meta)
    {
        outer.showTrackInfo(item, meta);
    }
    @Override
    public final void onStatus(String rawText, int state)
    {
        // Only states -3 and -1 store the text; every other state leaves lastBadHtml as it was.
        if (state == -3 || state == -1)
        {
            outer.lastBadHtml = rawText;
        }
    }

    final Audioplayer_1579230944_f6784d3a4d_f41e49da01 outer;
    final AudioItem item;
}
