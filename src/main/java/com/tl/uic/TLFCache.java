/*
 * Collects capture messages in per-session in-memory queues and forwards them to EOCore in order.
 * Placeholders hold a message's position until the real layout, gesture, click or orientation
 * message arrives and replaces them. A flush sends messages from the head of a queue up to the
 * first unfilled placeholder. Layouts that contain webviews wait on a main-looper timer until each
 * webview's DCID is matched. Message-type filters come from config, and messages sent while
 * capture is disabled are held until it is re-enabled. All state is static, so every caller shares
 * the same queues, counters and timers.
 */
package com.tl.uic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ibm.eo.EOCore;
import com.ibm.eo.model.OrientationData;
import com.ibm.eo.model.StorageType;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.model.AndroidState;
import com.tl.uic.model.ClickPlaceHolder;
import com.tl.uic.model.ClientMessageHeader;
import com.tl.uic.model.ClientState;
import com.tl.uic.model.Control;
import com.tl.uic.model.DCID;
import com.tl.uic.model.Gesture;
import com.tl.uic.model.GesturePlaceHolder;
import com.tl.uic.model.JSBridgeData;
import com.tl.uic.model.Layout;
import com.tl.uic.model.LayoutPlaceHolder;
import com.tl.uic.model.MessagePlaceHolder;
import com.tl.uic.model.MobileState;
import com.tl.uic.model.OrientationPlaceHolder;
import com.tl.uic.model.Screenview;
import com.tl.uic.util.LayoutUtil;
import com.tl.uic.util.kotlin.CommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlinx.coroutines.Job;

/**
 * Every field is static and the constructor sets nothing, so all callers share one set of queues
 * whether or not they go through getInstance.
 */
public final class TLFCache {
    private static volatile TLFCache _myInstance;
    /**
     * Threshold on the difference between two gestures' offsets; a pinch and a swipe closer
     * together than this are treated as a clash, and the second one is dropped.
     */
    private static final int PINCH_SWIPE_GAP = 500;
    /**
     * Sequence number stamped on each posted message; it starts at 1, rises only when EOCore
     * accepts a post, and resetCount sets it back to 1.
     */
    private static int count = 1;
    /**
     * -1 means no client state has been recorded yet, so the first state is never compared against
     * a rotation.
     */
    private static int currentOrientation = -1;
    private static final String ORIENTATION_CHANGE = "orientationChange";
    /**
     * Last MessageTypes config string that _messageTypesSet was built from; a different config
     * value causes a rebuild.
     */
    private static String _messageTypes;
    private static ClientState prevClientState;
    private static OrientationData currentOrientationData;
    /**
     * Last swipe or pinch that reached sendMessageToEOCore, used only for the pinch/swipe clash
     * check.
     */
    private static Gesture lastGesture = null;
    /**
     * One ordered message list per session id; getTempMessages creates the lists on demand.
     */
    private static final ConcurrentHashMap<String, CopyOnWriteArrayList<ClientMessageHeader>> _tempQueue = new ConcurrentHashMap<>();
    /**
     * Used as a set of allowed message type numbers, with each key mapped to itself.
     */
    private static final Hashtable<Integer, Integer> _messageTypesSet = new Hashtable<>();
    /**
     * Messages that passed filtering while Tealeaf was disabled; they are posted ahead of the next
     * message once Tealeaf is enabled.
     */
    private static final CopyOnWriteArrayList<ClientMessageHeader> _preQueue = new CopyOnWriteArrayList<>();

    /**
     * Matches text such as "type":10 or 'type':10; splitting the match on ':' leaves the number as
     * the second part, for example ["type\"", "10"].
     */
    private static final String typeNumber = "type(\"|'):[\\d]+";
    private static final Pattern typePattern = Pattern.compile(typeNumber);

    /**
     * Matches "fromWeb":true or "fromWeb":false; the part after ':' is read as a boolean by
     * testHasUICData.
     */
    private static final String fromWeb = "fromWeb\":(false|true)";
    private static final Pattern fromWebPattern = Pattern.compile(fromWeb);

    /**
     * DCIDs reported by webviews, keyed by the id of the layout that contains them.
     */
    private static final ConcurrentHashMap<String, List<DCID>> _dcids = new ConcurrentHashMap<>();
    /**
     * Layouts waiting for their webview DCIDs, keyed by layout id; an entry is removed once all of
     * its webviews are matched.
     */
    private static final ConcurrentHashMap<String, Layout> _layouts = new ConcurrentHashMap<>();
    /**
     * Milliseconds passed to postDelayed before an orientation placeholder is resolved.
     */
    private static final int ORIENTATION_UPDATE_DELAY = 2000;
    /**
     * Logical page name of the last queued Screenview; a new Screenview with the same name,
     * compared case-insensitively, is rejected.
     */
    private static String _prevLogicalPageName;
    private static long _lastUpdateTime = new Date().getTime();
    /**
     * Replaced on every addMessage, so it always belongs to the most recently queued message.
     */
    private static Job _sessionTimeoutJob;

