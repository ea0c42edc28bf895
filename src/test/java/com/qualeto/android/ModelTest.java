/*
 * Checks two ways the app's model gets filled. The first is a JSON answer from the server, bound
 * through HttpHelper and JacksonMapper by picking out one named field. The second is the login
 * that BaseUserService saved, read back after the in-memory cookie has been cleared. The first
 * test drives a failed login and then a comment list. The second test writes a LoginUserInfo and
 * then authenticates from what was stored.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.activity.domain.CommentListType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.BaseUserService.LoginUserInfo;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

/** The model bound from the server's answers and from the saved login, as the app reads them. */
public class ModelTest extends AppTestBase {

    @Test
    public void serverAnswersBindByFieldNameAndAnAbsentFieldIsNull() throws Exception {
        HttpHelper http = inject(HttpHelper.class);
        JacksonMapper mapper = inject(JacksonMapper.class);
        Map<String, Object> params = new HashMap<>();
        params.put("email", "reader@example.com");
        params.put("password", "wrong");
        // A wrong password gets an answer with a text under msg and no loginUser field, so binding
        // that absent field yields null instead of throwing.
        JsonNode failed = http.post("login", params);
        assertNull(mapper.fromJson(failed, MobileUser.class, "loginUser"));
        assertEquals("邮箱或密码错误", mapper.fromJson(failed, String.class, "msg"));

        // The URL is the QUALETO list prefix followed by the item id. The anonymous TypeReference
        // keeps the generic element type, so each entry of the comments field binds as a
        // MobileCommentDetail.
        List<MobileCommentDetail> comments = http.get(CommentListType.QUALETO.getUrl() + "a101",
                new HashMap<String, Object>(), new TypeReference<List<MobileCommentDetail>>() {
                }, "comments");
        assertEquals(4, comments.size());
        MobileComment newest = comments.get(0).getComment();
        assertEquals("@小读者:谢谢！", newest.getContent());
        assertEquals("微博达人", newest.getUser().getScreenName());
        assertEquals("m2", newest.getRepliedCommentId());
        assertEquals("新款折叠屏手机上手体验", newest.getItem().getMetadata());
        // The expected time is now minus 30 × 60000 ms, which is 30 minutes. The 60000 ms
        // tolerance lets the clock move between the server's answer and this check.
        assertEquals(System.currentTimeMillis() - 30 * 60000, newest.getCommentTime().getTime(), 60000);
        assertEquals(2, comments.get(3).getLikeCount());
    }

    @Test
    public void theSavedLoginIsReadBackWhole() throws Exception {
        BaseUserService users = inject(BaseUserService.class);
        MobileUser user = new MobileUser("u1", "reader", "小读者", "u1.png", "喜欢读新闻", false);
        LoginUserInfo saved = new LoginUserInfo(user, "reader@example.com", "uid=\"t0k3n\"; Path=/", "device-1");
        users.updateUserInfo(saved);
        inject(HttpHelper.class).setCookie(null); // as after a restart: only the file is left
        // Authentication has to succeed from the saved file alone. The cookie assertion below
        // shows that the saved cookie string is put back into HttpHelper.
        assertTrue(users.tryAuthenticate());
        LoginUserInfo read = users.getLoginUserInfo();
        // A different object shows the info was rebuilt from storage, not returned as the instance
        // that was passed in.
        assertNotSame(saved, read);
        // MobileUser is compared through toString, not equals.
        assertEquals(user.toString(), read.getUser().toString());
        assertEquals("reader@example.com", read.getEmail());
        assertEquals("device-1", read.getIdentifier());
        assertEquals("uid=\"t0k3n\"; Path=/", inject(HttpHelper.class).getCookie());
    }
}
