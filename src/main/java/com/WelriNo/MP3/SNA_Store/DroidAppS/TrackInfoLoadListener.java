/*
 * Takes loaded track info for an item, closes dialog 3, clears the owner's cancel task, copies
 * artist, album and year into the owner, then shows dialog 2 with the item's title and
 * description.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

final class TrackInfoLoadListener implements TrackInfoListener {

                final Audio45179 owner;
        final AudioItem item;

                TrackInfoLoadListener(final Audio45179 owner, final AudioItem item) {
                        this.owner = owner;
			this.item = item;
                }

                @Override
                public final void onTrackInfo(final TrackInfo trackInfo) {

                        owner.removeDialog(3);
                        owner.clearCancelTask();

			owner.trackInfoTitle = item.title;

                        // A null trackInfo is allowed; the fields then get empty strings, so
                        // values from an earlier item do not carry over.
                        if (trackInfo != null) {

                                owner.trackInfoArtist = trackInfo.artist;
                                owner.trackInfoAlbum = trackInfo.album;
                                owner.trackInfoYear = trackInfo.year;
                        }

                        // No track info returned; backfill with empties
                        else {

                                owner.trackInfoArtist = "";
                                owner.trackInfoAlbum = "";
                                owner.trackInfoYear = "";
                        }

                        // Shoutcast text is always empty on this path, whether or not trackInfo
                        // was given.
                        owner.trackInfoShoutcast = "";

                        owner.trackInfoDescription = item.description;

                        owner.clearTrackInfo();

			owner.showingTrackInfo = true;

                        // Unlike ShowBlankTrackInfoRunnable, details are refreshed after the
                        // fields are set and the flag is raised, not before.
                        owner.refreshTrackDetails();

                        owner.showDialog(2);
                }
}
