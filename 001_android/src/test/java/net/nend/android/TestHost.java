/*
 * Base of the Robolectric tests. One AdServer on AdServer.PORT serves every test of a class. Each
 * test gets a fresh Activity whose window is shown and focused. The helpers drive the main looper
 * while NendAdView's fetches run on other threads, and read ShadowLog to count answered requests
 * and find log lines.
 */
package net.nend.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.AdServer;

/**
 * The host of the parts' tests: the ad server stand-in on the port that testhost's meta-data
 * names, the permissions that Android grants at install, and an Activity to place the view in.
 */
public abstract class TestHost {

	static final String[] PERMISSIONS = { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE" };

	private static AdServer sServer;

	protected Activity mActivity;

	@BeforeClass
	public static void startServer() throws IOException {
		// The port must be the one the app meta-data names. If binding fails, the exception fails
		// every test of the class.
		sServer = AdServer.start(AdServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void setUpHost() {
		// Some tests deny these permissions, so granting them before each test gives the rest the
		// install-time state.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		mActivity = controller.get();
		// The window manager shows the app's window and gives it focus; Robolectric's leaves it hidden.
		mActivity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		controller.windowFocusChanged(true);
		// Runs the tasks posted by setup and the focus change, so a test starts from a settled
		// window.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Places the layout's view in the Activity, where it is attached, visible and focused. */
	@SuppressWarnings("unchecked")
	protected <T extends View> T place(int layout) {
		// Inflated without a parent; place(View) then attaches it as the content view, and tests
		// expect the first fetch to follow.
		return (T) place(mActivity.getLayoutInflater().inflate(layout, null));
	}

	protected <T extends View> T place(T view) {
		mActivity.setContentView(view);
		return view;
	}

	/** Runs the main looper while the view's tasks work in the background, until done holds. */
	protected static void await(BooleanSupplier done) {
		// At most 400 rounds of idle plus 10 ms sleep, about 4 s. After that the assertion fails
		// if done still does not hold.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/** Lets the clock run on, and a fetch that comes due start. */
	protected static void idleFor(int millis) throws InterruptedException {
		// Moving the clock runs delayed tasks that come due. The 30 rounds of sleep and idle,
		// about 300 ms, let a fetch started on another thread post its result. idleFor(0) only
		// does this settling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** How many ad requests the view has sent (NendHelper.getRequest logs each answer). */
	protected static int requests() {
		// Tests compare against a count taken earlier in the same test rather than a fixed number.
		return ShadowLog.getLogsForTag("getRequest").size();
	}

	protected static void awaitRequests(int count) {
		await(() -> requests() == count);
	}

	protected static boolean logged(String text) {
		// Substring match over lines under LOG_TAG, so a fragment such as "[420]" matches any line
		// with that code.
		return ShadowLog.getLogsForTag(NendConstants.LOG_TAG).stream().anyMatch(l -> l.msg.contains(text));
	}
}
