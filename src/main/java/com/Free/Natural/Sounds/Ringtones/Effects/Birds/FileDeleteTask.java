package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  /**
   * Told whether the file was deleted
   */
  public interface DeleteResultListener
  {
    void onResult(boolean result);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    listener.onResult(result);
  }
}
