/*
 * Provides the fresh data for a ReadAndUpdateTask cache entry: the logged-in user's full
 * followings list, gathered by requesting every page of "user/list/followings" for that user's
 * name. The cache type, handler, entry name and privacy flag are passed straight to the
 * superclass. Load failures show a toast.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.util.ReadAndUpdateTask;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class LoadFollowingsTask extends ReadAndUpdateTask<List<MobileUserInfo>> {
    @Inject
    private JacksonMapper jacksonMapper;

    protected LoadFollowingsTask(Context context,
            TypeReference<List<MobileUserInfo>> cacheTypeRef, Handler handler, String cacheEntry,
            boolean privateData) {
        super(context, cacheTypeRef, handler, cacheEntry, privateData);
    }

    @Override
    protected List<MobileUserInfo> getNew() throws IOException {
        List<MobileUserInfo> followings = new ArrayList<MobileUserInfo>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("u", userService.getLoginUserInfo().getUser().getName());
        // Starting at 1 guarantees the first request. Each response then replaces the count, so a
        // pageCount of 3 requests p = 0, 1 and 2, while 0 stops after the first page.
        int pageCount = 1;
        for (int i = 0; i < pageCount; i++) {
            // The same map is reused, so only "p" changes between requests and "u" stays the same.
            params.put("p", i);
            JsonNode followingsResult = httpHelper.get(
                    "user/list/followings", params);
            pageCount = jacksonMapper
                    .fromJson(followingsResult, Integer.class, "pageCount");
            followings.addAll(jacksonMapper
                    .fromJson(
                            followingsResult,
                            new TypeReference<ArrayList<MobileUserInfo>>() {
                            }, "userRelations"));
        }
        return followings;
    }

    @Override
    protected void processOwnException(Exception e) throws RuntimeException {
        ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
    }
}
