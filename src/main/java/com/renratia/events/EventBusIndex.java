/*
 * Gives EventBus a precomputed map from each subscriber class to the handler methods and event
 * types it declares, so registration can skip scanning for annotated methods. The static block
 * fills the map once when the class loads, and getSubscriberInfo is then a plain lookup. Several
 * classes listen for OnLifecycleEvent, so one post of it reaches every registered instance of
 * those classes.
 */
package com.renratia.events;

import com.renratia.NativeBridge;
import com.renratia.activity.RenraTiaGameActivity;
import com.renratia.activity.tasks.PermissionsFragment;
import com.renratia.video.VideoPlayer;
import com.renratia.view.TocaWebView;
import com.renratia.xwalk.WebView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Each name must match a declared method taking exactly that event type, because EventBus
        // resolves these methods by name when the class registers and throws if one is absent. The
        // true flag lets it also check superclasses.
        putIndex(new SimpleSubscriberInfo(WebView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvents", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(RenraTiaGameActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("removeOverlay", Events.RemoveOverlayEvent.class),
            new SubscriberMethodInfo("pauseUnity", Events.PauseUnityEvent.class),
            new SubscriberMethodInfo("resumeUnity", Events.ResumeUnityEvent.class),
            new SubscriberMethodInfo("onCrossPromoEvent", Events.CrossPromoEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(NativeBridge.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(PermissionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onActivityResult", Events.OnActivityResultEvent.class),
            new SubscriberMethodInfo("onRequestPermissionsResult", Events.OnRequestPermissionsResultEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(VideoPlayer.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onConfigurationChanged", Events.OnConfigurationChangedEvent.class),
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(TocaWebView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onLifecycleEvent", Events.OnLifecycleEvent.class),
        }));

    }

    /**
     * Entries are keyed by subscriber class, so a second entry for the same class would replace
     * the first.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Returns null for a class not listed above, in which case EventBus finds that class's
        // methods by reflection instead.
        return SUBSCRIBER_INDEX.get(subscriberClass);
    }
}
