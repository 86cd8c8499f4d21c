/*
 * Runs the dialer's life cycle and its sign-in chain. onCreate loads the settings, queues the call
 * log load, wires the dial pad, binds the service, registers the receivers and the keep-alive
 * alarm, and then either signs in or opens the settings screen. performAuthentication sends the
 * sign-in request through sendRequest, and the answer comes back through onResult as message 401.
 * handleAuthResponse then stores the operator's configuration, builds a new CallEngine and asks
 * for the balance. The shared state is settings, which must be loaded before hasCredentials reads
 * it, and callSession, which is null whenever no session runs.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * The dialer screen. Loads the settings and the call log, binds GalsaTraService, registers the
 * receivers, schedules the keep-alive alarm and signs in; every UI update from the call and
 * network code arrives here through MessageHandler.
 */
public class MainActivity extends Activity implements ResultCallback {
    /**
     * The request codes are matched in onActivityResult. The purpose ids travel inside the request
     * Bundle and come back in the result, where they choose message 401 or 400.
     */
    static final int REQUEST_PICK_CONTACT = 1;
    static final int REQUEST_SETTINGS = 2;
    static final int REQUEST_CALL_LOG = 3;
    static final int PURPOSE_SIGN_IN = 1001;
    static final int PURPOSE_BALANCE = 1002;
    /**
     * Thirty seconds serves both as the alarm's first delay and as its repeat interval.
     */
    static final long KEEP_ALIVE_MS = 30000L;

    /**
     * Static, so it outlives the activity. It is null until the first onCreate sets it.
     */
    private static Context appContext;

    SettingsStore settings;
    /**
     * Null when no session exists. Each successful sign-in replaces it, and setConnectionMode
     * reads the null case as a cue to sign in again.
     */
    CallEngine callSession;
    MessageHandler uiHandler;
    EditText dialNumberInput;
    ImageButton callButton;
    View backspaceButton;
    View handsFreeOnButton;
    View handsFreeOffButton;
    String appTitle;
    /**
     * Set by signIn. setConnectionMode starts another sign-in only while this is still null.
     */
    DeviceInfoTask retryTask;
    GalsaTraService service;
    Intent serviceIntent;
    long startTimeMillis;

    private TextView statusLine1;
    private TextView statusLine2;
    private TextView balanceLabel;
    private final GalsaTraServiceConnection connection = new GalsaTraServiceConnection(this);
    private final NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();
    private final PhoneStateReceiver phoneReceiver = new PhoneStateReceiver();
    private VolumeObserver volumeObserver;
    /**
     * Kept so that shutDownService cancels this same PendingIntent.
     */
    private PendingIntent keepAliveAlarm;

    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // makeCall and hangUp send their UDP frames from the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_main);
        // Set early, so that code running later in onCreate can already reach getAppContext.
        appContext = getApplicationContext();
        appTitle = getString(R.string.app_name);
        uiHandler = new MessageHandler(this);
        // The settings are loaded here, before hasCredentials reads userName, password and
        // operatorCode further down.
        settings = new SettingsStore(this);
        loadSettings();
        // Each onCreate starts a fresh manager. The posted loader runs only after onCreate returns
        // to the main looper, and it fills the manager back from storage.
        CallLogManager.instance = new CallLogManager();
        uiHandler.post(new CallLogLoader(CallLogManager.instance, this));

