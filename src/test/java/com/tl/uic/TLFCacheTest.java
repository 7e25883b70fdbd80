/*
 * Robolectric tests for TLFCache, the queue the model classes feed. They drive it through its
 * static calls and read what EOCore records as posted for each session id. setUp gives every test
 * a fresh session, so posted(sid) sees only that test's messages, and compact type:name strings
 * keep the order checks readable. Work on the main looper is advanced with idle, while work handed
 * to other threads is awaited by polling.
 */
package com.tl.uic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.eo.EOCore;
import com.tl.uic.model.ClickPlaceHolder;
import com.tl.uic.model.Control;
import com.tl.uic.model.Gesture;
import com.tl.uic.model.GesturePlaceHolder;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;
import com.tl.uic.model.OrientationPlaceHolder;
import com.tl.uic.model.Screenview;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kotlinx.coroutines.Job;

@RunWith(RobolectricTestRunner.class)
public class TLFCacheTest {
    private String sid;

    @Before
    public void setUp() {
        // Tealeaf's flags are static and outlive a test, so each test re-enables capture that an
        // earlier one may have turned off.
        Tealeaf.enable(RuntimeEnvironment.getApplication());
        // Clears anything an earlier test left queued; flushStopsAtPlaceHolder… shows that it also
        // restarts count numbering at 1.
        TLFCache.terminate();
        Tealeaf.startNewSession();
        // Read after startNewSession so that sid names the fresh session; the settings that follow
        // cover every key some test changes, putting them back to one baseline.
        sid = Tealeaf.getCurrentSessionId();
        set("FilterMessageTypes", false);
        set("AddMessageTypeHeader", false);
        set("MessageTypes", "1,2,4,10,11");
        set("FlushUpdatedPlaceHolders", true);
        set("RemoveIp", false);
        set("SessionTimeout", 1800);
        // Two tests pause capture, and the flag lives in a static field.
        Tealeaf.setCaptureScreenContentsEnabled(true);
    }

