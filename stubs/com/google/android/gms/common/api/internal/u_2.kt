// Stand-in for the play-services zoom control: it holds the executor that zoom work runs on.
package com.google.android.gms.common.api.internal

import java.util.concurrent.Executor

class u_2(@JvmField val c: Executor)
