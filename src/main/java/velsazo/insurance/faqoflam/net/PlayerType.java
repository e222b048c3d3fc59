/*
 * A single-value enum naming the one way tracks are played.
 */
package velsazo.insurance.faqoflam.net;

/**
 * How the audio screens play their tracks: streamed by the playback service.
 */
public enum PlayerType {
    STREAM
}