    /**
     * First orientation placeholder still waiting; updateOrientation clears it after it replaces a
     * placeholder.
     */
    private static OrientationPlaceHolder lastOPH;
    /**
     * Limit on loopCounter; because counting starts at 0, a layout gets at most five delayed DCID
     * checks.
     */
    private final static int MAX_WEBVIEW_LOOP= 5;
    /**
     * Lazily creates the single instance; the synchronized modifier stops two threads from both
     * seeing null and creating two instances.
     */
    public synchronized static TLFCache getInstance() {
        if(_myInstance == null) {
            _myInstance = new TLFCache();
        }
        return _myInstance;
    }

    private TLFCache(){ }

    /**
     * The orientation placeholder is queued first so that it sits directly before the layout
     * placeholder; updateOrientation relies on this when it copies screen size and orientation
     * into the Layout found at the next index.
     */
    public static LayoutPlaceHolder addLayoutPlaceHolder(String sessionId) {
        // Orientation placeholder
        OrientationPlaceHolder orientationPlaceHolder = new OrientationPlaceHolder(sessionId);
        addMessage(orientationPlaceHolder);

        // Layout placeholder
        LayoutPlaceHolder layoutPlaceHolder = new LayoutPlaceHolder(sessionId);
        addMessage(layoutPlaceHolder);

        return layoutPlaceHolder;
    }


    /**
     * Raw JSON from a webview is filtered by the "type" numbers found in the text, with fromPost
     * false so the FilterMessageTypes setting applies.
     */
    public static Boolean addMessageFromJSBridge(String jsonString, String webviewId){
        if (Tealeaf.isEnabled() && testMessageType(jsonString, false)) {
            return addMessage(new JSBridgeData(jsonString, webviewId));
        }else{
            return false;
        }
    }

