// Stand-in for ExoPlayer's AudioAttributes: content type and usage, built as android.media.AudioAttributes for playback.
package com.google.android.exoplayer2.audio;

/**
 * Wraps platform AudioAttributes built from content type and usage; lacks ExoPlayer's public
 * contentType and usage fields.
 */
public final class AudioAttributes {
    final android.media.AudioAttributes attributes;

    private AudioAttributes(android.media.AudioAttributes attributes) {
        this.attributes = attributes;
    }

    public android.media.AudioAttributes getAudioAttributesV21() {
        return attributes;
    }

    public static final class Builder {
        private final android.media.AudioAttributes.Builder builder = new android.media.AudioAttributes.Builder();

        public Builder setContentType(int contentType) {
            builder.setContentType(contentType);
            return this;
        }

        public Builder setUsage(int usage) {
            builder.setUsage(usage);
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(builder.build());
        }
    }
}
