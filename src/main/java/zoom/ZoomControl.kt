// Stand-in for the camera's zoom control, which is not here: it holds the executor that zoom work
// runs on.
package zoom

import java.util.concurrent.Executor

/**
 * Exposes only the executor it was built with.
 */
class ZoomControl(val executor: Executor)
