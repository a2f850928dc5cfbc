/*
 * Checks when WifiCamLink accepts a command. It refuses while paused, as a new link is, and after
 * shutdown; once resumed, it accepts only parseable JSON with a known action such as set_fps.
 */
package command

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WifiCamLinkTest {
    @Test
    fun theLinkTakesKnownJsonCommandsOnlyWhileResumed() {
        val link = WifiCamLink(RuntimeEnvironment.getApplication())
        val setFps = """{"action":"set_fps","val":15}"""
        assertFalse(link.handleCommand(setFps))

        link.setPaused(false)
        assertFalse(link.handleCommand("not json"))
        assertFalse(link.handleCommand("""{"action":"dance"}"""))
        assertTrue(link.handleCommand(setFps))

        // Pausing again shuts commands off until setPaused(false).
        link.setPaused(true)
        assertFalse(link.handleCommand(setFps))
        link.setPaused(false)
        link.shutdown(waitForThread = true)
        assertFalse(link.handleCommand(setFps))
    }
}
