package audio

import java.util.concurrent.Executor

/** Holds an audio source and the executor it is released on. */
class AudioSourceHolder(val executor: Executor, var source: AutoCloseable?)
