// Stand-in for the FlipView library (not served by a registry): how a swipe past the first or
// last page shows.
package se.emilsjolander.flipview;

public enum OverFlipMode {
    GLOW, RUBBER_BAND
}