    /**
     * Returns true when the message is queued, and false when it is null, is a repeat Screenview,
     * or causes an exception.
     */
    public static Boolean addMessage(ClientMessageHeader message){
        try{
            if (message == null) return false;

            // Clear session timer
            if (_sessionTimeoutJob != null && _sessionTimeoutJob.isActive()) {
                _sessionTimeoutJob.cancel(null);
                _lastUpdateTime = new Date().getTime();
            }

            // create the new one
            _sessionTimeoutJob = CommonUtil.Companion.sessionTimeout();
            String sessionId = Tealeaf.getCurrentSessionId();

            // A gesture goes directly after the last Control in the queue and not at the end. For
            // example, in [Screenview, Control, Layout] it lands at index 2, ahead of the Layout.
            if(message instanceof Gesture){
                boolean addedGesture = false;
                for(int i = getTempMessages(sessionId).size()-1; i >= 0;i--){
                    if(getTempMessages(sessionId).get(i) instanceof Control) {
                        getTempMessages(sessionId).add(i+1,message);
                        addedGesture = true;
                        // Setting i to -1 ends the backward scan after the first Control found
                        // from the end.
                        i = -1;
                    }
                }
                if(!addedGesture){
                    getTempMessages(sessionId).add(message);
                }
            }else if (message instanceof OrientationPlaceHolder) {
                // The placeholder is queued in both branches; lastOPH only keeps the first
                // placeholder that has not yet been resolved.
                if (lastOPH == null) {
                    lastOPH = (OrientationPlaceHolder) message;
                    getTempMessages(sessionId).add(message);
                } else {
                    getTempMessages(sessionId).add(message);
                }

                // Resolution waits ORIENTATION_UPDATE_DELAY ms on the main looper, which gives the
                // device state time to settle before it is read.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        updateOrientation((OrientationPlaceHolder) message);
                    }
                }, ORIENTATION_UPDATE_DELAY);
            }else if (message instanceof Screenview) {
                // Only consecutive Screenviews are compared, because _prevLogicalPageName changes
                // only when a Screenview is queued.
                if(((Screenview) message).getLogicalPageName().equalsIgnoreCase(_prevLogicalPageName)){
                    LogInternal.log("Not added to queue due to " + _prevLogicalPageName + " already in queue. Message not added:"+message.getJSON().toString());
                    return false;
                }else {
                    getTempMessages(sessionId).add(message);
                    _prevLogicalPageName = ((Screenview) message).getLogicalPageName();
                }
            }else{
                getTempMessages(sessionId).add(message);
            }

            // The message is already queued at this point; the null check only guards the log
            // line.
            if(message.getJSON() != null) {
                LogInternal.log("Added to queue:" + message.getJSON().toString());
            }

            return true;
        }catch (Exception e){
            com.tl.uic.util.LogInternal.logException(e, "Tealeaf library error:  Trying to addMessage.");
            return false;
        }
    }

    /**
     * Replaces the layout placeholder in its own session's queue with the finished layout. A null
     * layout removes the placeholder. If the placeholder is gone, the layout is appended to the
     * queue.
     */
    public static Boolean updateMessage(ClientMessageHeader layout, LayoutPlaceHolder layoutPlaceHolder) {
        boolean hasBeenUpdated = false;
        if (layout == null || layoutPlaceHolder == null) {
            // When only the layout is null, the method continues so the placeholder is removed
            // further down.
            LogInternal.log("Unable to add type 10 for  layout is null, might have been garbage collected.", Log.INFO);
            // Without a placeholder there is no session to add the layout to.
            if (layoutPlaceHolder == null) {
                return hasBeenUpdated;
            }
        }

        // A layout that cannot update and still has unmatched webview DCIDs is refused here;
        // delayLayoutWebviewMatch calls this again after it has emptied that map.
        if ((layout instanceof Layout && !((Layout) layout).getCanUpdate() && ((Layout) layout).getWebViewDCIDs().size() > 0)) {
            return hasBeenUpdated;
        }

        if (getTempMessages(layoutPlaceHolder.getSessionId()) != null && getTempMessages(layoutPlaceHolder.getSessionId()).contains(layoutPlaceHolder)) {
            CopyOnWriteArrayList<ClientMessageHeader> temp = getTempMessages(layoutPlaceHolder.getSessionId());
            // Locks the list so the index lookup and the set happen together for callers that lock
            // the same list, such as updateClick.
            synchronized (temp) {
                if(layout == null && temp.contains(layoutPlaceHolder)){
                    getTempMessages(layoutPlaceHolder.getSessionId()).remove(layoutPlaceHolder);
                }else {
                    temp.set(temp.indexOf(layoutPlaceHolder), layout);
                    // Success is confirmed by looking the layout up again, not by assuming the set
                    // worked.
                    hasBeenUpdated = getTempMessages(layoutPlaceHolder.getSessionId()).contains(layout);
                }
            }

        }

        // A null layout is never appended; it only removes the placeholder.
        if (!hasBeenUpdated && layout != null) {
            LogInternal.log("Did not find in queue the placeholder for type 10. Will force into queue");
            hasBeenUpdated = getTempMessages(layoutPlaceHolder.getSessionId()).add(layout);
        }

        flushUpdatedPlaceHolders(hasBeenUpdated);

        return hasBeenUpdated;
    }

    /**
     * Flushes only when something changed and FlushUpdatedPlaceHolders is on; it flushes the
     * current session, not the session of the updated placeholder.
     */
    private static Boolean flushUpdatedPlaceHolders(Boolean doWork) {
        if (doWork && EOCore.getConfigItemBoolean("FlushUpdatedPlaceHolders", TealeafEOLifecycleObject.getInstance())) {
            return delayFlush(Tealeaf.getCurrentSessionId());
        }
        return false;
    }

    /**
     * Builds a separate list of matching messages, so callers can change the live queue while they
     * iterate over the result.
     */
    private static CopyOnWriteArrayList<ClientMessageHeader> getMessagesByType(String sessionId, Class<?> classType){
        CopyOnWriteArrayList<ClientMessageHeader> messageHeader = new CopyOnWriteArrayList<>();
        if (_tempQueue != null && _tempQueue.containsKey(sessionId)) {
            CopyOnWriteArrayList<ClientMessageHeader> queueMessages = _tempQueue.get(sessionId);
            for (ClientMessageHeader msg : queueMessages) {
                if (classType.isInstance(msg)) {
                    messageHeader.add(msg);
                }
            }
        }
        return messageHeader;
    }

    /**
     * When the client state has changed, every orientation placeholder in the current session is
     * replaced by that same ClientState object. If no placeholder is pending, the state is
     * appended. Returns true only when a placeholder was replaced, and false on no change or on an
     * exception.
     */
    public static Boolean updateOrientation(OrientationPlaceHolder oph) {
        boolean hasBeenUpdated = false;
        try {
            ClientState clientState = hasClientStateChanged();

            if (clientState != null) {

                LogInternal.log("updateOrientation clientState:" + clientState.getJSON().toString());

                if(lastOPH == null && oph != null) {
                    lastOPH = oph;
                }

                if(lastOPH != null) {
                    if (getTempMessages(Tealeaf.getCurrentSessionId()) != null) {
                        CopyOnWriteArrayList<ClientMessageHeader> messages = getMessagesByType(Tealeaf.getCurrentSessionId(), OrientationPlaceHolder.class);
                        for (ClientMessageHeader message : messages) {
                            int index = getTempMessages(Tealeaf.getCurrentSessionId()).indexOf(message);
                            // The placeholder may have been flushed or replaced after the list was
                            // copied, so it is skipped.
                            if (index == -1) {
                                continue;
                            }
                            getTempMessages(Tealeaf.getCurrentSessionId()).set(index, clientState);

                            // The Layout right after the placeholder receives the device height,
                            // width and page orientation that were just measured.
                            if (index + 1 < getTempMessages(Tealeaf.getCurrentSessionId()).size() && getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1) instanceof Layout) {
                                ((Layout) getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1)).setDeviceHeight(clientState.getMobileState().getDeviceHeight());
                                ((Layout) getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1)).setDeviceWidth(clientState.getMobileState().getDeviceWidth());
                                ((Layout) getTempMessages(Tealeaf.getCurrentSessionId()).get(index + 1)).setOrientation(clientState.getMobileState().getPageOrientation());
                            }

                            hasBeenUpdated = getTempMessages(Tealeaf.getCurrentSessionId()).contains(clientState);
                            // Cleared after each replacement, so a later placeholder is again
                            // treated as the first one.
                            lastOPH = null;
                        }
                    }

                }else{
                    getTempMessages(Tealeaf.getCurrentSessionId()).add(clientState);
                }
            }
        }catch (Exception e){
            LogInternal.logException(TealeafEOLifecycleObject.getInstance().name(), e);
        }
        return hasBeenUpdated;
    }

    /**
     * Waits ScreenViewUnloadDelay ms and then flushes the session up to its first placeholder. A
     * negative delay only logs and flushes nothing. Returns true in every case.
     */
    public static Boolean delayFlush(final String sessionId) {
        final int delay = EOCore.getConfigItemInt("ScreenViewUnloadDelay", TealeafEOLifecycleObject.getInstance());
        if (delay >= 0) {
            try {
                // The calling thread sleeps only if it is neither the main looper thread nor the
                // thread named JavaBridge, where WebView JavaScript interface calls run. For
                // example, a delay of 500 blocks a worker caller for 500 ms.
                if (Thread.currentThread() != Looper.getMainLooper().getThread() && !"JavaBridge".equals(Thread.currentThread().getName())) {
                    Thread.sleep(delay);
                    flushSessionId(sessionId);
                } else {
                    // On those two threads the wait and flush run on a pool thread, so the caller
                    // returns at once.
                    Executors.newCachedThreadPool().execute(() -> {
                        try {
                            Thread.sleep(delay);
                            flushSessionId(sessionId);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            LogInternal.log("There was an issue getting value from key ScreenViewUnloadDelay TealeafAdvancedConfig.json which should not be " + delay);
        }
        return true;
    }

    /**
     * putIfAbsent makes two threads racing on a new session id share one list; the method returns
     * the list stored in the map.
     */
    private static CopyOnWriteArrayList<ClientMessageHeader> getTempMessages(String sessionId) {
        // Setup local storage
        if (null != _tempQueue && !_tempQueue.containsKey(sessionId)) {
            _tempQueue.putIfAbsent(sessionId, new CopyOnWriteArrayList<>());
        }
        return _tempQueue.get(sessionId);
    }

    /**
     * Applies the type filter and the pinch/swipe clash check, then posts the message, or holds it
     * in _preQueue while Tealeaf is disabled.
     */
    private static Boolean sendMessageToEOCore(String sessionId, ClientMessageHeader message, OrientationData orientationData){
        Boolean hasBeenAdded = false;
        boolean hasGestureIssue = false;
        if(message == null){
            return hasBeenAdded;
        }

        if(!testMessageType(message, false)) {
            return hasBeenAdded;
        }

        if(message instanceof Gesture) {
            Gesture gesture = (Gesture) message;
            // Only a swipe that follows a pinch, or a pinch that follows a swipe, can clash. For
            // example, a swipe at offset 1000 followed by a pinch at 1300 gives a diff of 300,
            // which is under 500, so the pinch is dropped.
            if (gesture.getEventInfo() != null && ("swipe".equals(gesture.getEventInfo().getTlEvent()) || "pinch".equals(gesture.getEventInfo().getTlEvent()))) {

                if (lastGesture != null) {
                    if ("pinch".equals(gesture.getEventInfo().getTlEvent())) {
                        if ("swipe".equals(lastGesture.getEventInfo().getTlEvent())) {
                            long diff = message.getOffset() - lastGesture.getOffset();
                            if (Math.abs(diff) < PINCH_SWIPE_GAP) {
                                hasGestureIssue = true;
                            }
                        }
                    } else if ("swipe".equals(gesture.getEventInfo().getTlEvent())) {
                        if ("pinch".equals(lastGesture.getEventInfo().getTlEvent())) {
                            long diff = message.getOffset() - lastGesture.getOffset();
                            if (Math.abs(diff) < PINCH_SWIPE_GAP) {
                                hasGestureIssue = true;
                            }
                        }
                    }
                }


                // Updated before the drop check, so a dropped gesture becomes the reference for
                // the next one.
                lastGesture = gesture;
                if (hasGestureIssue) {
                    return hasBeenAdded;
                }
            }
        }

        if(Tealeaf.isEnabled()){
            // Held messages are posted before the new one to keep their order, and the pre-queue
            // is cleared whatever each post returned.
            if(_preQueue.size() > 0){
                for(ClientMessageHeader clientMessage: _preQueue){
                    sendPostToEOCore(sessionId, clientMessage, orientationData);
                }
                _preQueue.clear();
            }
            hasBeenAdded = sendPostToEOCore(sessionId, message, orientationData);
        }else{
            hasBeenAdded = _preQueue.add(message);
        }
        return hasBeenAdded;
    }

    /**
     * When a post fails, count is not advanced; for example, if a message stamped 5 fails, the
     * next message is stamped 5 as well.
     */
    private static Boolean sendPostToEOCore(String sessionId, ClientMessageHeader message, OrientationData orientationData){
        // Numbered when posted, so messages held back while disabled keep the order of the post.
        message.setCount(count);
        Boolean hasBeenAdded = EOCore.postMessage(TealeafEOLifecycleObject.getInstance(),
                message, sessionId,
                orientationData);

        if(hasBeenAdded){
            StringBuffer msg = new StringBuffer("SessionId:");
            msg.append(sessionId);
            msg.append(" Added:");
            msg.append(message.getJSON().toString());
            LogInternal.log(msg.toString());
            count++;
        }
        return hasBeenAdded;
    }

    /**
     * Also clears lastGesture, so the pinch/swipe check starts fresh.
     */
    public static void resetCount(){
        count = 1;
        lastGesture = null;
    }

    /**
     * cleanQueue is false here, so unfilled placeholders and everything behind them stay in the
     * queue.
     */
    private static void flushSessionId(String sessionId){
        // local storage
        if (_tempQueue != null && _tempQueue.containsKey(sessionId)) {
            if(!flushTempQueueScreenview(sessionId, false)) return;
        }
    }

    /**
     * Stores the layout for DCID matching and starts the first delayed check with a counter of 0.
     */
    public static void setLayout(Layout layout) {
        _layouts.put(layout.getId(), layout);
        delayLayoutWebviewMatch(layout.getId(), 0);
    }

    /**
     * Schedules a check on the main looper after ScreenViewUnloadDelay ms. The check retries with
     * counter+1 while the layout or its DCID list is missing. It returns false when the delay is
     * invalid or the retry limit is reached, and true when a check is scheduled.
     */
    public static Boolean delayLayoutWebviewMatch(final String parentLayoutId, final int loopCounter) {

        final int delay = EOCore.getConfigItemInt("ScreenViewUnloadDelay", TealeafEOLifecycleObject.getInstance());
        if (delay < 0) {
            LogInternal.log("There was an issue getting value from key ScreenViewUnloadDelay TealeafAdvancedConfig.json which should not be " + delay);
            return false;
        }
        if (loopCounter >= MAX_WEBVIEW_LOOP) { return false; }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Layout lay = _layouts.get(parentLayoutId);
            List<DCID> dcs = _dcids.get(parentLayoutId);
            if (lay == null || dcs == null) {
                LogInternal.log("Waiting for Webview DCID..." + loopCounter);
                delayLayoutWebviewMatch(parentLayoutId, (loopCounter + 1));
            } else {
                Iterator<DCID> iter = dcs.iterator();
                while (iter.hasNext()) {
                    DCID d = iter.next();
                    // A missing DCID or a missing DCID value is written as "dcid-none", so each
                    // matched webview still gets a value.
                    String dcidValue = ((d == null) ? "dcid-none" : ((d.getDcid() == null) ? "dcid-none" : d.getDcid()));

                    // Each matched webview receives its DCID in its current state and is removed
                    // from the pending map, so the map shrinks toward empty.
                    if (d != null && d.getWebviewId() != null && lay.getWebViewDCIDs().get(d.getWebviewId()) != null) {
                        lay.getWebViewDCIDs().get(d.getWebviewId()).getCurrentState().put("dcid", dcidValue);
                        lay.getWebViewDCIDs().remove(d.getWebviewId());
                    }
                }

                // The layout is completed only when every webview has been matched; otherwise it
                // and its DCIDs stay stored.
                if (lay.getWebViewDCIDs().size() == 0) {
                    // Applies only to a layout whose single control is an alert that holds both a
                    // background and an alert entry in its state.
                    if ( lay.getControls().size() == 1 && "alert".equalsIgnoreCase(lay.getControls().get(0).getTlType())   ) {
                        if (lay.getControls().get(0).getCurrentState() != null
                                && lay.getControls().get(0).getCurrentState().get("background") != null
                                && lay.getControls().get(0).getCurrentState().get("alert") != null) {
                            // Convert the nested alert layouts to JSON arrays.
                            lay.getControls().get(0).getCurrentState().put("background", LayoutUtil.getControlsJsonArray((Layout) lay.getControls().get(0).getCurrentState().get("background")));
                            lay.getControls().get(0).getCurrentState().put("alert", LayoutUtil.getControlsJsonArray((Layout) lay.getControls().get(0).getCurrentState().get("alert")));
                        }
                    }

                    // With the webview map now empty, updateMessage accepts the layout even if it
                    // cannot update.
                    updateMessage(lay, lay.getLayoutPlaceHolder());
                    delayFlush(lay.getSessionId());
                    // Both entries are dropped so that a later setLayout or setDCID with the same
                    // id starts over.
                    _layouts.remove(parentLayoutId);
                    _dcids.remove(parentLayoutId);
                }
            }

        }, delay);
        return true;
    }

    /**
     * Ignored while Tealeaf is disabled; otherwise the DCID is added to the list for its parent
     * layout, which is created on first use.
     */
    public static void setDCID(String webviewId, String dcid, String parentLayoutId) {
        if(!Tealeaf.isEnabled()){
            LogInternal.log("Tealeaf is disabled.");
            return;
        }
        if (_dcids.get(parentLayoutId) == null) {
            _dcids.put(parentLayoutId, new ArrayList<DCID>());
        }

        _dcids.get(parentLayoutId).add(new DCID(webviewId, dcid, parentLayoutId));
    }

    /**
     * Returns null when Tealeaf is disabled or when no DCID has been stored for that layout.
     */
    public static List<DCID> getDCID(String parentLayoutId) {
        List<DCID> dcids = null;
        if(!Tealeaf.isEnabled()){
            LogInternal.log("Tealeaf is disabled.");
            return null;
        }
        if(_dcids!=null) {
            dcids = _dcids.get(parentLayoutId);
        }
        return dcids;
    }

    /**
     * Returns the new state when it differs from the previous one by ClientState.equals, and null
     * when it is unchanged or an exception occurs. The event is marked orientationChange for the
     * first state ever seen or when the rotation differs, for example a rotation that goes from 0
     * to 1.
     */
    public static synchronized ClientState hasClientStateChanged(){
        try {
            ClientState result = null;
            ClientState currentClientState = createClientState();

            if (prevClientState == null || !prevClientState.equals(currentClientState)) {
                if (prevClientState != null && currentOrientation != -1 && currentClientState.getMobileState().getOrientation() != currentOrientation) {
                    currentClientState.setEvent(ORIENTATION_CHANGE);
                    LogInternal.log("Orientation changed:" + currentClientState.getMobileState().getOrientation());
                    // Orientation data is refreshed at the same time, so later flushes pass the
                    // new orientation to EOCore.
                    currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
                }
                if (prevClientState == null) {
                    if(currentClientState != null) {
                        currentClientState.setEvent(ORIENTATION_CHANGE);
                        LogInternal.log("Orientation changed:" + currentClientState.getMobileState().getOrientation());
                        currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
                    }
                }
                // The new state becomes the baseline even when only non-orientation fields
                // changed.
                prevClientState = currentClientState;
                currentOrientation = prevClientState.getMobileState().getOrientation();
                result = prevClientState;
            }
            return result;
        }catch(Exception e){
            com.tl.uic.util.LogInternal.logException(e, "Tealeaf library error:  Trying to check hasClientStateChanged.");
        }
        return null;
    }

    /**
     * Reads a fresh snapshot from the environmental data service. If the service is null, the
     * result holds only an empty mobile state and an empty Android state.
     */
    public static ClientState createClientState(){
        ClientState clientState = new ClientState();
        MobileState mobileState = new MobileState();
        AndroidState androidState = new AndroidState();
        if(EOCore.getEnvironmentalDataService() != null) {
            mobileState.setFreeStorage(EOCore.getEnvironmentalDataService().getStorage(StorageType.PHONE_FREE));
            mobileState.setFreeMemory(EOCore.getEnvironmentalDataService().getAvailableMemory());
            if (EOCore.getEnvironmentalDataService().getBatteryReceiver() != null)
                mobileState.setBattery(EOCore.getEnvironmentalDataService().getBatteryReceiver().getValue());
            // With RemoveIp on, both the IPv4 and the IPv6 fields get the configured IpPlaceholder
            // string in place of the device addresses.
            if(EOCore.getConfigItemBoolean("RemoveIp", TealeafEOLifecycleObject.getInstance())) {
                mobileState.setIp(EOCore.getConfigItemString("IpPlaceholder", TealeafEOLifecycleObject.getInstance()));
                mobileState.setIpv6(EOCore.getConfigItemString("IpPlaceholder", TealeafEOLifecycleObject.getInstance()));
            }else {
                mobileState.setIp(EOCore.getEnvironmentalDataService().getIpAddress());
                mobileState.setIpv6(EOCore.getEnvironmentalDataService().getIpv6Address());
            }
            mobileState.setCarrier(EOCore.getEnvironmentalDataService().getCarrier());
            mobileState.setOrientation(EOCore.getEnvironmentalDataService().getRotation());
            mobileState.setPageOrientation(EOCore.getEnvironmentalDataService().getPageOrientation());
            mobileState.setDeviceHeight(EOCore.getEnvironmentalDataService().getDeviceHeight());
            mobileState.setDeviceWidth(EOCore.getEnvironmentalDataService().getDeviceWidth());
            if (EOCore.getEnvironmentalDataService().getConnectionReceiver() != null) {
                mobileState.setConnectionType(EOCore.getEnvironmentalDataService().getConnectionReceiver().getConnectionType());
                mobileState.setNetworkReachability(EOCore.getEnvironmentalDataService().getConnectionReceiver().getNetworkReachability());
            }

            androidState.setKeyboardStateType(EOCore.getEnvironmentalDataService().getKeyboardStateType());
        }
        mobileState.setAndroidState(androidState);
        clientState.setMobileState(mobileState);

        return  clientState;
    }

    /**
     * cleanQueue is true, so every queued message is sent, including unfilled placeholders; the
     * counter and gesture state are then reset and the timeout job is cancelled.
     */
    public static synchronized Boolean terminate(){
        flush(true);
        //clear counter
        resetCount();

        if(_sessionTimeoutJob != null) {
            _sessionTimeoutJob.cancel(null);
        }
        return true;
    }

    /**
     * Flushes every session. Without cleanQueue it stops at the first session whose flush reports
     * false.
     */
    public static Boolean flush(Boolean cleanQueue) {
        if (_tempQueue != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<ClientMessageHeader>> entry : _tempQueue.entrySet()) {
                String key = entry.getKey();
                Boolean hasFlushed = flushTempQueueScreenview(key, cleanQueue);
                if (!cleanQueue && !hasFlushed) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends messages from the head of the queue and removes them. Without cleanQueue it stops at
     * the first MessagePlaceHolder. For example, [Screenview, Control, LayoutPlaceHolder, Gesture]
     * sends the first two and keeps the last two.
     */
    private static Boolean flushTempQueueScreenview(String sessionId, Boolean cleanQueue){
        // A null session id falls back to the current session for the id sent to EOCore.
        String sendSessionId = sessionId == null? Tealeaf.getCurrentSessionId() : sessionId ;
        if (_tempQueue != null) {
            assert sessionId != null;
            if (_tempQueue.get(sessionId) != null && Objects.requireNonNull(_tempQueue.get(sessionId)).size() > 0) {
                // Orientation data is created on first use if no client-state change has set it
                // yet.
                if (currentOrientationData == null) {
                    currentOrientationData = EOCore.getEnvironmentalDataService().createOrientationData();
                }
                List<ClientMessageHeader> messagesToRemove = new ArrayList<>();
                // Locks the map object, the same lock updateGesture holds while it moves a gesture
                // inside a queue.
                synchronized (_tempQueue) {
                    List<ClientMessageHeader> messages = _tempQueue.get(sessionId);
                    assert messages != null;
                    for (ClientMessageHeader message : messages) {
                        if (message instanceof MessagePlaceHolder && !cleanQueue)
                            break;
                        messagesToRemove.add(message);
                    }
                    for (ClientMessageHeader message : messagesToRemove) {
                        sendMessageToEOCore(sendSessionId, message, currentOrientationData);
                    }
                    // The messages are removed only after they have been sent, using the collected
                    // list, so messages added during the send stay queued.
                    Objects.requireNonNull(_tempQueue.get(sessionId)).removeAll(messagesToRemove);
                }
            }
        }
        return true;
    }

    /**
     * Reads the FilterMessageTypes flag, which turns on filtering of messages before they are
     * posted.
     */
    private static Boolean getFilterMessageTypes(){
        return EOCore.getConfigItemBoolean("FilterMessageTypes", TealeafEOLifecycleObject.getInstance());
    }

    /**
     * Reads the AddMessageTypeHeader flag, which turns on filtering when fromPost is true.
     */
    private static Boolean getAddMessageTypeHeader(){
        return EOCore.getConfigItemBoolean("AddMessageTypeHeader", TealeafEOLifecycleObject.getInstance());
    }

    /**
     * Reads MessageTypes, a comma-separated list of allowed type numbers.
     */
    private static String getMessageTypes(){
        return EOCore.getConfigItemString("MessageTypes", TealeafEOLifecycleObject.getInstance());
    }

    /**
     * Filtering applies when fromPost is false and FilterMessageTypes is on, or when fromPost is
     * true and AddMessageTypeHeader is on; otherwise any non-null message passes. A header passes
     * by its own type number. A string passes if any "type" number in it is allowed, so text with
     * no type field fails. Other objects pass.
     */
    public static Boolean testMessageType(Object message, Boolean fromPost){
        if(message == null){
            return false;
        }

        if((getFilterMessageTypes() && !fromPost) || (getAddMessageTypeHeader() && fromPost)){
            // The set is rebuilt only when the config string changes; for example, "1,4,10" gives
            // the keys 1, 4 and 10.
            if(_messageTypes == null || !_messageTypes.equals(getMessageTypes())) {
                _messageTypesSet.clear();
                _messageTypes = getMessageTypes();
                String[] mtypes = _messageTypes.split(",");
                for (int i = 0; i < mtypes.length; i++) {
                    Integer integer = Integer.parseInt(mtypes[i]);
                    _messageTypesSet.put(integer, integer);
                }
            }

            if (message instanceof ClientMessageHeader) {
                if(!_messageTypesSet.containsKey(((ClientMessageHeader) message).getMessageType().getValue())) {
                    return false;
                }
            }

            if(message instanceof String){
                Matcher matcher = typePattern.matcher((String)message);
                while(matcher.find()){
                    String[] type = matcher.group().split(":");
                    if(_messageTypesSet.containsKey(Integer.parseInt(type[1]))) return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the distinct type numbers in ascending order, or null if none are found. For
     * example, types 10, 4 and 10 give the TreeSet [4, 10], and after the brackets are removed the
     * result is "4, 10".
     */
    public static String getMessageTypes(String jsonPost){
        if(jsonPost == null){
            return null;
        }

        String messageTypes = null;
        TreeSet<Integer> messageTypesSet = new TreeSet<>();
        Matcher matcher = typePattern.matcher(jsonPost);
        while(matcher.find()){
            String[] type = matcher.group().split(":");
            messageTypesSet.add(Integer.parseInt(type[1]));
        }

        if(!messageTypesSet.isEmpty()) {
            messageTypes = messageTypesSet.toString();
            messageTypes = messageTypes.replace("[", "");
            messageTypes = messageTypes.replace("]", "");
        }
        return messageTypes;
    }

    /**
     * Returns true if any "fromWeb":true appears in the post, even when "fromWeb":false entries
     * appear as well.
     */
    public static Boolean testHasUICData(String jsonPost){
        boolean hasUICData = false;
        if(jsonPost == null){
            return hasUICData;
        }

        TreeSet<Boolean> fromWebSet = new TreeSet<>();
        Matcher matcher = fromWebPattern.matcher(jsonPost);
        while(matcher.find()){
            String[] type = matcher.group().split(":");
            fromWebSet.add(Boolean.parseBoolean(type[1]));
        }

        if(!fromWebSet.isEmpty() && fromWebSet.contains(true)) {
            hasUICData = true;
        }

        return hasUICData;
    }
    /**
     * Replaces the gesture placeholder in its own session's queue with the finished gesture. If
     * the placeholder belongs to a page other than the current one, the gesture is moved to just
     * after the latest earlier Screenview with that page name. If no such Screenview exists, the
     * placeholder is removed and the gesture is sent straight to EOCore.
     */
    static void updateGesture(Gesture gesture, GesturePlaceHolder gesturePlaceHolder) {
        boolean hasBeenUpdated = false;
        if (gesture == null || gesturePlaceHolder == null) {
            LogInternal.log("Unable to add type 11 for  gesture is null, might have been garbage collected.");
            return;
        }

        String sessionId = gesturePlaceHolder.getSessionId();

        try {
            if (getTempMessages(sessionId) != null && getTempMessages(sessionId).contains(gesturePlaceHolder)) {
                CopyOnWriteArrayList<ClientMessageHeader> temp = getTempMessages(gesturePlaceHolder.getSessionId());
                synchronized (_tempQueue) {
                    if (!gesturePlaceHolder.getScreenViewName().equals(Tealeaf.getCurrentLogicalPageName())) {
                        int holderIndex = temp.indexOf(gesturePlaceHolder);
                        // The backward scan starts just before the placeholder, so the nearest
                        // earlier Screenview for that page wins.
                        for (int i = holderIndex - 1; i >= 0; i--) {
                            Object header = temp.get(i);
                            if (header instanceof Screenview) {
                                if (((Screenview) header).getLogicalPageName().equals(gesturePlaceHolder.getScreenViewName())) {
                                    temp.add(temp.indexOf(header) + 1, gesture);
                                    temp.remove(gesturePlaceHolder);
                                    hasBeenUpdated = true;
                                    break;
                                }
                            }
                        }
                        if (!hasBeenUpdated) {
                            // A successful removal counts as updated even though the gesture
                            // bypasses the queue, so the flush below can still run.
                            hasBeenUpdated = temp.remove(temp.indexOf(gesturePlaceHolder)) != null;
                            sendMessageToEOCore(Tealeaf.getCurrentSessionId(), gesture, currentOrientationData);
                        }
                    } else {
                        temp.set(temp.indexOf(gesturePlaceHolder), gesture);
                        hasBeenUpdated = getTempMessages(sessionId).contains(gesture);
                    }
                }
            }

            // When capture is paused, a gesture that was not placed through its placeholder is
            // dropped.
            if (!hasBeenUpdated && !Tealeaf.isCaptureScreenContentsEnabled()) {
                LogInternal.log("Gesture not added to queue, pause is set for page.");
                return;
            }

            if (gesture != null && !hasBeenUpdated) {
                LogInternal.log("Did not find in queue the placeholder for type 11. Will force into queue");
                hasBeenUpdated = getTempMessages(gesturePlaceHolder.getSessionId()).add(gesture);
            }

            flushUpdatedPlaceHolders(hasBeenUpdated);
        } catch (Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "Tealeaf library error:  Trying to updateGesture.");
        }
    }

    /**
     * Replaces the click placeholder with the control when the control has a target, and otherwise
     * removes the placeholder. Returns false while capture is paused, even if the replacement
     * already happened, and returns null if an exception is thrown.
     */
    protected static Boolean updateClick(Control control, ClickPlaceHolder clickPlaceHolder){
        boolean hasBeenUpdated = false;
        String sessionId = clickPlaceHolder != null ? clickPlaceHolder.getSessionId() : null;
        if(control == null || clickPlaceHolder == null){
            LogInternal.log("Unable to add type 4 for  gesture is null, might have been garbage collected.");
            return false;
        }

        try{
            if(getTempMessages(clickPlaceHolder.getSessionId()) != null && getTempMessages(sessionId).contains(clickPlaceHolder)){
                if(control != null && control.getTarget() != null) {
                    CopyOnWriteArrayList<ClientMessageHeader> temp = getTempMessages(clickPlaceHolder.getSessionId());
                    // Locks the list so the index lookup and the set happen together, matching the
                    // lock used in updateMessage.
                    synchronized (temp) {
                        temp.set(temp.indexOf(clickPlaceHolder), control);
                    }
                    hasBeenUpdated = getTempMessages(clickPlaceHolder.getSessionId()).contains(control);
                }else{
                    getTempMessages(sessionId).remove(clickPlaceHolder);
                }
            }

            if(!Tealeaf.isCaptureScreenContentsEnabled()){
                LogInternal.log("Click not added to queue, pause is set for page.");
                return false;
            }

            // A control with a target is appended only when no placeholder was replaced.
            if(control != null && control.getTarget() != null && !hasBeenUpdated){
                LogInternal.log("Did not find in queue the placeholder for type 4. Will force into queue");
                hasBeenUpdated = getTempMessages(clickPlaceHolder.getSessionId()).add(control);
            }

            flushUpdatedPlaceHolders(hasBeenUpdated);
        }catch (Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "Tealeaf library error:  Trying to updateClick.");
            return null;
        }
        return hasBeenUpdated;
    }

    /**
     * The job returned is the one started by the latest addMessage.
     */
    public static Job getSessionTimeoutJob(){
        return _sessionTimeoutJob;
    }

    /**
     * Refreshed by addMessage only when the previous timeout job was still active, or set directly
     * through setLastUpdateTime.
     */
    public static long getLastUpdateTime(){
        return _lastUpdateTime;
    }

    public static void setLastUpdateTime(long lastUpdateTime){
        _lastUpdateTime = lastUpdateTime;
    }
}
