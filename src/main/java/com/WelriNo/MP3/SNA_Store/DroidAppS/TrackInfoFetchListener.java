/*
 * Passes fetched Shoutcast info for the item to the owner's showTrackInfo; a failed fetch keeps
 * its HTML only for error codes -3 and -1.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

final class TrackInfoFetchListener implements HtmlFetchTask.Callback {
	final Audio45179 owner;
    final AudioItem item;

    TrackInfoFetchListener(final Audio45179 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
	
	@Override
	public final void onInfo(final ShoutcastInfo info) {

		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onFetchFailed(final String html, final int error) {
		
		// Any other error code leaves lastBadHtml as it was.
		if (error == -3 || error == -1) {
			
			owner.lastBadHtml = html;
		}
	}
}
