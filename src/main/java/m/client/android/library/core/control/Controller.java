package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import m.client.android.library.core.common.Parameters;

/**
 * The app's controller: moves between screens as AbstractController describes.
 */
public class Controller extends AbstractController {
    private static Controller instance;

    public static synchronized Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    @Override
    public void actionMoveActivity(int nNextActInx, int actionType, Activity caller, String aniType, Parameters params) {
        moveActivity(null, nNextActInx, actionType, caller, aniType, params);
    }

    @Override
    public void actionMoveActivity(int nNextActInx, int actionType, Activity caller, String aniType, Parameters params,
            String orientType) {
        if (params == null) {
            params = new Parameters();
        }
        params.putParam("ORIENT_TYPE", orientType);
        moveActivity(null, nNextActInx, actionType, caller, aniType, params);
    }

    /**
     * Starts the given intent (an index that names no screen of the controller) as a screen of the
     * app, recorded as the caller's move so that actionHistoryBack returns to the caller.
     */
    public void actionMoveActivity(Intent intent, int requestCode, int actionType, Activity caller, String aniType,
            Parameters params) {
        moveActivity(intent, requestCode, actionType, caller, aniType, params);
    }
}
