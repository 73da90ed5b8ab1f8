/*
 * Fills the owner's track info from the item alone, leaving artist, album, year and shoutcast as
 * empty strings, then marks track info as showing and opens dialog 2.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

final class ShowBlankTrackInfoRunnable implements Runnable {

	final Audio45179 owner;
    final AudioItem item;

    ShowBlankTrackInfoRunnable(final Audio45179 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
	
	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.clearCancelTask();

		owner.refreshTrackDetails();

		// The other fields are blanked rather than skipped, so values from an earlier track do not
		// carry over.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.clearTrackInfo();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
