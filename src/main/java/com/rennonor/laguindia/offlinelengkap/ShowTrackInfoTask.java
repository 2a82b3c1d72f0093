/*
 * A Runnable that clears the owner's old track info and stops playback, then fills title and
 * description from the AudioItem alone, with artist, album, year and comment left blank. It then
 * redraws, marks the info as ready and shows dialog 2 in place of dialog 3.
 */
package com.rennonor.laguindia.offlinelengkap;

final class ShowTrackInfoTask implements Runnable {
	private final Audio625579 owner;
	private final AudioItem item;

	ShowTrackInfoTask(Audio625579 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio625579.clearTrackInfo(owner);
		Audio625579.stopPlayback(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;

		Audio625579.refreshTrackDisplay(owner);

		// Mark that track info is ready to show
		owner.hasTrackInfo = true;

		owner.showDialog(2);
	}
}
