/*
 * Runs MainActivity.loadSettings on a background thread and then finishes the activity on the UI
 * thread once loading returns. Its parameter, progress and result values are unused.
 */
package uk.co.galsatra.dialer;

import android.os.AsyncTask;

public final class StartupTask extends AsyncTask<Object, Object, Object>
{
    final MainActivity activity;
    
    public StartupTask(MainActivity a)
    {
      this.activity = a;
    }
    
    @Override
    protected final Object doInBackground(Object... paramArrayOfObject)
    {
       this.activity.loadSettings();
      return null;
    }
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      this.activity.finish();
    }
    
    @Override
    protected final void onPreExecute() {}
    
    @Override
    protected final void onProgressUpdate(Object... paramVarArgs) {}
}
