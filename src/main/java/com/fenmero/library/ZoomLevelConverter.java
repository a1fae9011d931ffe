/*
 * Maps a Google zoom z to round(21 − z), clamped to 1..14; zoom 15 gives 6.
 */
package com.fenmero.library;

/**
 * Turns a Google Maps zoom (bigger is closer) into a map level from 14 (far) to 1 (near).
 */
public class ZoomLevelConverter {

    public int GtoD(float googleZoom) {
        return Math.max(1, Math.min(14, Math.round(21 - googleZoom)));
    }
}
