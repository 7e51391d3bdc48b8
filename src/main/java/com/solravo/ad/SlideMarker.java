/*
 * A one-method callback that lets a holder advance the show.
 */
package com.solravo.ad;

/**
 * Moves the slide show on to its next slide.
 */
public interface SlideMarker {

    void showNextSlide();
}
