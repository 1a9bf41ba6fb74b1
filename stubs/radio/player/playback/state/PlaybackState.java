// Stand-in for the playback-state enum of the outside radio player library: the two states the
// app's notification shows.
package radio.player.playback.state;

public enum PlaybackState {
    PLAYING,
    PAUSED
}
