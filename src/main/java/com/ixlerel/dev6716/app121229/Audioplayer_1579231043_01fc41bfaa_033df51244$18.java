/*
 * Runnable for one AudioItem that opens the info dialog without track details: it removes dialog
 * 3, takes title and path from the item, blanks every other info field and shows dialog 2. Unlike
 * the $17 listener's null-result path, it calls access$5500 before setting the fields rather than
 * after access$5100.
 */
package com.ixlerel.dev6716.app121229;

final class Audioplayer_1579231043_01fc41bfaa_033df51244$18 implements Runnable {
    final Audioplayer_1579231043_01fc41bfaa_033df51244 outer;
    final AudioItem item;

    Audioplayer_1579231043_01fc41bfaa_033df51244$18(Audioplayer_1579231043_01fc41bfaa_033df51244 audioplayer,
            AudioItem audioitem) {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.access$5300(outer);
        com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        com.ixlerel.dev6716.app121229.Audioplayer_1579231043_01fc41bfaa_033df51244.access$5100(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }
}
