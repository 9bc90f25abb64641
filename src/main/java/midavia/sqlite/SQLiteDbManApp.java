/*
 * Application subclass whose onCreate does nothing.
 */
package midavia.sqlite;

import android.app.Application;

public class SQLiteDbManApp extends Application {
  @Override
  public void onCreate()
  {
  }
}
