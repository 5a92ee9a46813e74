/*
 * Base class for the tests here. Before each test it starts a new backend, points
 * ApiClient.baseUrl at the address start returns, and resets the SDK's static user, game ids and
 * flags, which would otherwise carry over between tests. After each test it stops the backend.
 * waitUntil and settle let answers that arrive on other threads reach the main looper.
 */
package backend;

import android.os.Looper;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ValnonorUserInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.util.ApiClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stub backend that ApiClient points at, and the SDK's ids of a game.
 */
public abstract class SdkTest {
    protected StubBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new StubBackend();
        ApiClient.baseUrl = backend.start();
        // Each test starts with a user that has no name, so sign-in tests can check what a sign-in
        // set.
        ValnonorSDKAppService.userInfo = new ValnonorUserInfo();
        ValnonorSDKAppService.gameInfo = new ValnonorSDKAppService.GameInfo();
        ValnonorSDKAppService.gameId = "game01";
        ValnonorSDKAppService.appId = "app01";
        ValnonorSDKAppService.agentId = "agent01";
        ValnonorSDKAppService.isCloudGame = false;
        ValnonorSDKAppService.disableAccountSave = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, as the backend answers on other threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows ten seconds in total. Each round sleeps 5 ms, then runs whatever the main looper
        // has queued.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the backend's pending answers arrive and the main looper run them, then a second more. */
    public static void settle() throws Exception {
        // 40 rounds of 5 ms give answers about 200 ms to arrive. idleFor then advances the looper
        // clock by one second so that delayed posts also run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
