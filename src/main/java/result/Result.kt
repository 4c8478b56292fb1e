package result

/** A value, or the failure in its place. */
class Result(val value: Any?)
