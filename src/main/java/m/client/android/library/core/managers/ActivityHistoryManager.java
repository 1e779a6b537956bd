package m.client.android.library.core.managers;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

/**
 * The open screens of the app, oldest first; the last one is on top.
 */
public class ActivityHistoryManager {
    private static ActivityHistoryManager instance;

    private final List<Activity> history = new ArrayList<Activity>();

    public static synchronized ActivityHistoryManager getInstance() {
        if (instance == null) {
            instance = new ActivityHistoryManager();
        }
        return instance;
    }

    /**
     * Adds a screen on top, unless it is already in the history.
     */
    public synchronized void addActivity(Activity activity) {
        if (!history.contains(activity)) {
            history.add(activity);
        }
    }

    public synchronized Activity getTopActivity() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    public synchronized int getActivityHistoryCount() {
        return history.size();
    }

    /**
     * Takes a screen out of the history and closes it.
     */
    public void removeActivity(Activity activity) {
        synchronized (this) {
            history.remove(activity);
        }
        activity.finish();
    }

    /**
     * Takes a screen out of the history and leaves it open.
     */
    public synchronized void removeActivityHistory(AbstractActivity activity) {
        history.remove(activity);
    }

    /**
     * Closes every screen above the newest one of that page, which then is on top. Returns false,
     * closing nothing, when no open screen shows that page.
     */
    public boolean removeClearTopActivity(final String screenName) {
        List<Activity> above;
        synchronized (this) {
            int index = indexOf(screen -> screenName.equals(screen.screenName));
            if (index < 0) {
                return false;
            }
            above = new ArrayList<Activity>(history.subList(index + 1, history.size()));
            history.removeAll(above);
        }
        for (Activity activity : above) {
            activity.finish();
        }
        return true;
    }

    /**
     * The newest open screen of that page, compared by file name, and, when classId is given,
     * with that class id; null when there is none.
     */
    public synchronized Activity getPageInfo(String screenName, final String classId) {
        final String fileName = Utils.getFileNameFromUrl(screenName);
        int index = indexOf(screen -> fileName.equals(Utils.getFileNameFromUrl(String.valueOf(screen.screenName)))
                && (classId == null || classId.equals(String.valueOf(screen.getClassId()))));
        return index < 0 ? null : history.get(index);
    }

    private int indexOf(Predicate<AbstractActivity> match) {
        for (int i = history.size() - 1; i >= 0; i--) {
            Activity activity = history.get(i);
            if (activity instanceof AbstractActivity && match.test((AbstractActivity) activity)) {
                return i;
            }
        }
        return -1;
    }
}
