/*
 * Exercises the VK wrapper with no game started: one test sends two requests that cannot succeed
 * and waits until both report failure, and the other reads users out of JSON answers.
 */
package com.torromex.rupee;

import android.os.Looper;

import com.torromex.rupee.model.socialCore.Callback;
import com.torromex.rupee.model.socialCore.ObjectCallback;
import com.torromex.rupee.model.socialCore.Post;
import com.torromex.rupee.model.socialCore.SocialVk;
import com.torromex.rupee.model.socialCore.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** VK requests without the game: a failed one reaches its caller's failure path; VK users as read from VK's answers. */
@RunWith(RobolectricTestRunner.class)
public class VkRequestTest {
    @Test
    public void aFailedVkRequestReachesItsCallersFailurePath() {
        SocialVk vk = SocialVk.init(RuntimeEnvironment.getApplication());
        List<Exception> failures = new ArrayList<>();
        // onSuccess throws so that a success fails the test at once, and only onFail adds to the
        // list, so its size counts the failed requests.
        vk.getUserInfo(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                throw new AssertionError("no VK server here");
            }

            @Override
            public void onFail(Exception e) {
                failures.add(e);
            }
        });
        vk.post(new Post(null, "text", null, null, null), 1, callback(failures));
        // Failures may come back on other threads or through main-looper tasks, so each round
        // advances the main looper by 50 ms and sleeps 20 ms of real time, at most 200 rounds,
        // stopping once both failures are in.
        for (int i = 0; i < 200 && failures.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(2, failures.size());
    }

    @Test
    public void aVkUserIsReadWithItsIdAndFirstNameWhichMayBeMissing() throws Exception {
        // The numeric id comes back as the string "1234".
        User user = User.getUserFromVk(new JSONObject("{\"id\":1234,\"first_name\":\"Ivan\",\"last_name\":\"P\"}"));
        assertEquals("1234", user.getId());
        assertEquals("Ivan", user.getFirstName());

        // An answer with only an id still gives a user, with a null first name, and a null answer
        // gives null.
        User unnamed = User.getUserFromVk(new JSONObject("{\"id\":5}"));
        assertEquals("5", unnamed.getId());
        assertNull(unnamed.getFirstName());
        assertNull(User.getUserFromVk(null));
    }

    /**
     * VkTest reuses this callback; as with the user callback above, success throws and each
     * failure is appended to the list.
     */
    static Callback callback(List<Exception> failures) {
        return new Callback() {
            @Override
            public void onSuccess() {
                throw new AssertionError("no VK server here");
            }

            @Override
            public void onFail(Exception e) {
                failures.add(e);
            }
        };
    }
}
