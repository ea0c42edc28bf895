/*
 * Drives single sign-on through the installed Weibo client. authorize binds to the client's remote
 * SSO service and asks it which package and activity handle login. It then launches that activity
 * for a result, but only if the activity's signing certificate matches the embedded one. The
 * launch target is kept in static fields shared by every instance, so startSingleSignOn depends on
 * onServiceConnected having filled them first. A failure at any step ends in the listener's
 * onCancel, and the host activity must pass its onActivityResult data to authorizeCallback, which
 * turns the returned extras into onError or onComplete.
 */
package com.qualeto.android.model.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;

import com.sina.sso.RemoteSSO;
import com.qualeto.android.R;
import com.qualeto.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SinaSSOHelper {
	private static final Logger logger = new Logger(SinaSSOHelper.class);

	/**
	 * Expected signing certificate in the same hex text form that Signature.toCharsString
	 * produces, compared as an exact string.
	 */
	private static final String WEIBO_SIGNATURE = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";

	/**
	 * Filled from the remote service in onServiceConnected; being static, the latest answer is
	 * seen by every instance.
	 */
	private static String ssoPackageName;
	private static String ssoActivityName;

	private Activity activity;
	/**
	 * Set by authorize and read by the service callbacks and by authorizeCallback, so authorize
	 * must run before either of them.
	 */
	private SinaSSOAuthListener authlistener;

	public SinaSSOHelper(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Builds an explicit intent for the SSO activity and starts it only after the signature check
	 * passes; true means just that the activity was launched, not that login succeeded.
	 */
	private boolean startSingleSignOn() {
		boolean didSucceed = true;
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);

		intent.putExtra("appKey", "YOUR_APP_KEY");
		intent.putExtra("redirectUri", "http://www.redirect.example");

		if (!validateAppSignatureForIntent(activity, intent)) {
			didSucceed = false;
		} else {
			try {
				// The request code is a resource id, so the host's onActivityResult must match
				// this same id before forwarding to authorizeCallback.
				activity.startActivityForResult(intent,
						R.id.request_code_sina_main_tab_activity);
			} catch (ActivityNotFoundException e) {
				didSucceed = false;
			}
		}

		return didSucceed;
	}

	/*
	 * 判断目标Activity的签名是否与新浪微博App的签名相一致。
	 */
	private boolean validateAppSignatureForIntent(Activity activity,
			Intent intent) {
		// Returns true only if some signature of the package owning the resolved activity equals
		// WEIBO_SIGNATURE; an unresolvable intent, or a package that disappears between resolution
		// and lookup, gives false.
		boolean validated = false;
		// Resolve the activity this intent targets.
		PackageManager pm = activity.getPackageManager();
		ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);

		// 如果目标Activity存在
		if (resolveInfo != null) {
			ActivityInfo resolved = resolveInfo.activityInfo;
			String packageName = resolved.packageName;
			try {
				final PackageInfo info = pm.getPackageInfo(packageName,
						PackageManager.GET_SIGNATURES);

				// 遍历签名，看是否与新浪微博的签名相同。
				for (Signature signature : info.signatures) {
					// A package can carry several signatures, and one exact match is enough.
					if (WEIBO_SIGNATURE.equals(signature.toCharsString())) {
						validated = true;
						break;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		} else {
			return false;
		}

		return validated;
	}

	public void authorize(SinaSSOAuthListener listener) {
		this.authlistener = listener;
		// Binding is asynchronous: authorize returns right after the bind request, and the whole
		// flow continues in onServiceConnected.
		boolean bindSucced = bindRemoteSSOService(new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				RemoteSSO remoteSSOservice = RemoteSSO.Stub
						.asInterface(service);

				try {
					// 获取注册的新浪微博 ssoactivity 包名和类名
					ssoPackageName = remoteSSOservice.getPackageName();
					ssoActivityName = remoteSSOservice.getActivityName();
				} catch (RemoteException e) {
					logger.e(e);
					// The connection is released before reporting cancel, so a failed remote call
					// does not leave the service bound.
					activity.getApplication().unbindService(this);
					authlistener.onCancel();
					return;
				}

				// The service is only needed to learn the target, so it is unbound right after the
				// launch attempt, whether or not the launch succeeded.
				boolean singleSignOnStarted = startSingleSignOn();

				// Unbind once the service is no longer needed.
				activity.getApplication().unbindService(this);

				if (!singleSignOnStarted) {
					authlistener.onCancel();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Losing the connection is also reported as a cancellation.
				authlistener.onCancel();
			}
		});

		// bindService returns false when nothing handles the action, for example when the client
		// is not installed; no callback will follow, so cancel is reported here.
		if (!bindSucced) {
			authlistener.onCancel();
		}
	}

	private boolean bindRemoteSSOService(ServiceConnection conn) {
		Context context = activity.getApplicationContext();
		// An implicit intent, resolved by action name to whichever app exports the service.
		Intent i = new Intent("com.sina.weibo.remotessoservice");
		return context.bindService(i, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Only RESULT_OK produces a listener call; other result codes are ignored, and requestCode is
	 * not checked here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			String error = data.getStringExtra("error");
			if (error != null) {
				// Either denial code becomes a fixed message; other errors get their description
				// appended, e.g. error "invalid_request" with description "bad key" becomes
				// "invalid_request:bad key".
				if (error.equals("access_denied")
						|| error.equals("OAuthAccessDeniedException")) {

					authlistener.onError("Login canceled by user.");
				} else {
					String description = data.getStringExtra("error_description");
					if (description != null) {
						error = error + ":" + description;
					}

					authlistener.onError(error);
				}
			} else {
				// On success the access token, the expiry parsed to Long from the expires_in
				// string, and the refresh token are passed on in one map; Long.valueOf throws
				// NumberFormatException if expires_in is absent or not numeric.
				Map<String, Object> accessParams = new HashMap<String, Object>();
				accessParams.put("accessToken",
						data.getStringExtra("access_token"));
				accessParams.put("expire",
						Long.valueOf(data.getStringExtra("expires_in")));
				accessParams.put("refreshToken",
						data.getStringExtra("refresh_token"));
				authlistener.onComplete(accessParams);
			}
		}
	}
}
