package lock.app.core.common.util;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands activity results on to the pages of the home screen, which subscribe on the default
 * EventBus.
 */
public class ActivityResultBus {

    private static final ActivityResultBus instance = new ActivityResultBus();

    public static ActivityResultBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
