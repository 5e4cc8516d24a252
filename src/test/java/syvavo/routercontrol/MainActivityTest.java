package syvavo.routercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * MAC keys the app sends for 手机 and 平板, as checked in router.hosts.
   */
  private static final String PHONE = "AA-BB-CC-DD-EE-01";
  private static final String TABLET = "AA-BB-CC-DD-EE-02";

  /**
   * Set by startWithRouter or by a test directly; a test that replaces it stops the old one first,
   * and stopRouter stops the last.
   */
  private RouterStandIn router;

  @After public void stopRouter() {
    if (router != null) {
      router.stop();
    }
  }

  private SharedPreferences prefs() {
    // The same preferences file MainActivity reads its login URL and passcode from; mode 0 is
    // private mode.
    return RuntimeEnvironment.getApplication().getSharedPreferences("NetworkControlPrefs", 0);
  }

  private static MainActivity start() {
    // setup() runs create, start and resume, so views, spinner and listeners exist before any
    // click.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  // Starts a stand-in router with passcode "pw"; the app saves its URL and the given passcode.
  private MainActivity startWithRouter(String passcode) throws Exception {
    // Port 0 lets the OS choose a free port, read back with router.port() for the saved URL.
    router = new RouterStandIn(0, "pw");
    prefs().edit().putString("loginUrl", "http://127.0.0.1:" + router.port() + "/")
        .putString("loginPasscode", passcode).commit();
    return start();
  }

  private void press(MainActivity activity, String device, int button) {
    Spinner spinner = activity.findViewById(R.id.spinner_device);
    @SuppressWarnings("unchecked")
    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
    // The selection must be set before the click, since the button acts on the spinner's selected
    // item.
    spinner.setSelection(adapter.getPosition(device));
    activity.findViewById(button).performClick();
  }

  // Waits, within a bound, for the OkHttp callbacks to post text to the log.
  private String awaitLog(MainActivity activity, String text) throws InterruptedException {
    TextView log = activity.findViewById(R.id.logTextView);
    // Polls at most 500 times at 20 ms, about 10 seconds, and returns the log even if the text
    // never came, so callers still assert on it.
    for (int i = 0; i < 500 && !log.getText().toString().contains(text); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return log.getText().toString();
  }

  private static String logNow(MainActivity activity) {
    // Runs only what is already posted to the main looper; fit for log lines written during the
    // click itself.
    shadowOf(Looper.getMainLooper()).idle();
    return ((TextView) activity.findViewById(R.id.logTextView)).getText().toString();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test public void startShowsPromptThenDevicesThenAllDevices() {
    MainActivity activity = start();
    Spinner spinner = activity.findViewById(R.id.spinner_device);
    String[] items = new String[spinner.getCount()];
    for (int i = 0; i < items.length; i++) {
      items[i] = spinner.getItemAtPosition(i).toString();
    }
    // Position 0 is the prompt and the last entry covers both devices.
    assertArrayEquals(new String[] {"请选择设备", "手机", "平板", "所有设备"}, items);
    assertEquals("请选择设备", spinner.getSelectedItem());
  }

  @Test public void settingsDialogSavesTrimmedValuesAndCancelKeepsThem() {
    MainActivity activity = start();
    // A long press on this view opens the settings dialog.
    activity.findViewById(R.id.textView).performLongClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Defaults shown when the preferences hold no values yet.
    assertEquals("http://192.168.1.1/", text(dialog, R.id.dialog_loginUrlEditText));
    assertEquals("admin", text(dialog, R.id.dialog_loginPasscodeEditText));
    ((EditText) dialog.findViewById(R.id.dialog_loginUrlEditText)).setText(" http://127.0.0.1:9/ ");
    ((EditText) dialog.findViewById(R.id.dialog_loginPasscodeEditText)).setText(" secret ");
    // Saving trims both fields, so " secret " is stored as "secret"; port 9 is never contacted
    // here.
    dialog.findViewById(R.id.dialog_save_button).performClick();
    assertFalse(dialog.isShowing());
    assertTrue(logNow(activity).contains("配置已保存"));
    assertEquals("http://127.0.0.1:9/", prefs().getString("loginUrl", null));
    assertEquals("secret", prefs().getString("loginPasscode", null));

    // A fresh activity proves the values come back from preferences, not from the old instance.
    MainActivity restarted = start();
    restarted.findViewById(R.id.textView).performLongClick();
    dialog = ShadowDialog.getLatestDialog();
    assertEquals("http://127.0.0.1:9/", text(dialog, R.id.dialog_loginUrlEditText));
    assertEquals("secret", text(dialog, R.id.dialog_loginPasscodeEditText));
    ((EditText) dialog.findViewById(R.id.dialog_loginPasscodeEditText)).setText("other");
    // Cancel drops the edited "other", leaving the stored passcode unchanged.
    dialog.findViewById(R.id.dialog_cancel_button).performClick();
    assertFalse(dialog.isShowing());
    assertEquals("secret", prefs().getString("loginPasscode", null));
  }

  @Test public void longPressOnLogClearsIt() {
    MainActivity activity = start();
    // With the prompt still selected, this click only logs, giving the log something to clear.
    activity.findViewById(R.id.enableButton).performClick();
    assertFalse(logNow(activity).isEmpty());
    activity.findViewById(R.id.logTextView).performLongClick();
    assertEquals("", logNow(activity));
  }

  @Test public void controlWithPromptChosenLogsAndSendsNothing() throws Exception {
    MainActivity activity = startWithRouter("pw");
    activity.findViewById(R.id.disableButton).performClick();
    activity.findViewById(R.id.enableButton).performClick();
    assertTrue(logNow(activity).contains("请先选择控制的设备"));
    // Gives a wrongly sent request time to reach the router before asserting that no login
    // happened.
    Thread.sleep(200);
    assertEquals(0, router.logins.get());
  }

  @Test public void disableSendsDownLimitOneForTheChosenMac() throws Exception {
    MainActivity activity = startWithRouter("pw");
    press(activity, "手机", R.id.disableButton);
    assertTrue(awaitLog(activity, "禁用[手机]成功").contains("禁用[手机]成功"));
    // A down_limit of "1" marks the device disabled, and a single entry shows only the chosen MAC
    // was sent.
    assertArrayEquals(new String[] {"手机", "1"}, router.hosts.get(PHONE));
    assertEquals(1, router.hosts.size());
  }

  @Test public void enableSendsDownLimitZero() throws Exception {
    MainActivity activity = startWithRouter("pw");
    press(activity, "平板", R.id.enableButton);
    assertTrue(awaitLog(activity, "启用[平板]成功").contains("启用[平板]成功"));
    assertArrayEquals(new String[] {"平板", "0"}, router.hosts.get(TABLET));
  }

  @Test public void allDevicesControlsEveryMac() throws Exception {
    MainActivity activity = startWithRouter("pw");
    press(activity, "所有设备", R.id.disableButton);
    // Each device's result is logged separately, so both lines are awaited before checking both
    // hosts.
    awaitLog(activity, "禁用[手机]成功");
    assertTrue(awaitLog(activity, "禁用[平板]成功").contains("禁用[手机]成功"));
    assertArrayEquals(new String[] {"手机", "1"}, router.hosts.get(PHONE));
    assertArrayEquals(new String[] {"平板", "1"}, router.hosts.get(TABLET));
  }

  @Test public void rebootAsksFirstThenRebootsAndDropsTheToken() throws Exception {
    MainActivity activity = startWithRouter("pw");
    activity.findViewById(R.id.rebootButton).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.reboot_confirm_title), text(dialog, R.id.dialog_title));
    assertEquals(activity.getString(R.string.reboot_confirm_message),
        text(dialog, R.id.dialog_message));
    assertEquals("重启", text(dialog, R.id.dialog_positive_button));
    assertEquals("取消", text(dialog, R.id.dialog_negative_button));
    // The negative button only dismisses, so no login or reboot follows.
    dialog.findViewById(R.id.dialog_negative_button).performClick();
    assertFalse(dialog.isShowing());
    Thread.sleep(200);
    assertEquals(0, router.logins.get());

    activity.findViewById(R.id.rebootButton).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
    // The router drops all tokens on reboot and the app drops its own too.
    awaitLog(activity, "路由器重启指令已发送");
    assertEquals(1, router.reboots.get());
    press(activity, "手机", R.id.disableButton);
    awaitLog(activity, "禁用[手机]成功");
    // Two logins, one for the reboot and one fresh after it, show the token was not reused.
    assertEquals(2, router.logins.get());
  }

  @Test public void wrongPasscodeLogsLoginFailureAndChangesNothing() throws Exception {
    AtomicReference<Throwable> uncaught = new AtomicReference<>();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // Exceptions on network threads would not fail the test by themselves, so they are captured
    // here and the old handler is restored afterwards.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.set(e));
    try {
      MainActivity activity = startWithRouter("wrong");
      press(activity, "手机", R.id.disableButton);
      assertTrue(awaitLog(activity, "登录失败").contains("登录失败"));
      // The router answers the login with an error code, so no flux limit call follows.
      assertTrue(router.hosts.isEmpty());
      Thread.sleep(200);
      assertEquals(null, uncaught.get());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
  }

  @Test public void tokenIsReusedForFifteenMinutesThenRenewed() throws Exception {
    MainActivity activity = startWithRouter("pw");
    press(activity, "手机", R.id.disableButton);
    awaitLog(activity, "禁用[手机]成功");
    press(activity, "手机", R.id.enableButton);
    awaitLog(activity, "启用[手机]成功");
    // The second command reused the first token, so only one login happened.
    assertEquals(1, router.logins.get());
    assertEquals("0", router.hosts.get(PHONE)[1]);

    // Setting the expiry one second in the past forces the next command to log in again.
    Field expiry = MainActivity.class.getDeclaredField("tokenExpirationTime");
    expiry.setAccessible(true);
    expiry.set(activity, LocalDateTime.now().minusSeconds(1));
    press(activity, "平板", R.id.disableButton);
    awaitLog(activity, "禁用[平板]成功");
    assertEquals(2, router.logins.get());
  }

  @Test public void routerFailuresAreLogged() throws Exception {
    MainActivity activity = startWithRouter("pw");
    int port = router.port();
    press(activity, "手机", R.id.disableButton);
    awaitLog(activity, "禁用[手机]成功");

    // With the server down the request fails to connect and the app logs a control failure.
    router.stop();
    press(activity, "手机", R.id.enableButton);
    assertTrue(awaitLog(activity, "设备控制失败").contains("设备控制失败"));

    // A router that never handed out the app's live token refuses it with an error code; the app
    // drops the token and logs in anew next time.
    router = new RouterStandIn(port, "pw");
    press(activity, "手机", R.id.enableButton);
    assertTrue(awaitLog(activity, "错误码").contains("设备控制失败，错误码: -40401"));
    // The refused token changed no host entry.
    assertTrue(router.hosts.isEmpty());
    press(activity, "手机", R.id.enableButton);
    awaitLog(activity, "启用[手机]成功");
    // One login on the new router shows the app logged in anew after dropping the refused token.
    assertEquals(1, router.logins.get());

    router.stop();
    // Another new router knows none of the app's tokens, so the reboot call is refused with -40401
    // and nothing reboots.
    router = new RouterStandIn(port, "pw");
    activity.findViewById(R.id.rebootButton).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
    assertTrue(awaitLog(activity, "路由器重启失败").contains("路由器重启失败，错误码: -40401"));
    assertEquals(0, router.reboots.get());
  }

  @Test public void loginUrlsThatReachNoLoginAreLogged() throws Exception {
    // "abc" has no scheme, so the URL is rejected before any request and the message is already in
    // the log after the click.
    prefs().edit().putString("loginUrl", "abc").commit();
    MainActivity activity = start();
    press(activity, "手机", R.id.disableButton);
    assertTrue(logNow(activity).contains("Expected URL scheme 'http' or 'https'"));

    router = new RouterStandIn(0, "pw");
    // The router serves login only at "/", so the path /x/ gets a 404 status that the app logs.
    prefs().edit().putString("loginUrl", "http://127.0.0.1:" + router.port() + "/x/").commit();
    activity = start();
    press(activity, "手机", R.id.disableButton);
    assertTrue(awaitLog(activity, "HTTP status").contains("HTTP status: 404"));
  }
}
