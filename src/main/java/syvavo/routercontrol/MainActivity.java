/*
 * Turns one or all listed devices on or off on a router, and asks the router to reboot, by posting
 * JSON over OkHttp. Device names and MAC addresses come from two string arrays paired by index.
 * The spinner shows them after a prompt entry and before an "all devices" entry. Each action first
 * needs a session token: when none is held or its 15-minute lifetime has passed, authenticateUser
 * logs in asynchronously and runs the action from its callback; otherwise the action uses the
 * cached token at once. Responses arrive on OkHttp worker threads, so every log line reaches the
 * on-screen log through runOnUiThread, and a non-zero router error code clears the token so the
 * next action logs in again.
 */
package syvavo.routercontrol;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

  /**
   * Preference file and keys shared by loadPreferences and savePreferences; renaming any of them
   * hides values saved earlier, so the resource defaults come back.
   */
  private static final String PREFS_NAME = "NetworkControlPrefs";
  private static final String LOGIN_URL_KEY = "loginUrl";
  private static final String LOGIN_PASSCODE_KEY = "loginPasscode";

  // UI Components.
  private Spinner spinnerDevice;
  private TextView titleTextView; // 主标题TextView.
  private TextView logTextView;
  private Button enableButton;
  private Button disableButton;
  private Button rebootButton; // 路由器重启按钮.

  // Data.
  private List<String> deviceNames;
  /**
   * Paired by index with deviceNames: entry i is the MAC for name i. Both device loops call
   * macAddresses.get(i) for every i below deviceNames.size().
   */
  private List<String> macAddresses;

  // Configuration.
  private final OkHttpClient client = new OkHttpClient();
  /**
   * Holds the "stok" value from the login response. Null means no login yet, a failed login, or a
   * token dropped after a router error or a reboot. It is written on OkHttp threads and read when
   * the next request URL is built.
   */
  private String token;
  private LocalDateTime tokenExpirationTime;
  private String loginUrl;
  private String loginPasscode;
  /**
   * Resource defaults, used when no preference is stored and wherever a stored URL or passcode is
   * null or empty.
   */
  private String defaultLoginUrl;
  private String defaultPasscode;

  // Strings.
  private String defaultSelectedDevice;
  private String enableAction;
  private String disableAction;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Must run first: setupSpinner needs spinnerDevice and the prompt string, and loadPreferences
    // needs the default URL and passcode as fallbacks.
    initializeResources();
    setupSpinner();
    loadPreferences();
    configureButtons();
  }

  /**
   * 初始化所有资源和组件.
   */
  private void initializeResources() {
    // Strings.
    enableAction = getString(R.string.enable);
    disableAction = getString(R.string.disable);
    defaultLoginUrl = getString(R.string.default_login_url);
    defaultPasscode = getString(R.string.password);
    defaultSelectedDevice = getString(R.string.select_device_prompt);

    // UI Components.
    spinnerDevice = findViewById(R.id.spinner_device);
    titleTextView = findViewById(R.id.textView); // 主标题TextView.
    logTextView = findViewById(R.id.logTextView);
    enableButton = findViewById(R.id.enableButton);
    disableButton = findViewById(R.id.disableButton);
    rebootButton = findViewById(R.id.rebootButton); // 初始化重启按钮.

    // Data.
    deviceNames = getStringsFromResource(R.array.device_names);
    macAddresses = getStringsFromResource(R.array.mac_addresses);
  }

  /**
   * 设置Spinner (Dropdown Selector).
   */
  private void setupSpinner() {
    // Copied into an ArrayList because Arrays.asList is fixed-size and the next line adds an
    // entry.
    List<String> deviceList =
        new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.device_names)));
    // The catch-all entry goes after the real names and the prompt goes in front, so with names A
    // and B the spinner reads prompt, A, B, all devices.
    deviceList.add(getString(R.string.all_devices)); // 添加"所有设备"选项.

    // 使用自定义布局.
    ArrayAdapter<String> deviceAdapter =
        new ArrayAdapter<>(this, R.layout.spinner_item_white, deviceList);
    // 设置下拉选择菜单样式.
    deviceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_white);
    deviceAdapter.insert(defaultSelectedDevice, 0); // 插入默认提示项.
    spinnerDevice.setAdapter(deviceAdapter);
    // Starting on the prompt makes performDeviceControl refuse to act until a real entry is
    // picked.
    spinnerDevice.setSelection(0);
  }

  /**
   * 从SharedPreferences加载用户配置.
   */
  private void loadPreferences() {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    loginUrl = prefs.getString(LOGIN_URL_KEY, defaultLoginUrl);
    loginPasscode = prefs.getString(LOGIN_PASSCODE_KEY, defaultPasscode);
  }

  /**
   * 配置所有按钮的点击和长按事件.
   */
  private void configureButtons() {
    // The flag means "disable", so the enable button passes false and the disable button passes
    // true.
    enableButton.setOnClickListener(v -> performDeviceControl(false));
    disableButton.setOnClickListener(v -> performDeviceControl(true));
    rebootButton.setOnClickListener(v -> showRebootConfirmDialog()); // 显示重启确认对话框.

    // 长按标题显示配置对话框。
    titleTextView.setOnLongClickListener(v -> {
      showSettingsDialog(); // 显示系统配置对话框.
      return true;
    });
    // 长按清空日志区域内容。
    logTextView.setOnLongClickListener(v -> {
      logTextView.setText("");
      return true;
    });
  }

  /**
   * 显示系统偏好设置对话框.
   */
  private void showSettingsDialog() {
    Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.dialog_settings);

    EditText loginUrlEditText = dialog.findViewById(R.id.dialog_loginUrlEditText);
    EditText loginPasscodeEditText = dialog.findViewById(R.id.dialog_loginPasscodeEditText);
    Button saveButton = dialog.findViewById(R.id.dialog_save_button);
    Button cancelButton = dialog.findViewById(R.id.dialog_cancel_button);

    // 填充当前设置.
    loginUrlEditText.setText(loginUrl);
    loginPasscodeEditText.setText(loginPasscode);

    // 设置监听器.
    saveButton.setOnClickListener(v -> {
      // Trimmed input is kept even when empty. Later requests then fall back to the resource
      // defaults, while the empty strings stay stored.
      loginUrl = loginUrlEditText.getText().toString().trim();
      loginPasscode = loginPasscodeEditText.getText().toString().trim();
      // Runs after both fields are assigned, because savePreferences writes the fields, not the
      // text boxes.
      savePreferences();
      dialog.dismiss();
      logResult("配置已保存");
    });

    cancelButton.setOnClickListener(v -> dialog.dismiss());

    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    dialog.setCancelable(true);
    dialog.show();
  }

  /**
   * 执行设备控制操作.
   *
   * @param disable 为true禁用设备, 为false启用设备.
   */
  private void performDeviceControl(boolean disable) {
    String selectedDevice = spinnerDevice.getSelectedItem().toString();
    if (selectedDevice.equals(defaultSelectedDevice)) {
      logResult("请先选择控制的设备");
      return;
    }
    // Writes the in-memory URL and passcode before each action; the stored values only change if
    // the dialog edited them.
    savePreferences();

    // 确保有效令牌
    try {
      // With a cached token the request goes out now. Otherwise the action waits for the login
      // callback, which runs on an OkHttp thread only after a token is stored; a failed login runs
      // nothing beyond its logged error.
      if (token == null || isTokenExpired()) {
        authenticateUser(() -> {
          try {
            controlSelectedDevice(disable);
          } catch (JSONException e) {
            logError("设备控制失败: " + e.getMessage());
          }
        });
      } else {
        controlSelectedDevice(disable);
      }
    } catch (Exception e) {
      // Catches the JSONException that building a request body can throw, and shows its message in
      // the log.
      logResult(e.getMessage());
    }
  }

  /**
   * 检查令牌是否已过期.
   */
  private boolean isTokenExpired() {
    // A null expiration counts as not expired, so callers also test token for null.
    return tokenExpirationTime != null && LocalDateTime.now().isAfter(tokenExpirationTime);
  }

  /**
   * 在认证后设置令牌和过期时间.
   */
  private void setTokenAndExpiration(String newToken) {
    // The 15 minutes count from when this callback handles the response, not from when the router
    // issued the token.
    token = newToken;
    // 令牌有效期为15分钟.
    tokenExpirationTime = LocalDateTime.now().plus(Duration.ofMinutes(15));
  }

  /**
   * 清除令牌和过期时间.
   */
  private void invalidateToken() {
    token = null;
    tokenExpirationTime = null;
  }

  /**
   * 保存当前设置到SharedPreferences.
   */
  private void savePreferences() {
    SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
    editor.putString(LOGIN_URL_KEY, loginUrl);
    editor.putString(LOGIN_PASSCODE_KEY, loginPasscode);
    editor.apply();
  }

  /**
   * 认证用户并从路由器检索令牌.
   *
   * @param onCompletion 认证成功后要执行的回调.
   */
  private void authenticateUser(Runnable onCompletion) throws JSONException {
    // Empty or null settings fall back to the resource defaults, the same way as in
    // controlSelectedDevice and rebootRouter.
    String url = loginUrl != null && !loginUrl.isEmpty() ? loginUrl : defaultLoginUrl;
    String password = loginPasscode != null && !loginPasscode.isEmpty() ? loginPasscode : defaultPasscode;

    // Produces {"method":"do","login":{"password":<password>}}.
    JSONObject jsonBody = createLoginJson(password);
    RequestBody requestBody = RequestBody.create(jsonBody.toString(), MediaType.parse("application/json; charset=utf-8"));

    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .headers(createHeaders())
        .build();

    // enqueue returns at once; both callbacks run on OkHttp dispatcher threads.
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
        logError("Authentication failed" + e.getMessage());
      }

      @Override public void onResponse(@NonNull Call call, @NonNull Response response)
          throws IOException {
        if (!response.isSuccessful()) {
          logError("Authentication failed with HTTP status: " + response.code());
          // The body is never read on this path, so the response is closed here.
          response.close();
          return;
        }
        try {
          String responseData = Objects.requireNonNull(response.body()).string();
          // Assigned before the null check, so a failed parse also clears any earlier token.
          token = parseToken(responseData);
          if (token == null) {
            logError("Authentication failed: Unable to parse token.");
            return;
          }
          // 认证成功时设置令牌.
          setTokenAndExpiration(token);
          // Runs on this network thread, after the token and its expiry are set.
          onCompletion.run();
        } catch (IOException e) {
          logError("Error reading response body" + e.getMessage());
        }
      }
    });
  }

  @NonNull private JSONObject createLoginJson(String password) throws JSONException {
    JSONObject jsonBody = new JSONObject();
    jsonBody.put("method", "do");

    JSONObject loginJson = new JSONObject();
    loginJson.put("password", password);

    jsonBody.put("login", loginJson);
    return jsonBody;
  }

  /**
   * 根据用户选择的设备执行控制.
   *
   * @param disable 为true禁用设备, 为false启用设备.
   */
  private void controlSelectedDevice(boolean disable) throws JSONException {
    String selectedDevice = spinnerDevice.getSelectedItem().toString();
    // 检查是否选择了"所有设备".
    if (selectedDevice.equals(getString(R.string.all_devices))) {
      // "All devices" sends one request per device, each with its own callback and log line, and
      // with no ordering between them.
      for (int i = 0; i < deviceNames.size(); i++) {
        controlSelectedDevice(deviceNames.get(i), macAddresses.get(i), disable);
      }
    } else {
      // 查找选定设备的MAC地址.
      String macAddress = null;
      // There is no break, so when a name appears twice the last matching MAC wins. With no match
      // the MAC stays null, and the overload logs the device as not found.
      for (int i = 0; i < deviceNames.size(); i++) {
        if (deviceNames.get(i).equals(selectedDevice)) {
          macAddress = macAddresses.get(i);
        }
      }
      controlSelectedDevice(selectedDevice, macAddress, disable);
    }
  }

  /**
   * 控制特定设备（启用或禁用）.
   */
  private void controlSelectedDevice(String deviceName, String macAddress, boolean disable)
      throws JSONException {
    if (macAddress == null) {
      logError("Device not found: " + deviceName);
      return;
    }
    // Disabling sends down_limit "1" and enabling sends "0". The other fields are fixed:
    // is_blocked and up_limit are "0".
    JSONObject controlJson = createControlJson(deviceName, macAddress, disable ? "1" : "0");
    // The segment is appended straight to the base URL. With a base ending in a slash and token
    // abc, the request goes to that base followed by "stok=abc/ds", so the base must end where
    // this segment belongs.
    String controlUrl =
        (loginUrl != null && !loginUrl.isEmpty() ? loginUrl : defaultLoginUrl) + "stok="
            + token + "/ds";
    RequestBody requestBody =
        RequestBody.create(controlJson.toString(), MediaType.parse("application/json; charset=utf-8"));
    Request request =
        new Request.Builder().url(controlUrl).post(requestBody).headers(createHeaders()).build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
        logError("设备控制失败" + e.getMessage());
      }

      @Override public void onResponse(@NonNull Call call, @NonNull Response response)
          throws IOException {
        String responseData = "";
        if (response.body() != null) {
          // Read before the status check so the body is consumed on every path.
          responseData = response.body().string(); // 读取并消费响应体
        }
        if (!response.isSuccessful()) {
          logError("设备控制失败，HTTP状态码: " + response.code());
          return;
        }
        // A non-zero error_code means the router refused the action, a stale token among the
        // causes, so the token is dropped and the next action logs in anew.
        int errorCode = parseErrorCode(responseData);
        if (errorCode != 0) {
          invalidateToken();
          logError("设备控制失败，错误码: " + errorCode);
          return;
        }
        // For example, disabling a device named Phone logs the disable string followed by
        // "[Phone]成功".
        logResult((disable ? disableAction : enableAction) + "[" + deviceName + "]成功");
      }
    });
  }

  /**
   * 为设备创建控制JSON载荷.
   */
  private JSONObject createControlJson(String deviceName, String macAddress, String limit)
      throws JSONException {
    JSONObject jsonObject = new JSONObject();
    JSONObject hostsInfo = new JSONObject();
    JSONObject setFluxLimit = new JSONObject();
    setFluxLimit.put("mac", macAddress);
    setFluxLimit.put("is_blocked", "0");
    setFluxLimit.put("name", deviceName);
    setFluxLimit.put("down_limit", limit);
    setFluxLimit.put("up_limit", "0");
    // The result is {"hosts_info":{"set_flux_limit":{...}},"method":"do"}.
    hostsInfo.put("set_flux_limit", setFluxLimit);
    jsonObject.put("hosts_info", hostsInfo);
    jsonObject.put("method", "do");
    return jsonObject;
  }

  /**
   * 为HTTP请求创建通用标头.
   */
  private Headers createHeaders() {
    // Every request carries these same headers. Referer is always the resource default URL, never
    // the URL configured in the dialog.
    return new Headers.Builder()
        .add("accept", "application/json, text/javascript, */*; q=0.01")
        .add("accept-language", "zh-CN,zh;q=0.9,en;q=0.8,en-GB;q=0.7,en-US;q=0.6,zh-TW;q=0.5")
        .add("content-type", "application/json; charset=UTF-8")
        .add("x-requested-with", "XMLHttpRequest")
        .add("Referer", defaultLoginUrl)
        .add("Referrer-Policy", "strict-origin-when-cross-origin")
        .build();
  }

  /**
   * 从登录响应中解析令牌.
   */
  private String parseToken(String responseData) {
    try {
      JSONObject jsonResponse = new JSONObject(responseData);
      // Success needs error_code present and equal to 0. If stok is then missing, getString
      // throws, and like unparseable JSON this returns null without a log line.
      if (jsonResponse.has("error_code") && jsonResponse.getInt("error_code") == 0) {
        return jsonResponse.getString("stok");
      } else {
        logResult("登录失败");
      }
    } catch (JSONException ignored) {
    }
    return null;
  }

  /**
   * 从控制或重启响应中解析错误码; 没有错误码或不是JSON时为0.
   */
  private int parseErrorCode(String responseData) {
    try {
      // optInt also yields 0 when error_code holds a non-numeric value.
      return new JSONObject(responseData).optInt("error_code");
    } catch (JSONException e) {
      return 0;
    }
  }

  /**
   * 从资源文件中获取字符串列表.
   */
  private List<String> getStringsFromResource(int resId) {
    String[] resourceArray = getResources().getStringArray(resId);
    return new ArrayList<>(Arrays.asList(resourceArray));
  }

  private void logError(String message) {
    // Only errors also go to Logcat. Both helpers post the append to the UI thread because OkHttp
    // callbacks call them from worker threads.
    Log.e("MainActivity", message);
    runOnUiThread(() -> {
      // A new formatter is made per call. At 14:05 the line reads "  14点05分 - " followed by the
      // message.
      SimpleDateFormat formatter = new SimpleDateFormat("  HH点mm分", Locale.getDefault());
      String timestamp = formatter.format(new Date());
      logTextView.append(timestamp + " - " + message + "\n");
    });
  }

  private void logResult(String message) {
    runOnUiThread(() -> {
      SimpleDateFormat formatter = new SimpleDateFormat("  HH点mm分", Locale.getDefault());
      String timestamp = formatter.format(new Date());
      logTextView.append(timestamp + " - " + message + "\n");
    });
  }

  /**
   * 显示路由器重启确认对话框.
   */
  private void showRebootConfirmDialog() {
    Dialog dialog = new Dialog(this);
    // The reboot texts are set on this shared confirm layout below.
    dialog.setContentView(R.layout.dialog_kid_confirm);

    TextView title = dialog.findViewById(R.id.dialog_title);
    TextView message = dialog.findViewById(R.id.dialog_message);
    Button positiveButton = dialog.findViewById(R.id.dialog_positive_button);
    Button negativeButton = dialog.findViewById(R.id.dialog_negative_button);

    title.setText(R.string.reboot_confirm_title);
    message.setText(R.string.reboot_confirm_message);
    positiveButton.setText(R.string.reboot_confirm_positive);
    negativeButton.setText(R.string.reboot_confirm_negative);

    // 设置监听器
    positiveButton.setOnClickListener(v -> {
      // The dialog is dismissed before the reboot flow starts, so it never waits on the network.
      dialog.dismiss();
      performRouterReboot();
    });

    negativeButton.setOnClickListener(v -> {
      dialog.dismiss();
    });

    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    dialog.setCancelable(true);
    dialog.show();
  }

  /**
   * 执行路由器重启操作
   */
  private void performRouterReboot() {
    // Unlike device control, no spinner selection is needed; otherwise it uses the same token
    // check and deferred-login flow.
    savePreferences();

    // 确保有效令牌
    try {
      if (token == null || isTokenExpired()) {
        authenticateUser(() -> {
          try {
            rebootRouter();
          } catch (JSONException e) {
            logError("重启路由器失败: " + e.getMessage());
          }
        });
      } else {
        rebootRouter();
      }
    } catch (Exception e) {
      logResult(e.getMessage());
    }
  }

  /**
   * 重启路由器
   */
  private void rebootRouter() throws JSONException {
    // 构建重启请求JSON
    JSONObject jsonObject = new JSONObject();
    JSONObject systemInfo = new JSONObject();
    // JSONObject.NULL keeps the key with a JSON null, because org.json's put with a Java null
    // removes the key. The body becomes {"system":{"reboot":null},"method":"do"}.
    systemInfo.put("reboot", JSONObject.NULL);
    jsonObject.put("system", systemInfo);
    jsonObject.put("method", "do");

    // 构建重启URL
    String rebootUrl = (loginUrl != null && !loginUrl.isEmpty() ? loginUrl : defaultLoginUrl);

    // 发送重启请求
    sendRebootRequest(rebootUrl, RequestBody.create(jsonObject.toString(),
        MediaType.parse("application/json; charset=utf-8")));
  }

  /**
   * 发送路由器重启请求
   */
  private void sendRebootRequest(String rebootUrl, RequestBody requestBody) {
    // Same stok URL scheme as device control, built from the current token.
    String url = rebootUrl + "stok=" + token + "/ds";
    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .headers(createHeaders())
        .build();

    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(@NonNull Call call, @NonNull IOException e) {
        logError("路由器重启失败" + e.getMessage());
      }

      @Override public void onResponse(@NonNull Call call, @NonNull Response response)
          throws IOException {
        // The body is read before the status check so it is consumed on every path.
        String responseData = Objects.requireNonNull(response.body()).string();
        if (!response.isSuccessful()) {
          logError("路由器重启失败，HTTP状态码: " + response.code());
          return;
        }
        int errorCode = parseErrorCode(responseData);
        if (errorCode != 0) {
          // A non-zero code drops the token, as in device control.
          invalidateToken();
          logError("路由器重启失败，错误码: " + errorCode);
          return;
        }

        // After success the token is dropped too, so the first action after the reboot logs in
        // again rather than reusing the old stok.
        logResult("路由器重启指令已发送");
        // 重启后清除认证信息
        invalidateToken();
      }
    });
  }
}
