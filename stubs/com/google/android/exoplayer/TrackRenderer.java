// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer;

/** A renderer of one kind of track; the stand-in player keeps the ones it is given. */
public abstract class TrackRenderer {
}
