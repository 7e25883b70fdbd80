/*
 * Starts the idle timer that ends a session. Each call launches a fresh coroutine on the Default
 * dispatcher and returns its Job, which the caller keeps so it can cancel the timer when another
 * message arrives.
 */
package com.tl.uic.util.kotlin

import com.ibm.eo.EOCore
import com.tl.uic.TLFCache
import com.tl.uic.Tealeaf
import com.tl.uic.TealeafEOLifecycleObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

class CommonUtil {
    companion object {
        /**
         * Waits SessionTimeout seconds, then ends the session: what is queued is sent and a new
         * session id begins. TLFCache cancels the job when a new message comes first.
         */
        fun sessionTimeout(): Job = CoroutineScope(Dispatchers.Default).launch {
            // SessionTimeout is in seconds and is read once, when the coroutine starts: 1800 waits
            // 1,800,000 ms, and the tests' value of 1 waits 1000 ms.
            delay(EOCore.getConfigItemInt("SessionTimeout", TealeafEOLifecycleObject.getInstance()) * 1000L)
            // Runs before the id changes; the tests show the queued messages posted under the old
            // session's id.
            TLFCache.terminate()
            Tealeaf.startNewSession()
            TLFCache.setLastUpdateTime(Date().time)
        }
    }
}
