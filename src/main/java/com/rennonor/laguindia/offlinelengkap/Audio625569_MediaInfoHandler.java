package com.rennonor.laguindia.offlinelengkap;

final class Audio625569_MediaInfoHandler implements MediaInfoLoader.AudioCallback {
    final Audio625569 audio;
    final AudioItem item;

    Audio625569_MediaInfoHandler(Audio625569 audio625569, AudioItem audioItem) {
        this.audio = audio625569;
        this.item = audioItem;
    }

    @Override
    public final void onMediaInfo(MediaInfo mediaInfo) {
        this.audio.handleMediaInfo(this.item, mediaInfo);
    }

    @Override
    public final void onStatus(String status, int statusCode) {
        // Only media that is not audio or cannot be reached gives a stream error message; other
        // codes are ignored.
        if (statusCode == MediaInfoLoader.STATUS_NOT_AUDIO || statusCode == MediaInfoLoader.STATUS_UNREACHABLE) {
            this.audio.streamErrorMessage = status;
        }
    }
}
