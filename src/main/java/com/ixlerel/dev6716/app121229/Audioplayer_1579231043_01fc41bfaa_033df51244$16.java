/*
 * Stats-result listener bound to one player and AudioItem: the result is passed with both to the
 * player's access$3300, and a status message is kept in statusMessage only for codes -3 and -1.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231043_01fc41bfaa_033df51244$16 implements ListenerStatsLoader.ResultListener {
    final Audioplayer_1579231043_01fc41bfaa_033df51244 outer;
    final AudioItem item;

    Audioplayer_1579231043_01fc41bfaa_033df51244$16(Audioplayer_1579231043_01fc41bfaa_033df51244 audioplayer,
            AudioItem audioitem) {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats liststats)
    {
        com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.access$3300(outer, item, liststats);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.statusMessage = s;
    }
}
