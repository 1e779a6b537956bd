/*
 * Routes screen transitions for the app. moveActivity picks or builds an Intent from a numeric
 * target index, applies task flags chosen by an action type, attaches the Parameters bundle with
 * orientation and animation settings, and starts the activity for a result keyed by that index.
 * State is shared through the CommonLibHandler and ActivityHistoryManager singletons, which hold
 * back parameters, the global orientation and the stack of open screens. The actionHistoryBack
 * overloads close the top or given screen and store back parameters for the screen below, but
 * leave it open when one or fewer screens remain in history. callerActivity is set by moveActivity
 * and later used by the back methods to post work to the UI thread.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IParameterManageable;
import m.client.android.library.core.view.MainActivity;

/**
 * 프로그램 흐름을 제어하는 클래스 (Controller)
 */
public abstract class AbstractController {
	/**
	 * Holds the index last passed to moveActivity; it starts at the value of the main-screen case.
	 */
	protected int nCurrentActInx = 61442;
	/**
	 * Intent built or kept by the last moveActivity call; case 61443 reuses it unchanged, so an
	 * earlier call must already have set it.
	 */
	Intent intent = null;
	/**
	 * True only when the caller supplied the intent itself (default case). The clear-top and
	 * clear-old action types then read the target class name from the intent's component instead
	 * of from TARGET_URL.
	 */
	private boolean nativeActivity = false;

	static String finishAni;

