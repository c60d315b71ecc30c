// Stand-in for the AMoAd SDK (com.amoad, not served): the result of a video load.
package com.amoad;

public enum AdResult {
    Success,
    Failure,
    Empty
}
