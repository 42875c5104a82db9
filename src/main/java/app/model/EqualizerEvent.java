package app.model;

/**
 * Sticky bus event telling the song lists that the playing song or its play state changed, so
 * they redraw the equalizer on the playing row. It carries nothing.
 */
public class EqualizerEvent {
}
