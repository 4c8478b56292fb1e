/*
 * Holds a camera core, which may be null.
 */
package shared

import core.CameraCore

class CoreHolder(val core: CameraCore?)
