/*
 * Lists the call records held by CallLogManager.instance and builds a new adapter on every resume,
 * so entries added or cleared while away appear. The optional Title extra prefixes the window
 * title. Long presses and touches on the list go to ItemLongClickListener and ItemTouchHandler.
 * The window can also show over the lock screen.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class CallLogActivity extends Activity {

	ListView listView;
	private TextView titleLabel;
	private Button exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_call_log);
		
		listView = (ListView) findViewById(R.id.listCallLog);
		titleLabel = (TextView)findViewById(R.id.listTitleLabel);
		exitButton = (Button)findViewById(R.id.btnCallLogExit);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	String title = extras.getString("Title");
        	setTitle(title + " : Call Log");
        }
        exitButton.setOnClickListener(new CallLogExitListener(this));
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        listView.setOnTouchListener(new ItemTouchHandler(this, this));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	@Override
	public void onDestroy() { super.onDestroy();}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes the activity, and the event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }	
	@Override
	public void onPause() { super.onPause(); }
	@Override
	public void onRestart() {super.onRestart();}
	@Override
	public void onResume() { 
		super.onResume(); 
		CallLogManager clm = CallLogManager.instance;
		// Wraps the manager's current entries list on each resume.
		CallLogAdapter cla = new CallLogAdapter(this, clm.entries);
		cla.notifyDataSetChanged();
		listView.setAdapter(cla);
		// An empty list shows a no-records message; otherwise the count is shown, e.g. three
		// entries give "Last [ 3 ] Call Records".
		if (clm.entries.size() > 0) {
			titleLabel.setText("Last [ " + clm.entries.size() + " ] Call Records");
		} else {
			titleLabel.setText("No call record found!");
		}
	}
	@Override
	public void onStart() { super.onStart(); }
	@Override
	public void onStop() { super.onStop(); }

}
