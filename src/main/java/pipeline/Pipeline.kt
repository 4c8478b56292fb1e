package pipeline

import camera.CallbackInput

/** A capture pipeline: its latest image is ready to be acquired. */
fun interface Pipeline : CallbackInput
