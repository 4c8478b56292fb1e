package options

/** Marks a request part as a video source. */
class Marker
