/*
 * Configuration screen for the account's user id, password and operator code, pre-filled from
 * intent extras, with a layout tuned to screen density, width and height. onCreate fills the
 * inputs, hides the operator code for platinum accounts and sets weights on three stacked blocks.
 * It also enlarges text on tall displays, wires the save and cancel buttons, and may show a terms
 * dialog. That dialog appears only when a credential is missing and no acceptance file exists;
 * accepting writes the file through saveTermsAccepted, so later launches skip it.
 */
package uk.co.galsatra.dialer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends Activity {
    /**
     * Read from the IsPlatinum extra; when true, the operator-code input and its label are hidden
     * and a different set of weights is used.
     */
    private boolean platinum;
    private String title;
    private String version;
    /**
     * Starts true and becomes false only when all three credential extras are non-empty; together
     * with the acceptance file, it decides whether the terms dialog shows.
     */
    private boolean needsTerms = true;
    /**
     * Values from the UID, PW and OPC extras, copied into the inputs below.
     */
    String uid;
    String password;
    String operatorCode;

    EditText userInput;
    EditText passwordInput;
    EditText operatorCodeInput;

    /**
     * Replaces any filters on the view with a single length cap; the limits of 25, 25 and 6 below
     * apply to typing and pasting alike.
     */
    private void setInputLengthLimit(int id, int limit) {
        EditText et = (EditText) findViewById(id);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
    }

    // Stores the time the terms and conditions were accepted
    static void saveTermsAccepted(SettingActivity activity) {
        // Any failure is swallowed, so if the write fails the file stays absent and the dialog
        // returns on a later launch where credentials are missing.
        try {
            Date date = new Date();
            // The day name, the date and a 12-hour clock time make up the whole file content.
            SimpleDateFormat format = new SimpleDateFormat("E yyyy-MM-dd [KK:mm:ss a]");
            String s = format.format(date);
            // MODE_PRIVATE overwrites any earlier file.
            FileOutputStream stream = activity.openFileOutput("hbAccepted.txt", MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(s);
            writer.flush();
            writer.close();
        } catch (Exception e) {}
    }

    // "I accept" in the terms dialog: records the acceptance so the dialog is not shown again.
    void setFields() {
        saveTermsAccepted(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_setting);

        needsTerms = true;

        userInput = (EditText) findViewById(R.id.txtUser);
        userInput.setSingleLine(true);
        passwordInput = (EditText) findViewById(R.id.txtPassword);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setSingleLine(true);
        operatorCodeInput = (EditText) findViewById(R.id.txtOperatorCode);
        setInputLengthLimit(R.id.txtUser, 25);
        setInputLengthLimit(R.id.txtPassword, 25);
        setInputLengthLimit(R.id.txtOperatorCode, 6);

        platinum = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            platinum = extras.getBoolean("IsPlatinum");
            uid = extras.getString("UID");
            password = extras.getString("PW");
            operatorCode = extras.getString("OPC");
            title = extras.getString("Title");
            version = extras.getString("Version");
            userInput.setText(uid);
            passwordInput.setText(password);
            operatorCodeInput.setText(operatorCode);

            // Any empty value keeps needsTerms true, and it also stays true when there are no
            // extras at all.
            if (uid.length() == 0 || password.length() == 0 || operatorCode.length() == 0)
                needsTerms = true;
            else
                needsTerms = false;
        }
        // GONE removes both views from the layout, so the remaining inputs close the gap.
        if (platinum) {
            operatorCodeInput.setVisibility(View.GONE);
            TextView lbpc = (TextView) findViewById(R.id.lblOperatorCode);
            lbpc.setVisibility(View.GONE);
        }
        // Heights start at 0 with full width, so the weights below alone set each block's share of
        // the leftover space: the share is the weight over the sum of the three weights.
        LinearLayout.LayoutParams llTopLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        LinearLayout.LayoutParams llBottomLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        LinearLayout.LayoutParams llMiddleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        // Three density bands (up to 160, up to 240, above 240) and, in the lowest band, the
        // display width pick the weights. For example, density 160, width 800 and not platinum
        // give 30/10/60, so the top block gets 30 of 100 parts.
        if (DisplayUtil.getDensityDpi(SettingActivity.this) <= 160) {
            Point point = new Point();
            DisplayUtil.getDisplaySize(SettingActivity.this, point);
            // Wide low-density screens give the bottom block the larger share; narrower ones move
            // space to the top, e.g. 65/15/20 when not platinum.
            if (point.x >= 800) {
                if (platinum) {
                    llTopLayoutParams.weight = 21;
                    llMiddleLayoutParams.weight = 7;
                    llBottomLayoutParams.weight = 72;
                } else {
                    llTopLayoutParams.weight = 30;
                    llMiddleLayoutParams.weight = 10;
                    llBottomLayoutParams.weight = 60;
                }
            } else {
                if (platinum) {
                    llTopLayoutParams.weight = 45;
                    llMiddleLayoutParams.weight = 15;
                    llBottomLayoutParams.weight = 40;
                } else {
                    llTopLayoutParams.weight = 65;
                    llMiddleLayoutParams.weight = 15;
                    llBottomLayoutParams.weight = 20;
                }
            }
        } else if (DisplayUtil.getDensityDpi(SettingActivity.this) <= 240) {
            // In every band the platinum top weight is lower than the non-platinum one, e.g. 30
            // against 48 here.
            if (platinum) {
                llTopLayoutParams.weight = 30;
                llMiddleLayoutParams.weight = 12;
                llBottomLayoutParams.weight = 60;
            } else {
                llTopLayoutParams.weight = 48;
                llMiddleLayoutParams.weight = 12;
                llBottomLayoutParams.weight = 40;
            }
        } else {
            if (platinum) {
                llTopLayoutParams.weight = 25;
                llMiddleLayoutParams.weight = 10;
                llBottomLayoutParams.weight = 65;
            } else {
                llTopLayoutParams.weight = 38;
                llMiddleLayoutParams.weight = 10;
                llBottomLayoutParams.weight = 52;
            }
        }

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_top);
        ll.setLayoutParams(llTopLayoutParams);
        ll.refreshDrawableState();
        ll = (LinearLayout) findViewById(R.id.ll_middle);
        ll.setLayoutParams(llMiddleLayoutParams);
        ll.refreshDrawableState();
        ll = (LinearLayout) findViewById(R.id.ll_bottom);
        ll.setLayoutParams(llBottomLayoutParams);
        ll.refreshDrawableState();

        // A display height above 2200, e.g. 2400, enlarges the text: labels and buttons go to 22
        // sp and inputs to 20 sp.
        Point point = new Point();
        DisplayUtil.getDisplaySize(SettingActivity.this, point);
        if (point.y > 2200) {
            TextView label = (TextView) findViewById(R.id.lblUser);
            TextView label2 = (TextView) findViewById(R.id.lblPassword);
            TextView label3 = (TextView) findViewById(R.id.lblOperatorCode);
            Button btnSubmit = (Button) findViewById(R.id.btnSave);
            Button btnExit = (Button) findViewById(R.id.btnCancel);
            // Each input is resized only together with its label, and only when findViewById found
            // that label.
            if (label != null) {
                label.setTextSize(22.0f);
                userInput.setTextSize(20.0f);
            }
            if (label2 != null) {
                label2.setTextSize(22.0f);
                passwordInput.setTextSize(20.0f);
            }
            if (label3 != null) {
                label3.setTextSize(22.0f);
                operatorCodeInput.setTextSize(20.0f);
            }
            if (btnSubmit != null) {
                btnSubmit.setTextSize(22.0f);
            }
            if (btnExit != null) {
                btnExit.setTextSize(22.0f);
            }
        }
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Combines the Title and Version extras: "X" and "1.0" give "X: Configuration (v 1.0)".
        setTitle(title +": Configuration (v " + version+ ")"); 
        Button cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));
        Button saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new SubmitClickListener(this));

        String termsFile = "hbAccepted.txt";
        // The dialog shows only when needsTerms is true and hbAccepted.txt is not in app storage;
        // a stored full set of credentials skips it even without the file.
        if (needsTerms && !getFileStreamPath(termsFile).exists()) {
            LayoutInflater li = getLayoutInflater();
            View dialog = li.inflate(R.layout.terms_and_conditions,null);
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setView(dialog);
            TextView tcText = (TextView)dialog.findViewById(R.id.txtTC);
            CharSequence cs = Html.fromHtml(SettingActivity.this.getResources().getString(R.string.terms));
            tcText.setText(cs);
            // Not cancelable, so back or an outside tap cannot dismiss it; one of the two buttons
            // must be pressed.
            adb.setCancelable(false)
                    .setPositiveButton("I accept", new DialogCancelListener(this))
                    .setNegativeButton("I do not accept", new DialogExitListener(this));

            AlertDialog ad = adb.create();
            ad.show();
            // getButton returns the button only after show(), so focus and selection are set here;
            // the decline button starts focused.
            Button negButton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
            negButton.requestFocus();
            negButton.setSelected(true);
        }
    }
 
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		super.onCreateOptionsMenu(paramMenu);
		return true;
	}
	@Override
	public void onDestroy() { super.onDestroy();}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the screen without saving, and the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }	
	@Override
	public void onPause() { super.onPause();}
	@Override
	public void onRestart() {super.onRestart();}
	@Override
	public void onResume() { super.onResume();}
	@Override
	public void onStart() { super.onStart(); }
	@Override
	public void onStop() { super.onStop(); }
}
