package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Fallback that shows only the item's title and description, with every other field empty.
 */
final class Audio223107$18 implements Runnable
{
    final Audio223107 owner;
    final AudioItem item;

    Audio223107$18(Audio223107 audio, AudioItem audioItem)
    {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio223107.clearTrackInfoState(owner);
        // Here the view is refreshed before the fields are filled in, unlike the loaded-info path.
        Audio223107.refreshTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio223107.prepareTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