	/**
	 * Works in three stages: build the intent for nNextActInx, add the flag for actionType, then
	 * attach params and start the activity. Cases 61452 and 61456 start their own activity and
	 * return early, skipping flags and orientation handling. Clear-top may return without starting
	 * anything when the target is already in history.
	 */
	protected void moveActivity(Intent intent, int nNextActInx, int actionType, Activity caller, String aniType,
			Parameters params) {
		Logger.print("nextActivityIdx : " + nNextActInx);
		nCurrentActInx = nNextActInx;
		callerActivity = caller;

		// Reset on every call so that a previous default-case call does not change this call's
		// clear-top or clear-old handling.
		nativeActivity = false;
		switch (nCurrentActInx) {
		// main screen
		case 61442: {
			// With the old-version flag the target is always MainActivity. Otherwise the
			// PARAMETERS string is parsed again as Parameters, and its mcore_activity entry names
			// the class, falling back to BaseActivity when that entry is empty or missing.
			if (CommonLibHandler.getInstance().m_bIsOldVersion) {
				this.intent = new Intent(caller,
						ClassManager.getClass(callerActivity.getApplicationContext(), "MainActivity"));
			} else {
				String pStr = (String) params.getParam("PARAMETERS");
				String targetName = (String) (new Parameters(pStr)).getParam("mcore_activity");

				if (TextUtils.isEmpty(targetName)) {
					this.intent = new Intent(caller,
							ClassManager.getClass(callerActivity.getApplicationContext(), "BaseActivity"));
				} else {
					this.intent = new Intent(caller,
							ClassManager.getClass(callerActivity.getApplicationContext(), targetName));
				}
			}
		}
			break;

		// keeps the previously prepared intent
		case 61443:
			break;

		case 61444: {
			this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			break;
		}

		case 61445: {
			this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			this.intent.setType("video/*");

			break;
		}

		// Uses the system photo picker; case 61469 below allows up to 10 selections and restricts
		// them to images.
		case 61466: {
			this.intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
			break;
		}

		case 61469: {
			this.intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
			this.intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10);
			this.intent.setType("image/*");
			break;
		}

		case 61447: {
			this.intent = new Intent(caller, ClassManager.getClass(caller.getApplicationContext(), "ImageList2Activity"));
			break;

		}
		case 61446: {
			this.intent = new Intent(caller, ClassManager.getClass(caller.getApplicationContext(), "ImageList1Activity"));
			// Media options come from the caller's own parameters, not from params, so the caller
			// must be an AbstractActivity. object is added only when present; the other extras are
			// always put, even when null.
			Parameters parameters = ((AbstractActivity) caller).getParameters();
			String mediaType = (String) parameters.getParam("mediaType");
			String detailmode = (String) parameters.getParam("detailMode");
			String zoomMode = (String) parameters.getParam("zoomMode");
			String columns = (String) parameters.getParam("columns");
			String maxCount = (String) parameters.getParam("maxCount");
			String path = (String) parameters.getParam("path");
			if (parameters.containsKey("object")) {
				String object = (String) parameters.getParam("object");
				this.intent.putExtra("object", object);
			}
			this.intent.putExtra("mediaType", mediaType);
			this.intent.putExtra("detailMode", detailmode);
			this.intent.putExtra("zoomMode", zoomMode);
			this.intent.putExtra("columns", columns);
			this.intent.putExtra("maxCount", maxCount);
			this.intent.putExtra("path", path);
			break;
		}
		// take a picture
		case 61448: {
			this.intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			String TakePhoto_Direction = (String) ((AbstractActivity) caller).getParameters().getParam(
					"TakePhoto_Direction");
			// FRONT selects camera facing 1 and sensor type 2; any other value selects the rear
			// pair, 0 and 1.
			if (TakePhoto_Direction.equals("FRONT")) {
				this.intent.putExtra("camerasensortype", 2);
				this.intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			} else {
				this.intent.putExtra("camerasensortype", 1);
				this.intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
			}

			String szUri = (String) ((AbstractActivity) caller).getParameters().getParam("TakePhoto_URI");

			// With a non-empty TakePhoto_URI, the parent folder is created and a URI from FileUtil
			// is passed as the output with a write grant, so the camera app can write the file
			// there. With an empty string no output target is set.
			if (szUri.length() != 0) {
				File folder = new File(szUri).getParentFile();
				folder.mkdirs();

				Uri uri = FileUtil.getUri(caller, szUri);

				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				this.intent.putExtra("return-data", true);
				this.intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
			break;

		// record a movie
		case 61449: {
			this.intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			String TakePhoto_Direction = (String) ((AbstractActivity) caller).getParameters().getParam(
					"TakeMovie_Direction");
			if (TakePhoto_Direction.equals("FRONT")) {
				this.intent.putExtra("camerasensortype", 2);
				this.intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			} else {
				this.intent.putExtra("camerasensortype", 1);
				this.intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
			}

			String szUri = (String) ((AbstractActivity) caller).getParameters().getParam("TakeMovie_URI");

			// Same as the photo case, except no write-permission flag is added.
			if (szUri.length() != 0) {
				File folder = new File(szUri).getParentFile();
				folder.mkdirs();

				Uri uri = FileUtil.getUri(caller, szUri);
				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				this.intent.putExtra("return-data", true);
			}
		}
			break;

		case 61450:
			this.intent = new Intent(caller, ClassManager.getClass(caller.getApplicationContext(), "AudioRecoderActivity"));
			break;

		case 61454:
			this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			break;

		case 61451: {
			this.intent = new Intent(caller, ClassManager.getClass(caller.getApplicationContext(), "MediaPlayActivity"));
		}
			break;

		case 61464: {
			String url = (String) params.getParam("url");
			this.intent = new Intent(Intent.ACTION_VIEW);
			this.intent.setDataAndType(Uri.parse(url), "audio/*");
			// Clearing params means no PARAMS extra and no orientation defaults are attached
			// below; the view intent carries only the audio URL.
			params = null;
		}
			break;
		case 61455: {
			this.intent = new Intent(caller, ClassManager.getClass(caller.getApplicationContext(), "TransparentActivity"));
			break;
		}
		// open a web url outside the app
		case 61452: {
			String url = (String) params.getParam("url");
			this.intent = new Intent(Intent.ACTION_VIEW);

			// Only URLs starting with "http" (which includes https) are opened externally; any
			// other URL is logged and dropped. The intent starts at once, with no request code,
			// flags or loading progress.
			if (url.startsWith("http")) {
				this.intent.setData(Uri.parse(url));
			} else {
				PLog.e("AbstractController", "URI Schema not found");
				return;
			}
			caller.startActivity(this.intent);
			return;
		}

		// open the class named by TARGET_URL without animation
		case 61456: {
			Class<?> targetClass;
			try {
				// TARGET_URL is tried first as a fully qualified class name; if that lookup
				// throws, ClassManager resolves it instead.
				targetClass = Class.forName((String) params.getParam("TARGET_URL"));
			} catch (Exception e) {
				targetClass = ClassManager.getClass(caller.getApplicationContext(),
						(String) params.getParam("TARGET_URL"));
			}
			this.intent = new Intent(caller, targetClass);
			this.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if (params != null) {
				params.putParam("ANI_TYPE", aniType);
				params.putParam("ACTION_TYPE", String.valueOf(actionType));
				this.intent.putExtra("PARAMS", params);
			}
			caller.startActivityForResult(this.intent, nNextActInx);
			CommonLibUtil.activityAnimation("NONE", caller);
			return;
		}

		default: {
			// 인텐트를 직접 넣으면 처리 하는 부분
			CommonLibHandler.getInstance().willMoveOtherActivity = true;
			this.intent = intent;
			nativeActivity = true;
			break;
		}

		}

		int flag = 0;

		// actionType chooses the flag: 1 single top, 2 new task, 4 reorder to front after dropping
		// the old history entry, 5 clear top. Any other value adds flag 0, which changes nothing.
		switch (actionType) {

		case 2: {
			flag = Intent.FLAG_ACTIVITY_NEW_TASK;
		}
			break;

		// clear top
		case 5: {

			String targetPrev = "";
			if (nativeActivity == true) {
				targetPrev = this.intent.getComponent().getClassName();
			} else {
				// TARGET_URL is trimmed and normalized by Utils.makePath so it can be compared
				// with the screenName of history entries.
				targetPrev = (String) params.getParam("TARGET_URL");
				targetPrev = targetPrev.trim();
				targetPrev = Utils.makePath(targetPrev);

			}

			boolean flagSameActivity = false;
			try {
				// An exception here, for example from an empty history or a top activity that is
				// not an AbstractActivity, is caught and treated as "not the same screen".
				AbstractActivity a = (AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity();
				String compA = a.screenName;

				// 이전 페이지와 호출하고자 하는 페이지가 같을 경우 진행
				if (compA.equals(targetPrev)) {
					flagSameActivity = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If the target is already on top, or the history manager can remove the screens above
			// an earlier instance, nothing new is started: back parameters are stored and only an
			// animation plays. Otherwise SHOULD_REMOVE_ACTS=Y is sent to the new screen and the
			// launch continues.
			if (flagSameActivity || ActivityHistoryManager.getInstance().removeClearTopActivity(targetPrev)) {

				CommonLibHandler.getInstance().setBackParameter((String) params.getParam("PARAMETERS"));
				AbstractActivity a = (AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity();
				a.getParameters().putParam("BK_ANI_TYPE", aniType);

				// if not back activity
				if (flagSameActivity == false && ((a instanceof MainActivity) == false || (a.screenName.equals(targetPrev) == false))) {
					caller.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// activity 이동시의 effect 처리
							// 공통적인 모듈에서 처리 합니다.
							if (aniType != null && aniType.equals("DEFAULT"))
							{
								CommonLibUtil.activityAnimation("SLIDE_RIGHT", caller);
							} else {
								CommonLibUtil.activityAnimation(aniType, caller);
							}

						}
					});
					return;
				}

				caller.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// activity 이동시의 effect 처리
						// 공통적인 모듈에서 처리 합니다.
						if (aniType != null && aniType.equals("DEFAULT"))
						{
							CommonLibUtil.activityAnimation("SLIDE_LEFT", caller);
						} else {
							CommonLibUtil.activityAnimation(aniType, caller);
						}
					}
				});
				return;

			} else {
				params.putParam("SHOULD_REMOVE_ACTS", "Y");
			}
		}
			break;

		// clear old
		case 4: {
			CommonLibHandler.getInstance().setBackParameter((String) params.getParam("PARAMETERS"));
			String targetPrev = "";
			if (nativeActivity == true) {
				targetPrev = this.intent.getComponent().getClassName();
			} else {
				targetPrev = (String) params.getParam("TARGET_URL");
				// 앞 뒤 공백 제거
				targetPrev = targetPrev.trim();
				// Clear-old looks the page up by the file name from the URL, unlike clear-top's
				// makePath.
				targetPrev = Utils.getFileNameFromUrl(targetPrev);
			}

			AbstractActivity a = (AbstractActivity) ActivityHistoryManager.getInstance().getPageInfo(targetPrev, null);

			// An existing instance is removed from history and addClassId is called on it before
			// REORDER_TO_FRONT brings it forward; when none is found, a new instance is launched.
			if (a != null) {
				ActivityHistoryManager.getInstance().removeActivityHistory(a);
				a.addClassId();
			}

			caller.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// activity 이동시의 effect 처리
					// 공통적인 모듈에서 처리 합니다.
					CommonLibUtil.activityAnimation(aniType, caller);
				}
			});
			flag = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		}
			break;

		case 1: {
			flag = Intent.FLAG_ACTIVITY_SINGLE_TOP;
			break;
		}
		}

		this.intent.addFlags(flag);

		if (params != null) {
			String strOrientType = (String) params.getParam("ORIENT_TYPE");

			String strstartpage = (String) params.getParam("IS_START_PAGE");

			// Start pages keep their ORIENT_TYPE as given. For other pages, an empty type takes
			// the global orientation, and DEFAULT is replaced by the global value unless that is
			// also DEFAULT; for example, global PORTRAIT with a page value of DEFAULT gives
			// PORTRAIT.
			if (strstartpage != null && Boolean.parseBoolean(strstartpage) == true) {
			} else {
				if (strOrientType == null || strOrientType.equals("")) {
					strOrientType = CommonLibHandler.getInstance().g_Orientation;
					params.putParam("ORIENT_TYPE", strOrientType);
				} else {
					if ((CommonLibHandler.getInstance().g_Orientation
							.equalsIgnoreCase("DEFAULT")==false)
							&& strOrientType.equalsIgnoreCase("DEFAULT")) {
						strOrientType = CommonLibHandler.getInstance().g_Orientation;
						params.putParam("ORIENT_TYPE", strOrientType);
					}
				}
			}

			params.putParam("ANI_TYPE", aniType);
			params.putParam("ACTION_TYPE", String.valueOf(actionType));
			this.intent.putExtra("PARAMS", params);

		}
		// Sends the caller's current orientation so the next screen can compare it with its own.
		this.intent.putExtra("PRE_ACT_ORI", caller.getResources().getConfiguration().orientation);
		CommonLibUtil.showLoadingProgress(caller);
		caller.startActivityForResult(this.intent, nNextActInx);

		if (caller instanceof AbstractActivity) {
			AbstractActivity a = (AbstractActivity) caller;

			// This is the caller's own ACTION_TYPE, set when the caller was opened, so a screen
			// opened with type 3 leaves history as soon as it launches the next one.
			String actType = (String) a.getParameters().getParam("ACTION_TYPE");
			if (actType != null) {
				// 3: no history
				if (Integer.parseInt(actType) == 3) {
					ActivityHistoryManager.getInstance().removeActivity(caller);
					Logger.i("NO HISTORY ACTION");
				}
			}
		}
	}

	public abstract void actionMoveActivity(int nNextActInx, int actionType, Activity caller, String aniType,
			Parameters params);

	public abstract void actionMoveActivity(int nNextActInx, int actionType, Activity caller, String aniType,
			Parameters params, String orientType);

	/**
	 * <pre>
	 * 설명
	 * 		현재 페이지에서 호출한 페이지로 이동하며 값을 보냄
	 * 
	 * @param caller
	 * @param params
	 * @param aniType	애니메이션 타입
	 * 
	 * </pre>
	 * 
	 */
	public void actionHistoryBack(final Activity caller, final Parameters params, final String aniType, int out_enter,
			int in_exit) {
		((IParameterManageable) caller).getParameters().putParam("BK_ANI_TYPE", aniType);
		// The result and the back parameter are stored before the history check, so they are
		// updated even when the last page stays open. This overload finishes on the calling thread
		// and applies the given transition resources.
		caller.setResult(Activity.RESULT_OK, null);

		CommonLibHandler.getInstance().setBackParameter(params.getParamString());

		int historyCount = ActivityHistoryManager.getInstance().getActivityHistoryCount();
		if (historyCount <= 1) {
			Logger.e("last page");
			return;
		}

		caller.finish();
		caller.overridePendingTransition(out_enter, in_exit);
	}

	/**
	 * <pre>
	 * 설명
	 * 		현재 페이지에서 호출한 페이지로 이동하며 값을 보냄
	 * 
	 * @param parameters
	 * @param aniType	애니메이션 타입
	 * 
	 * </pre>
	 * 
	 */
	public void actionHistoryBack(final Parameters params, final String aniType) {

		// Acts on the top of history rather than on a passed activity, and finishes it on the UI
		// thread through callerActivity.
		final Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
		((IParameterManageable) activity).getParameters().putParam("BK_ANI_TYPE", aniType);

		activity.setResult(Activity.RESULT_OK, null);

		CommonLibHandler.getInstance().setBackParameter(params.getParamString());

		int historyCount = ActivityHistoryManager.getInstance().getActivityHistoryCount();
		if (historyCount <= 1) {
			Logger.e("last page");
			return;
		}

		callerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				activity.finish();
				CommonLibUtil.activityAnimation(aniType, activity);
			}
		});
	}

	/**
	 * 
	 * <pre>
	 * 설명
	 *  	현재 페이지에서 호출한 페이지로 이동하며 값을 보냄
	 * 
	 * @param param
	 * @param aniType   애니메이션 타입
	 * 
	 * </pre>
	 */
	public void actionHistoryBack(final String param, final String aniType) {

		// Unlike the Parameters overload, this one sets an empty Intent as the result and stores
		// the raw parameter string; DEFAULT maps to SLIDE_RIGHT.
		final Activity activity = ActivityHistoryManager.getInstance().getTopActivity();
		((IParameterManageable) activity).getParameters().putParam("BK_ANI_TYPE", aniType);

		Intent resultData = new Intent();
		activity.setResult(Activity.RESULT_OK, resultData);

		CommonLibHandler.getInstance().setBackParameter(param);

		int historyCount = ActivityHistoryManager.getInstance().getActivityHistoryCount();
		if (historyCount <= 1) {
			Logger.e("last page");
			return;
		}

		callerActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
				if (aniType.equals("DEFAULT")) {
					CommonLibUtil.activityAnimation("SLIDE_RIGHT", activity);
				} else
					CommonLibUtil.activityAnimation(aniType, activity);
			}
		});
	}

	public void actionHistoryBack(final Activity activity, final String param, final String aniType) {
		((IParameterManageable) activity).getParameters().putParam("BK_ANI_TYPE", aniType);

		final Intent resultData = new Intent();
		activity.setResult(Activity.RESULT_OK, resultData);

		CommonLibHandler.getInstance().setBackParameter(param);

		int historyCount = ActivityHistoryManager.getInstance().getActivityHistoryCount();
		if (historyCount <= 1) {
			Logger.e("last page");
			return;
		}

		// If moveActivity has never run, the top activity is used to post the finish. DEFAULT
		// becomes SLIDE_RIGHT only when m_iDefaultAnimation is 1.
		if (callerActivity == null) {
			Logger.i("caller activity historyback [0x01]");
			callerActivity = ActivityHistoryManager.getInstance().getTopActivity();
		}

		if (callerActivity != null) {
			Logger.i("caller activity historyback");
			callerActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						Logger.i("activity finish");
						activity.finish();
						if (aniType.equals("DEFAULT") && CommonLibHandler.getInstance().m_iDefaultAnimation == 1) {
							CommonLibUtil.activityAnimation("SLIDE_RIGHT", activity);
						} else
							CommonLibUtil.activityAnimation(aniType, activity);
					}
				}
			});
		}
	}

	/**
	 * Set by moveActivity and read by the actionHistoryBack overloads to reach the UI thread.
	 */
	private Activity callerActivity = null;

}
