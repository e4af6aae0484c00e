package com.branodor

/**
 * A play-list or queue entry; the result handlers only pass lists of them on.
 */
class Track