    private static void set(String key, Object value) {
        EOCore.setConfigItem(key, value, TealeafEOLifecycleObject.getInstance());
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then, so delayed
        // main-thread work fires without real waiting.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Each message posted under the session as type:name. */
    private static String posted(String sessionId) {
        // For example, a Control with target id "first" gives "4:first". A ClientState gives "1"
        // because its "event" is a string, not an object. A flushed ClickPlaceHolder gives "4",
        // and an empty list gives "".
        return EOCore.getPostedMessages(sessionId).stream().map(json -> {
            // Checked in this order, and the first object found wins.
            for (String[] key : new String[][]{{"screenview", "name"}, {"target", "id"}, {"event", "tlEvent"}, {"layout", "name"}}) {
                JSONObject part = json.optJSONObject(key[0]);
                if (part != null) return json.optInt("type") + ":" + part.optString(key[1]);
            }
            return String.valueOf(json.optInt("type"));
        }).collect(Collectors.joining(" "));
    }

    private String posted() {
        return posted(sid);
    }

    private List<JSONObject> json() {
        return EOCore.getPostedMessages(sid);
    }

    /** Waits, within a bound, for work handed to another thread to post n messages. */
    private String awaitPosted(String sessionId, int n) throws InterruptedException {
        // Makes at most 100 sleeps of 50 ms, about 5 s, then returns whatever was posted, so a
        // shortfall shows up in the assertEquals message.
        for (int i = 0; i < 100 && EOCore.getPostedMessages(sessionId).size() < n; i++) {
            Thread.sleep(50);
        }
        return posted(sessionId);
    }

    private static Layout layout(String id, LayoutPlaceHolder holder, Control... controls) {
        // List.of gives a fixed list and throws on a null control; with no controls the list is
        // empty.
        return new Layout(id, holder, List.of(controls));
    }

    @Test
    public void start() {
        assertNotNull(TLFCache.getInstance());
        assertTrue(Tealeaf.isEnabled());
        assertNotNull(sid);
        assertNotNull(EOCore.getEnvironmentalDataService());
        // setUp never sets this key, so the value checked is the one EOCore's configuration
        // already holds.
        assertEquals(500, EOCore.getConfigItemInt("ScreenViewUnloadDelay", TealeafEOLifecycleObject.getInstance()));
    }

    @Test
    public void queueKeepsOrderRefusesRepeatedPageAndPutsGestureBehindLatestControl() {
        assertTrue(TLFCache.addMessage(new Control("first", "button")));
        assertTrue(TLFCache.addMessage(new Screenview("QueueA")));
        // Refused because it repeats the previous screenview's name, differing only in case.
        assertFalse(TLFCache.addMessage(new Screenview("queuea")));
        // Queued after QueueA, but posted right behind the latest Control, "first".
        assertTrue(TLFCache.addMessage(new Gesture("tap")));
        assertTrue(TLFCache.addMessage(new Screenview("QueueB")));
        // Accepted, since only the screenview just before it is compared and QueueB now sits
        // between them.
        assertTrue(TLFCache.addMessage(new Screenview("QueueA")));
        TLFCache.flush(false);
        assertEquals("4:first 11:tap 2:QueueA 2:QueueB 2:QueueA", posted());
    }

    @Test
    public void flushStopsAtPlaceHolderCleanFlushSendsAllAndTerminateRenumbers() throws InterruptedException {
        TLFCache.addMessage(new Screenview("FlushA"));
        TLFCache.addMessage(new ClickPlaceHolder(sid));
        TLFCache.addMessage(new Screenview("FlushB"));
        // flush(false) stops at the first placeholder, so only FlushA is posted.
        TLFCache.flush(false);
        assertEquals("2:FlushA", posted());
        // flush(true) posts everything, including the holder as a bare "4".
        TLFCache.flush(true);
        assertEquals("2:FlushA 4 2:FlushB", posted());
        // Counts number the messages in post order, so the third one has 3.
        assertEquals(3, json().get(2).optInt("count"));

        TLFCache.terminate();
        TLFCache.addMessage(new Screenview("FlushC"));
        // The post is handed off, so nothing is posted yet; awaitPosted then waits for it.
        TLFCache.delayFlush(sid);
        assertEquals(3, json().size());
        assertEquals("2:FlushA 4 2:FlushB 2:FlushC", awaitPosted(sid, 4));
        // Back to 1, because terminate restarted the numbering.
        assertEquals(1, json().get(3).optInt("count"));
    }

    @Test
    public void swipeAndPinchWithin500msDropTheLaterOne() {
        TLFCache.addMessage(new Gesture("swipe"));
        // Dropped: a pinch right after a swipe falls within 500 ms of it, while the later tap is
        // kept.
        TLFCache.addMessage(new Gesture("pinch"));
        TLFCache.addMessage(new Gesture("tap"));
        TLFCache.flush(false);
        assertEquals("11:swipe 11:tap", posted());
    }

    @Test
    public void messagesFlushedWhileDisabledGoFirstWhenEnabledNumberedInOrder() {
        Tealeaf.disable();
        TLFCache.addMessage(new Screenview("OffA"));
        TLFCache.addMessage(new Screenview("OffB"));
        // While disabled, flush posts nothing but keeps the messages queued.
        TLFCache.flush(false);
        assertEquals("", posted());
        Tealeaf.enable(RuntimeEnvironment.getApplication());
        TLFCache.addMessage(new Screenview("OnC"));
        TLFCache.flush(false);
        // The held messages go first and, together with OnC, take counts 1, 2 and 3.
        assertEquals("2:OffA 2:OffB 2:OnC", posted());
        assertEquals(List.of(1, 2, 3), json().stream().map(j -> j.optInt("count")).collect(Collectors.toList()));
    }

    @Test
    public void typeFilterPassesListedTypesEveryTimeAndDropsOthers() {
        set("FilterMessageTypes", true);
        set("MessageTypes", "1,4,10");
        Control control = new Control("kept", "button");
        assertTrue(TLFCache.testMessageType(control, false));
        // Passing twice shows that a check keeps no state between calls.
        assertTrue(TLFCache.testMessageType(control, false));
        // Type 2 is not in "1,4,10", and null is refused.
        assertFalse(TLFCache.testMessageType(new Screenview("Filtered"), false));
        assertFalse(TLFCache.testMessageType(null, false));
        // With AddMessageTypeHeader off, a string checked with true passes even though its type 2
        // is unlisted.
        assertTrue(TLFCache.testMessageType("{\"type\":2}", true));
        set("AddMessageTypeHeader", true);
        // With it on, the string is judged by its types: a lone 2 fails, while an array that also
        // holds a 4 passes.
        assertFalse(TLFCache.testMessageType("{\"type\":2}", true));
        assertTrue(TLFCache.testMessageType("[{\"type\":2},{\"type\":4}]", true));

        // addMessage applies the same filter, so only the Control reaches the post.
        TLFCache.addMessage(new Screenview("Dropped"));
        TLFCache.addMessage(control);
        TLFCache.flush(false);
        assertEquals("4:kept", posted());
    }

    @Test
    public void layoutTakesItsHolderSlotAndFlushes() throws InterruptedException {
        // The first call takes a baseline that later calls compare against.
        TLFCache.hasClientStateChanged();
        TLFCache.addMessage(new Screenview("LayoutPage"));
        // Queues a holder and returns it, and "held" then waits behind it.
        LayoutPlaceHolder holder = TLFCache.addLayoutPlaceHolder(sid);
        TLFCache.addMessage(new Control("held", "button"));
        // Turns the device to landscape, and the 2000 ms of idling lets the cache notice the
        // change.
        RuntimeEnvironment.setQualifiers("+land");
        idle(2000);
        TLFCache.flush(false);
        // A client state follows the screenview, and the flush stops at the layout holder, so
        // "held" stays queued.
        assertEquals("2:LayoutPage 1", posted());

        // Filling the holder returns true and, with FlushUpdatedPlaceHolders on, posts the layout
        // and everything behind it from another thread.
        assertTrue(TLFCache.updateMessage(layout("LayoutA", holder), holder));
        assertEquals("2:LayoutPage 1 10:LayoutA 4:held", awaitPosted(sid, 4));
    }

    @Test
    public void nullLayoutRemovesItsHolderAndAnUnqueuedHolderSendsTheLayoutToTheTail() {
        set("FlushUpdatedPlaceHolders", false);
        LayoutPlaceHolder holder = new LayoutPlaceHolder(sid);
        TLFCache.addMessage(holder);
        TLFCache.addMessage(new Screenview("AfterHolder"));
        // A null layout returns false and removes the holder; otherwise the last flush would stop
        // at it.
        assertFalse(TLFCache.updateMessage(null, holder));
        // A layout with no holder is refused.
        assertFalse(TLFCache.updateMessage(layout("NoHolder", null), null));
        // The holder is no longer queued, so the layout goes to the tail, behind AfterHolder.
        assertTrue(TLFCache.updateMessage(layout("Late", holder), holder));
        TLFCache.flush(false);
        assertEquals("2:AfterHolder 10:Late", posted());
    }

    @Test
    public void rotationGivesOrientationChangeAndTheNextLayoutTheNewSize() throws Exception {
        TLFCache.hasClientStateChanged();
        set("FlushUpdatedPlaceHolders", false);
        LayoutPlaceHolder holder = TLFCache.addLayoutPlaceHolder(sid);
        // Filled before the rotation, yet it posts the landscape size, so its size comes from the
        // state after the rotation.
        TLFCache.updateMessage(layout("Rotated", holder), holder);
        RuntimeEnvironment.setQualifiers("+land");
        idle(2000);
        TLFCache.flush(false);

        // The orientation-change state is posted first and the layout second.
        JSONObject state = json().get(0);
        JSONObject mobile = state.getJSONObject("mobileState");
        JSONObject layout = json().get(1).getJSONObject("layout");
        assertEquals("orientationChange", state.getString("event"));
        assertEquals(EOCore.getEnvironmentalDataService().getRotation(), mobile.getInt("orientation"));
        assertTrue(mobile.getInt("deviceWidth") > mobile.getInt("deviceHeight"));
        assertEquals(mobile.getInt("deviceWidth"), layout.getInt("deviceWidth"));
        assertEquals(mobile.getInt("deviceHeight"), layout.getInt("deviceHeight"));
        // The layout's orientation comes from pageOrientation, not from orientation.
        assertEquals(mobile.getInt("pageOrientation"), layout.getInt("orientation"));
    }

    @Test
    public void unchangedDeviceReplacesNothing() {
        TLFCache.hasClientStateChanged();
        // With nothing changed, the call returns null.
        assertNull(TLFCache.hasClientStateChanged());
        TLFCache.addMessage(new OrientationPlaceHolder(sid));
        TLFCache.addMessage(new Screenview("Unchanged"));
        // Without a rotation the orientation holder is never replaced, so flush(false) stops at it
        // and even the screenview behind it stays queued.
        idle(2000);
        TLFCache.flush(false);
        assertEquals("", posted());
    }

    @Test
    public void removeIpMasksBothAddresses() throws Exception {
        set("RemoveIp", true);
        // With RemoveIp on, both addresses are masked with the same text.
        JSONObject mobile = TLFCache.createClientState().getMobileState().getJSON();
        assertEquals("XXX.XXX.XXX.XXX", mobile.getString("ip"));
        assertEquals("XXX.XXX.XXX.XXX", mobile.getString("ipv6"));
    }

    @Test
    public void webBridgeMessageIsQueuedWhenEnabledAndListed() {
        set("FilterMessageTypes", true);
        set("MessageTypes", "1,4,10");
        assertTrue(TLFCache.addMessageFromJSBridge("{\"type\":4,\"target\":{\"id\":\"webButton\"}}", "web1"));
        // Refused because type 2 is not listed.
        assertFalse(TLFCache.addMessageFromJSBridge("{\"type\":2}", "web1"));
        Tealeaf.disable();
        // Refused while disabled even though type 4 is listed, and nothing is kept for later.
        assertFalse(TLFCache.addMessageFromJSBridge("{\"type\":4}", "web1"));
        Tealeaf.enable(RuntimeEnvironment.getApplication());
        TLFCache.flush(false);
        // The page's own target id is posted as given, with fromWeb and webviewId added.
        assertEquals("4:webButton", posted());
        assertTrue(json().get(0).optBoolean("fromWeb"));
        assertEquals("web1", json().get(0).optString("webviewId"));
    }

    @Test
    public void dcidFillsItsWebviewAndReleasesTheLayout() throws Exception {
        LayoutPlaceHolder holder = new LayoutPlaceHolder(sid);
        TLFCache.addMessage(holder);
        Control webview = new Control("web1", "webview");
        Layout layout = layout("WebLayout", holder, webview);
        layout.setCanUpdate(false);
        // The layout waits on this webview, with canUpdate cleared and the webview's Control
        // registered under its id.
        layout.getWebViewDCIDs().put("web1", webview);
        // Refused while it waits, so the holder keeps its slot.
        assertFalse(TLFCache.updateMessage(layout, holder));

        // Stored under the layout name given as the third argument.
        TLFCache.setDCID("web1", "dcid-1", "WebLayout");
        assertEquals("dcid-1", TLFCache.getDCID("WebLayout").get(0).getDcid());
        TLFCache.setLayout(layout);
        // Idling lets setLayout's delayed work match the DCID and hand the layout off to be
        // posted.
        idle(500);
        assertEquals("10:WebLayout", awaitPosted(sid, 1));
        JSONObject control = json().get(0).getJSONObject("layout").getJSONArray("controls").getJSONObject(0);
        // The DCID ends up in the webview control's currState.
        assertEquals("dcid-1", control.getJSONObject("target").getJSONObject("currState").getString("dcid"));
    }

    @Test
    public void dcidsAreIgnoredWhileDisabledAndTheMatchGivesUpAfterFiveTries() {
        Tealeaf.disable();
        // Ignored while disabled, so getDCID has nothing for the name.
        TLFCache.setDCID("web2", "dcid-2", "Abandoned");
        Tealeaf.enable(RuntimeEnvironment.getApplication());
        assertNull(TLFCache.getDCID("Abandoned"));

        LayoutPlaceHolder holder = new LayoutPlaceHolder(sid);
        TLFCache.addMessage(holder);
        TLFCache.setLayout(layout("Abandoned", holder));
        // The layout's matching gives up within these 2500 ms, so the DCID set afterwards releases
        // nothing and the holder keeps the flush empty.
        idle(2500);
        TLFCache.setDCID("web2", "dcid-2", "Abandoned");
        idle(5000);
        TLFCache.flush(false);
        assertEquals("", posted());
    }

    @Test
    public void loneAlertLayoutsBecomeJsonArrays() throws Exception {
        LayoutPlaceHolder holder = new LayoutPlaceHolder(sid);
        TLFCache.addMessage(holder);
        Control alert = new Control("dialog", "alert");
        // The state values are whole Layouts; the post turns each one into an array of its
        // controls' JSON.
        alert.getCurrentState().put("background", layout("Background", null, new Control("behind", "label")));
        alert.getCurrentState().put("alert", layout("Alert", null, new Control("ok", "button")));
        // As in dcidFillsItsWebviewAndReleasesTheLayout, a DCID is set for the layout's name
        // before setLayout; here its value is null.
        TLFCache.setDCID("none", null, "AlertLayout");
        TLFCache.setLayout(layout("AlertLayout", holder, alert));
        idle(500);
        assertEquals("10:AlertLayout", awaitPosted(sid, 1));
        JSONObject state = json().get(0).getJSONObject("layout").getJSONArray("controls").getJSONObject(0)
                .getJSONObject("target").getJSONObject("currState");
        assertEquals("behind", state.getJSONArray("background").getJSONObject(0).getJSONObject("target").getString("id"));
        assertEquals("ok", state.getJSONArray("alert").getJSONObject(0).getJSONObject("target").getString("id"));
    }

    @Test
    public void gestureTakesItsHolderSlotOnTheCurrentPage() throws InterruptedException {
        // The current page matches the holder's page, so the gesture fills the holder's slot.
        Tealeaf.setCurrentLogicalPageName("GesturePage");
        TLFCache.addMessage(new Screenview("GesturePage"));
        GesturePlaceHolder holder = new GesturePlaceHolder(sid, "GesturePage");
        TLFCache.addMessage(holder);
        TLFCache.addMessage(new Screenview("AfterGesture"));
        TLFCache.updateGesture(new Gesture("tap"), holder);
        // Posted from another thread, because FlushUpdatedPlaceHolders is on.
        assertEquals("2:GesturePage 11:tap 2:AfterGesture", awaitPosted(sid, 3));
    }

    @Test
    public void gestureForAnotherPageMovesBehindItsScreenviewOrIsPostedAtOnceAndIsDroppedWhilePaused() {
        set("FlushUpdatedPlaceHolders", false);
        Tealeaf.setCurrentLogicalPageName("NowPage");
        TLFCache.addMessage(new Screenview("OldPage"));
        TLFCache.addMessage(new Control("between", "button"));
        GesturePlaceHolder old = new GesturePlaceHolder(sid, "OldPage");
        GesturePlaceHolder gone = new GesturePlaceHolder(sid, "GonePage");
        TLFCache.addMessage(old);
        TLFCache.addMessage(gone);
        TLFCache.addMessage(new Screenview("NowPage"));

        // No GonePage screenview is queued, so the swipe is posted at once, ahead of everything
        // queued.
        TLFCache.updateGesture(new Gesture("swipe"), gone);
        assertEquals("11:swipe", posted());
        // OldPage's screenview is queued, so the tap moves right behind it, ahead of "between".
        TLFCache.updateGesture(new Gesture("tap"), old);
        Tealeaf.setCaptureScreenContentsEnabled(false);
        // Dropped while capture is paused; this holder was never queued.
        TLFCache.updateGesture(new Gesture("paused"), new GesturePlaceHolder(sid, "NowPage"));
        TLFCache.flush(false);
        // Neither holder stops the flush, so updateGesture took both out of the queue.
        assertEquals("11:swipe 2:OldPage 11:tap 4:between 2:NowPage", posted());
    }

    @Test
    public void clickWithATargetTakesItsHolderSlot() throws InterruptedException {
        TLFCache.addMessage(new Screenview("ClickPage"));
        ClickPlaceHolder holder = new ClickPlaceHolder(sid);
        TLFCache.addMessage(holder);
        TLFCache.addMessage(new Screenview("AfterClick"));
        // A Control with a target replaces the holder in place and returns true.
        assertTrue(TLFCache.updateClick(new Control("pressed", "button"), holder));
        assertEquals("2:ClickPage 4:pressed 2:AfterClick", awaitPosted(sid, 3));
    }

    @Test
    public void clickWithoutTargetRemovesItsHolderAndIsRefusedWhilePaused() {
        set("FlushUpdatedPlaceHolders", false);
        ClickPlaceHolder holder = new ClickPlaceHolder(sid);
        TLFCache.addMessage(holder);
        TLFCache.addMessage(new Screenview("NoTarget"));
        // Without a target it is refused and the holder is removed, so the flush no longer stops
        // there.
        assertFalse(TLFCache.updateClick(new Control(null, "button"), holder));
        Tealeaf.setCaptureScreenContentsEnabled(false);
        // Refused while capture is paused, even with a target.
        assertFalse(TLFCache.updateClick(new Control("paused", "button"), new ClickPlaceHolder(sid)));
        TLFCache.flush(false);
        assertEquals("2:NoTarget", posted());
    }

    @Test
    public void postInspection() {
        // Gives the distinct types sorted ascending and joined with ", ", so 10, 4, 10 gives "4,
        // 10".
        assertEquals("4, 10", TLFCache.getMessageTypes("[{\"type\":10},{\"type\":4},{\"type\":10}]"));
        // An object with no message array gives null.
        assertNull(TLFCache.getMessageTypes("{}"));
        // True only when some entry has fromWeb true.
        assertTrue(TLFCache.testHasUICData("[{\"fromWeb\":false},{\"fromWeb\":true}]"));
        assertFalse(TLFCache.testHasUICData("[{\"fromWeb\":false}]"));
    }

    @Test
    public void sessionEndsAfterSessionTimeoutWithoutMessages() throws InterruptedException {
        TLFCache.addMessage(new Screenview("Restarted"));
        // addMessage starts a session-timeout job and keeps hold of it.
        Job first = TLFCache.getSessionTimeoutJob();
        set("SessionTimeout", 1);
        // The next message cancels the running job and starts one that reads the 1 s just set.
        TLFCache.addMessage(new Screenview("TimedOut"));
        assertTrue(first.isCancelled());
        long before = System.currentTimeMillis();
        // About a second later the job ends the session, and the queued messages post under the
        // old id.
        assertEquals("2:Restarted 2:TimedOut", awaitPosted(sid, 2));
        // Polls, as awaitPosted does, until the job has started a new session.
        for (int i = 0; i < 100 && sid.equals(Tealeaf.getCurrentSessionId()); i++) {
            Thread.sleep(50);
        }
        assertNotEquals(sid, Tealeaf.getCurrentSessionId());
        // The job also records the time it ran as the last update.
        assertTrue(TLFCache.getLastUpdateTime() >= before);

        set("SessionTimeout", 1800);
        // The new message starts a job at 1800 s, and it posts under the new id, since sid now
        // names the ended session.
        TLFCache.addMessage(new Screenview("NewSession"));
        TLFCache.flush(false);
        assertEquals("2:NewSession", posted(Tealeaf.getCurrentSessionId()));
    }
}
