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
        // Only media that is not audio or cannot be reached stores the message on the owner.
        // Other codes are ignored.
        if (code == MediaInfoLoader.STATUS_NOT_AUDIO || code == MediaInfoLoader.STATUS_UNREACHABLE) {
            owner.statusMessage = message;
        }
    }
}
