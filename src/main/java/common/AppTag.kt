package common

import avc.ServerEnv

/** The app's tag (its app id), e.g. for log lines. */
fun appTag(): String = ServerEnv.APP_ID
