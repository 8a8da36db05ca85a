package app.config;

import d.o.e_2;

/**
 * Declares no members; only the annotation is attached to it.
 */
@e_2
public class AppMarker {}
