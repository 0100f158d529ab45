package com.melbetor.ringtones_2019;

final class Audio519845$18 implements Runnable
{
    private final AudioItem item;
    private final Audio519845 activity;

    Audio519845$18(final Audio519845 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and path. Artist, album, genre and comment
     * stay empty.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio519845.access$5300(this.activity);
        Audio519845.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio519845.access$5100(this.activity);

        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
