package com.ralnevan.android.shellappsdk.util;

import android.util.Log;

/**
 * Logger is a thin wrapper for am ADT's Log class. It is written mainly to do some compile-time configurations by
 * a developer. There are five different levels to log, verbose, debug, info, warn and error. Each level can also
 * be enabled/disabled some of them, for example, if you want to enable logging only the below info level, just change 
 * the default option in this class to see the logging level.
 * 
 */
public class Logger {
  // Flags to decide if the messge should be logged at certain level.
  // It is essentially if Log.isLoggable works well, it is the best way
  // to decide based on the tag.
  private static boolean verboseEnabled = false;
  /**
   * These flags are fixed in code; change the defaults here to change what is logged. With these
   * defaults, verbose and debug calls are dropped.
   */
  private static boolean debugEnabled = false;
  private static boolean infoEnabled = true;
  private static boolean warnEnabled = true;
  private static boolean errorEnabled = true;
  
  /**
   * Each method checks only its own flag, so levels are independent: enabling verbose does not
   * enable debug.
   */
  public static void verbose(String tag, String msg) {
    if (verboseEnabled) {
      Log.v(tag, msg);
    }
  }
 
  /**
   * The Throwable overloads hand tr to Log, which prints its stack trace with the message.
   */
  public static void verbose(String tag, String msg, Throwable tr) {
    if (verboseEnabled) {
      Log.v(tag, msg, tr);
    }
  }
  
  public static void debug(String tag, String msg) {
    if (debugEnabled) {
      Log.d(tag, msg);
    }
  }
  
  public static void debug(String tag, String msg, Throwable tr) {
    if (debugEnabled) {
      Log.d(tag, msg,tr);
    }
  }  
  
  public static void info(String tag, String msg) {
    if (infoEnabled) {
      Log.i(tag, msg);
    }
  }

  public static void info(String tag, String msg, Throwable tr) {
    if (infoEnabled) {
      Log.i(tag, msg, tr);
    }
  }
  
  public static void warn(String tag, String msg) {
    if (warnEnabled) {
      Log.w(tag, msg);
    }
  }
  
  public static void warn(String tag, String msg, Throwable tr) {
    if (warnEnabled) {
      Log.w(tag, msg, tr);
    }
  } 
  
  public static void error(String tag, String msg) {
    if (errorEnabled) {
      Log.e(tag, msg);
    }
  }
  
  public static void error(String tag, String msg, Throwable tr) {
    if (errorEnabled) {
      Log.e(tag, msg, tr);
    }
  }   

}
