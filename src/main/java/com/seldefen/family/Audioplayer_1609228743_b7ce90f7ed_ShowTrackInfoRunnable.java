/*
 * Outcome given to readTrackInfo by handleDownloadResult, holding the screen and the AudioItem
 * whose details it shows without tag data.
 */
package com.seldefen.family;

final class Audioplayer_1609228743_b7ce90f7ed_ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1609228743_b7ce90f7ed outer;

    Audioplayer_1609228743_b7ce90f7ed_ShowTrackInfoRunnable(Audioplayer_1609228743_b7ce90f7ed activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    /**
     * Same dialog switch as the track info listener, but without tag data: only the title and
     * description come from the item, and the other fields are blank.
     */
    @Override
    public final void run()
    {
        // removeDialog discards dialog 3, so it is created again the next time it is requested.
        outer.removeDialog(3);
        Audioplayer_1609228743_b7ce90f7ed.cancelTrackInfoRequest(outer);
        // Reset here before the fields change, whereas the track info listener resets after
        // updateTrackInfo.
        Audioplayer_1609228743_b7ce90f7ed.resetTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1609228743_b7ce90f7ed.updateTrackInfo(outer);
        // Set before showDialog(2), so hasTrackInfo already reports true when dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
