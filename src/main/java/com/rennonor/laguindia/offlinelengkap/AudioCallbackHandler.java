package com.rennonor.laguindia.offlinelengkap;

/**
 * Routes media info for one item to the owner.
 */
final class AudioCallbackHandler implements MediaInfoLoader.AudioCallback {
    private final Audio625579 owner;
    private final AudioItem item;

    AudioCallbackHandler(Audio625579 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        Audio625579.handleMediaInfo(owner, item, mediaInfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message on the owner. Other codes are ignored.
        if (code == -3 || code == -1) {
            owner.statusMessage = message;
        }
    }
}
