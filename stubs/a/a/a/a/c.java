// Stand-in for the crash-reporting library's logger (a.a.a.a.c.h().a(tag, message)); logs through java.util.logging.
package a.a.a.a;

import java.util.logging.Logger;

public class c
{
  private static final c a = new c();

  public static c h()
  {
    return a;
  }

  public void a(String tag, String message)
  {
    Logger.getLogger(tag).info(message);
  }
}
