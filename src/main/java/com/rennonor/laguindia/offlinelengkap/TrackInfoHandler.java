/*
 * A callback that receives TrackMetadata for an AudioItem and copies its artist, album and year
 * into the owner, blanking them when the metadata is null; title and description always come from
 * the item. Unlike ShowTrackInfoTask, it stops playback only after the display has been refreshed.
 */
package com.rennonor.laguindia.offlinelengkap;

final class TrackInfoHandler implements TrackInfoCallback {
	private final Audio625579 owner;
	private final AudioItem item;

	TrackInfoHandler(Audio625579 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio625579.clearTrackInfo(owner);

		owner.trackTitle = item.title;

		// A null result still shows the dialog, with only the item's title and description filled
		// in.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackComment = "";
		owner.trackDescription = item.description;

		Audio625579.refreshTrackDisplay(owner);

		// Mark that track info is ready to show
		owner.hasTrackInfo = true;

		Audio625579.stopPlayback(owner);

		owner.showDialog(2);
	}
}
