package app.api

/**
 * Which programs of an album a call covers; [value] is sent as "visibility" (0 all, 1 public,
 * 2 private).
 */
enum class Visibility(val value: Int) { All(0), Public(1), Private(2) }
