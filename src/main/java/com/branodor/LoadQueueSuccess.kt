/*
 * Passes the loaded tracks with an empty message, unlike the failure paths, which always send an
 * empty list.
 */
package com.branodor

fun loadQueueSuccess(callback: (List<Track>, String) -> Unit, tracks: List<Track>) {
    callback(tracks, "")
}
