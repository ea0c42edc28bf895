/*
 * Holds the app user's session. updateUserInfo sets the cookie on the HTTP helper, points the file
 * helper's private cache at the user's name or identifier, and writes the info as JSON.
 * tryAuthenticate later reads that file back to restore the same state. An in-memory invalid flag
 * overrides everything until the next update or logout, and logoutAndClean clears preferences,
 * cookie, cache path and file. getDeviceId is separate and keeps its id in external storage.
 */
package com.qualeto.android.model.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.UUID;

@Singleton
public class BaseUserService {
	public static final String APP_USER_INFO_FILENAME = "app_user_info";
	private static final String DEVICE_ID_FILENAME = "libs/com.qualeto.android.deviceId.db";
	private static final Logger logger = new Logger(BaseUserService.class);

	/**
	 * Set only from info that carries a user; this alone decides isLoggedIn.
	 */
	private LoginUserInfo cachedLoginUserInfo;
	/**
	 * While true, checkAuthentication fails, isLoggedIn is false and getLoginUserInfo returns
	 * null.
	 */
	private boolean userInfoInvalid;

	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private PreferencesHelper prefHelper;
	private NetworkHelper networkHelper;
	private JacksonMapper jacksonMapper;

	@Inject
	public BaseUserService(HttpHelper httpHelper, FileHelper fileHelper,
			PreferencesHelper prefHelper, NetworkHelper networkHelper,
			JacksonMapper jacksonMapper) {
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.prefHelper = prefHelper;
		this.networkHelper = networkHelper;
		this.jacksonMapper = jacksonMapper;
	}

	public void logoutAndClean() {
		cachedLoginUserInfo = null;
		userInfoInvalid = false;

		prefHelper.removeAll();
		httpHelper.setCookie(null);
		fileHelper.setPrivateCachePath(null);
		fileHelper.delete(APP_USER_INFO_FILENAME, false);
	}

	public void markUserInfoInvalid() {
		userInfoInvalid = true;
	}

	public boolean isUserInfoInvalid() {
		return userInfoInvalid;
	}

	public void updateUserInfo(AppUserInfo userInfo) throws IOException {
		userInfoInvalid = false;
		httpHelper.setCookie(userInfo.getCookie());

		// Info with a user uses the user's name as the cache path and becomes the cached login;
		// other info uses its identifier and leaves the cached login unchanged.
		if (userInfo instanceof LoginUserInfo
				&& ((LoginUserInfo) userInfo).getUser() != null) {
			LoginUserInfo loginUserInfo = (LoginUserInfo) userInfo;
			fileHelper.setPrivateCachePath(loginUserInfo.getUser().getName());
			cachedLoginUserInfo = loginUserInfo;
		} else {
			fileHelper.setPrivateCachePath(userInfo.getIdentifier());
		}

		// The file is written last, so if it throws IOException the cookie, cache path and cached
		// login are already updated.
		fileHelper.write(jacksonMapper.toJson(userInfo), APP_USER_INFO_FILENAME,
				false);
	}

	/**
	 * The invalid flag is checked first; a cookie already held counts as authenticated; otherwise
	 * the stored file is tried.
	 */
	public boolean checkAuthentication() {
		if (isUserInfoInvalid()) {
			return false;
		} else if (httpHelper.getCookie() == null) {
			return tryAuthenticate();
		} else {
			return true;
		}
	}

	public boolean tryAuthenticate() {
		try {
			// Restores the state updateUserInfo set up, with no network call; a parse failure is
			// rethrown unchecked.
			LoginUserInfo userInfo = fileHelper.read(APP_USER_INFO_FILENAME,
					LoginUserInfo.class);

			// no stored cookie means nothing to authenticate with
			if (userInfo.getCookie() == null) {
				return false;
			}

			httpHelper.setCookie(userInfo.getCookie());

			MobileUser user = userInfo.getUser();
			if (user != null) {
				fileHelper.setPrivateCachePath(user.getName());

				cachedLoginUserInfo = userInfo;
			} else {
				fileHelper.setPrivateCachePath(userInfo.getIdentifier());
			}

			return true;
		} catch (JacksonMapper.JacksonException e) {
			logger.d(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Needs a valid cached login, since getLoginUserInfo returns null when invalid or not logged
	 * in and setUser would then throw.
	 */
	public void updateUser(MobileUser user) throws IOException {
		LoginUserInfo info = getLoginUserInfo();
		info.setUser(user);
		updateUserInfo(info);
	}

	public boolean isLoggedIn() {
		return !isUserInfoInvalid() && cachedLoginUserInfo != null;
	}

	public LoginUserInfo getLoginUserInfo() {
		return isUserInfoInvalid() ? null : cachedLoginUserInfo;
	}

	public AppUserInfo getAppUserInfo() {
		try {
			AppUserInfo userInfo = fileHelper.read(APP_USER_INFO_FILENAME,
					AppUserInfo.class);
			// Stored info without a cookie counts as no user info.
			if (userInfo.getCookie() == null) {
				return null;
			}
			return userInfo;
		} catch (JacksonMapper.JacksonException e) {
			logger.d(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries the id stored in external storage, then the MD5 hex of the MAC address, then a random
	 * UUID; a newly derived id is written back so later calls return the same value.
	 */
	public String getDeviceId() {
		String deviceId = null;
		try {
			deviceId = fileHelper.readFromExternalStorage(DEVICE_ID_FILENAME);
		} catch (IOException e) {
			// ignore exceptions, deviceId will still be null
		}

		if (deviceId == null) {
			deviceId = Utils.getMD5Hex(networkHelper.getMacAddress());
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				if (!fileHelper.isExtStorageAvailable()) {
					// mark ids generated while external storage is unavailable
					deviceId = "#" + deviceId;
				}
			}

			try {
				fileHelper.writeToExternalStorage(deviceId, DEVICE_ID_FILENAME);
			} catch (IOException e) {
				logger.e("Fail to save deviceId: " + deviceId, e);
			}
		}

		return deviceId;
	}

	public static final class LoginUserInfo extends AppUserInfo {
		private MobileUser user;
		private String email;

		LoginUserInfo() {
		}

		public LoginUserInfo(MobileUser user, String email, String cookie,
				String identifier) {
			super(cookie, identifier);
			this.user = user;
			this.email = email;
		}

		public MobileUser getUser() {
			return user;
		}

		public void setUser(MobileUser user) {
			this.user = user;
		}

		public String getEmail() {
			return email;
		}

		/**
		 * A login without an email counts as a foreign user.
		 */
		public boolean isForeignUser() {
			return email == null;
		}
	}

	public static class AppUserInfo {
		private String cookie;
		private String identifier;

		AppUserInfo() {
		}

		public AppUserInfo(String cookie, String identifier) {
			super();
			this.cookie = cookie;
			this.identifier = identifier;
		}

		/**
		 * Package-private, so only code in this package can read the cookie.
		 */
		String getCookie() {
			return cookie;
		}

		public void setCookie(String cookie) {
			this.cookie = cookie;
		}

		public String getIdentifier() {
			return identifier;
		}
	}
}