        statusLine1 = (TextView) findViewById(R.id.txtStatus1);
        statusLine2 = (TextView) findViewById(R.id.txtStatus2);
        balanceLabel = (TextView) findViewById(R.id.txtBalance);
        dialNumberInput = (EditText) findViewById(R.id.txtDialNumber);
        dialNumberInput.setFilters(new InputFilter[]{new DialpadDigitsFilter(this)});
        dialNumberInput.setOnClickListener(new DialNumberListener(this));
        callButton = (ImageButton) findViewById(R.id.btnCall);
        callButton.setOnClickListener(new CallButtonListener(this));
        backspaceButton = findViewById(R.id.btnBackspace);
        backspaceButton.setOnClickListener(new BackspaceClickListener(this));
        backspaceButton.setOnLongClickListener(new ClearInputLongClickListener(this));
        handsFreeOnButton = findViewById(R.id.btnHandsFreeOn);
        handsFreeOnButton.setOnClickListener(new ShowPanelEListener(this));
        handsFreeOffButton = findViewById(R.id.btnHandsFreeOff);
        handsFreeOffButton.setOnClickListener(new ShowPanelDListener(this));
        findViewById(R.id.btnContacts).setOnClickListener(new PickContactListener(this));

        serviceIntent = new Intent(this, GalsaTraService.class);
        // BIND_AUTO_CREATE starts GalsaTraService if it is not already running.
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        volumeObserver = new VolumeObserver(this, uiHandler);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        // With request code 0 and flags 0, an equal Intent yields the same PendingIntent, so the
        // cancel in shutDownService matches it.
        keepAliveAlarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + KEEP_ALIVE_MS, KEEP_ALIVE_MS, keepAliveAlarm);

        UpdateTitle(appTitle, true);
        // All three credentials must be non-empty. Otherwise the settings screen opens, with a
        // null view.
        if (hasCredentials()) {
            signIn();
        } else {
            openSettings(null);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        unregisterReceiver(phoneReceiver);
        getContentResolver().unregisterContentObserver(volumeObserver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks before shutting the dialer down.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setTitle(appTitle).setMessage("Do you want to exit?")
                    .setPositiveButton("Yes", new ConfirmDialogListener(this))
                    .setNegativeButton("No", new CancelDialogListener(this)).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one without data, is ignored. Cancelling the settings screen
        // therefore keeps the old credentials and does not sign in.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_CONTACT && data.getData() != null) {
            // Only the NUMBER column is asked for, and only the first row is used. The cursor is
            // closed whether or not a row was found.
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // For example, "+44 20 7946-0001" becomes "00442079460001".
                    dialNumberInput.setText(dialable(cursor.getString(0)));
                }
                cursor.close();
            }
        } else if (requestCode == REQUEST_CALL_LOG) {
            dialNumberInput.setText(data.getStringExtra("PhonePickCallLog"));
        } else if (requestCode == REQUEST_SETTINGS) {
            // The settings screen hands back all three values under the same extra keys
            // openSettings sent. They are saved before signIn, so the new credentials are the ones
            // used.
            settings.userName = data.getStringExtra("UID");
            settings.password = data.getStringExtra("PW");
            settings.operatorCode = data.getStringExtra("OPC");
            settings.saveSettings();
            signIn();
        }
    }

    /** The Settings button, and the first start without saved credentials. */
    public void openSettings(View view) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("UID", settings.userName);
        intent.putExtra("PW", settings.password);
        intent.putExtra("OPC", settings.operatorCode);
        intent.putExtra("Title", appTitle);
        intent.putExtra("Version", version());
        intent.putExtra("IsPlatinum", false);
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    /** The Call Log button. */
    public void openCallLog(View view) {
        startActivityForResult(new Intent(this, CallLogActivity.class).putExtra("Title", appTitle), REQUEST_CALL_LOG);
    }

    public void loadSettings() {
        settings.loadSettings();
        settings.loadExtraSettings();
    }

    private boolean hasCredentials() {
        // An empty value in any of the three fields makes this false.
        return settings.userName.length() > 0 && settings.password.length() > 0 && settings.operatorCode.length() > 0;
    }

    private String version() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty version. Both the settings screen and the sign-in
            // agent take that empty string as they would a real version.
            return "";
        }
    }

    /** A number as the dial field takes it: "+" becomes "00", other than digits, * and # is dropped. */
    private static String dialable(String number) {
        // The "+" must be replaced first, or the filter would drop it. For example, "+44 20 7946
        // 0002" becomes "00442079460002".
        return number.replace("+", "00").replaceAll("[^0-9*#]", "");
    }

    /** Fills the device fields (DeviceInfoTask, run by message 409), which then signs in. */
    private void signIn() {
        retryTask = new DeviceInfoTask(this);
        // retryTask is set before the message is sent, so setConnectionMode cannot start a second
        // sign-in meanwhile.
        uiHandler.sendEmptyMessage(409);
    }

    public void performAuthentication() {
        // Without a network, only the dialog appears and no request is sent.
        if (!NetworkChangeReceiver.isNetworkConnected(this)) {
            new AlertDialog.Builder(this).setTitle(appTitle).setMessage("No Network available")
                    .setPositiveButton("WiFi Settings", new OpenWifiSettingsListener(this))
                    .setNegativeButton("Close", new CancelDialogListener(this)).show();
            return;
        }
        showStatus("Signing in...", 1001, 2001);
        // The agent header carries six tab-separated fields in a fixed order: operator, user,
        // device id, line number, model, version.
        String agent = TextUtils.join("\t", new String[]{settings.operatorCode, settings.userName,
                settings.deviceId, settings.lineNumber, settings.deviceModel, version()});
        sendRequest(PURPOSE_SIGN_IN, getString(R.string.auth_url), agent, 1);
    }

    /** The balance of the signed-in account, from the balance URL of the sign-in answer. */
    public void startBackgroundRequests() {
        // balanceUrl comes from the sign-in answer. While it is empty, no balance request goes
        // out.
        if (settings.balanceUrl.length() > 0) {
            sendRequest(PURPOSE_BALANCE, settings.balanceUrl, settings.userName, 0);
        }
    }

    /**
     * Every call builds a new task, because a task can execute only once. The listener set on it
     * brings the answer back through onResult.
     */
    void sendRequest(int purposeId, String url, String agent, int postGet) {
        Bundle request = new Bundle();
        request.putInt("RequestPurposeId", purposeId);
        request.putString("RequestUrl", url);
        request.putString("HttpAgentHeader", agent);
        request.putInt("PostGet", postGet);
        request.putString("PostKeyName", settings.postKeyName);
        HttpRequestTask task = new HttpRequestTask();
        task.listener = this;
        task.execute(request);
    }

    @Override
    public void onResult(Bundle result) {
        if (result == null) {
            showStatus("No response from server", 1002, 2000);
            return;
        }
        // The sign-in purpose gives message 401, and any other purpose, such as the balance, gives
        // 400. The request URL travels along under the source key.
        Message msg = uiHandler.obtainMessage(result.getInt("RequestPurposeId") == PURPOSE_SIGN_IN ? 401 : 400);
        Bundle data = new Bundle();
        data.putString("DATA_RECEIVED", result.getString("RESULT"));
        data.putString("SRC_UDP_IP_PORT", result.getString("RequestUrl"));
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * The sign-in answer: DES and Base64 over "key=value" lines. Status 200 carries the operator's
     * configuration, anything else a message that is shown.
     */
    public void handleAuthResponse(String data, String source) {
        Properties answer = new Properties();
        try {
            // The text is decrypted, trimmed and parsed as properties. An IOException leaves no
            // status, so the default "Sign-in failed" is shown.
            answer.load(new StringReader(new DesCipher().decryptString(data).trim()));
        } catch (IOException e) {
            answer.clear();
        }
        if (!"200".equals(answer.getProperty("status"))) {
            showStatus(answer.getProperty("message", "Sign-in failed"), 1001, 2000);
            return;
        }
        settings.tunnelHost = answer.getProperty("tunnelHost");
        settings.tunnelPort = Integer.parseInt(answer.getProperty("tunnelPort"));
        settings.mediaAddress = answer.getProperty("mediaHost");
        settings.brandName = answer.getProperty("brand");
        settings.balanceUrl = answer.getProperty("balanceUrl");
        settings.settingFileDeleteCode = answer.getProperty("resetCode");
        // The operator values are saved before the session starts, so a restart can read them
        // back.
        settings.saveExtraSettings();
        // The old session is shut down first, so that at most one CallEngine runs.
        stopSessions();
        callSession = new CallEngine(this);
        uiHandler.sendMessage(uiHandler.obtainMessage(411, 0, 0));
        // The balance is requested only after the session exists and balanceUrl has just been
        // stored.
        startBackgroundRequests();
    }

    public void FormatAndDisplayBalance(String balance) {
        // Surrounding whitespace in the server's answer is trimmed, so only the figure appears
        // after "Balance: ".
        balanceLabel.setText("Balance: " + balance.trim());
    }

    public void stopSessions() {
        if (callSession != null) {
            // The session is shut down and then dropped, so a second call does nothing.
            callSession.shutdown();
            callSession = null;
        }
    }

    /**
     * The network is back: a session that is still there accepts again; one that was stopped is
     * replaced by signing in again.
     */
    public void setConnectionMode(int networkType) {
        // A live session resumes accepting. With no session, a sign-in starts only if none is
        // pending and credentials are present.
        if (callSession != null) {
            callSession.setAccepting(true);
        } else if (retryTask == null && hasCredentials()) {
            signIn();
        }
    }

    /** A tel: link that opened the dialer puts its number in the dial field, to call it over VoIP. */
    public void callOverGsm() {
        Uri link = getIntent().getData();
        if (link != null && "tel".equals(link.getScheme())) {
            dialNumberInput.setText(dialable(link.getSchemeSpecificPart()));
        }
    }

    public void shutDownService() {
        // The steps run in order: stop the session, cancel the alarm, unbind, stop the service,
        // then run StartupTask.
        stopSessions();
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(keepAliveAlarm);
        unbindService(connection);
        stopService(serviceIntent);
        new StartupTask(this).execute();
    }

    public void callEnded(String dest, long duration, boolean isIvr) {
        // The entry is added in memory first. CallLogWriter, posted to the UI thread, then saves
        // the log.
        CallLogManager.instance.addEntry(dest, duration, null, isIvr);
        uiHandler.post(new CallLogWriter(CallLogManager.instance, this));
    }

    /** Posts the end of a call (message 407), from any thread. */
    public void onCallStarted(String dest, boolean isIvr, long duration) {
        // The Bundle keys Dest, Duration and IsIvr carry the call's details inside message 407.
        Message msg = uiHandler.obtainMessage(407);
        Bundle data = new Bundle();
        data.putString("Dest", dest);
        data.putLong("Duration", duration);
        data.putBoolean("IsIvr", isIvr);
        msg.setData(data);
        msg.sendToTarget();
    }

    /** 1 shows the call icon, 0 the end-call icon (message 404), from any thread. */
    public void onCallStateChanged(int state) {
        uiHandler.obtainMessage(404, state, 0).sendToTarget();
    }

    /** showStatus from any thread (message 403). */
    public void showStatusMessage(String text, int line, int colour) {
        // The message carries the line in arg1, the colour in arg2 and the text as obj. The
        // handler applies them on the UI thread.
        uiHandler.obtainMessage(403, line, colour, text).sendToTarget();
    }

    /** line 1001 or 1002; colour 2000 error, 2001 notice, 2002 good. */
    public void showStatus(String text, int line, int colour) {
        TextView view = line == 1001 ? statusLine1 : statusLine2;
        view.setText(text);
        // Any colour other than 2000 or 2001 shows green.
        view.setTextColor(colour == 2000 ? Color.RED : colour == 2001 ? Color.YELLOW : Color.GREEN);
    }

    public void UpdateTitle(String title, boolean ok) {
        setTitle(title);
        setTitleColor(ok ? Color.WHITE : Color.RED);
    }

    public void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
