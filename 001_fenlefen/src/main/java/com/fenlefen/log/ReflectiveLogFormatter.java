/*
 * Formats log messages from a template of ${key} placeholders, reading the values off LogMsg
 * through reflection. A static table maps each placeholder key to a no-argument getter. Each
 * formatter instance compiles its template into a Selector once, and every formatLog call
 * substitutes it against a per-message dictionary that invokes the matching getter. Unknown keys
 * and failing getters yield empty text, while a PropertyNotFoundException from substitution falls
 * back to the message's own toString.
 */
package com.fenlefen.log;

import com.fenlefen.common.Dictionary;
import com.fenlefen.common.util.StringUtil;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.lang.reflect.Method;
import java.util.HashMap;

import javax.el.PropertyNotFoundException;

public class ReflectiveLogFormatter extends LogFormatter {
  public static final String DEFAULT_FORMAT = "${level} ${timestamp} ${id} ${text} ${filterType} ${filterName}";

  /**
   * Shared by all instances and filled once at class load; "body" and "payload" are aliases for
   * the same getter.
   */
  static HashMap<String, Method> lookup = new HashMap<String, Method>();
  Selector<String> wild = null;
  static {
    // One try covers every registration, so if a getter is missing, that key and all keys after it
    // stay unregistered.
    try {
      Class<?>[] emptyClassArray = new Class[0];
      Class<?> clazz = LogMsg.class;
      lookup.put("level", clazz.getMethod("getLevelText", emptyClassArray));
      lookup.put("id", clazz.getMethod("getMessageID", emptyClassArray));
      lookup.put("ip", clazz.getMethod("getClientIPAddr", emptyClassArray));
      lookup.put("t", clazz.getMethod("getTimeStamp", emptyClassArray));
      lookup.put("timestamp",
          clazz.getMethod("getTimeStampFormat", emptyClassArray));
      lookup.put("filterName", clazz.getMethod("getFilterName", emptyClassArray));
      lookup.put("filterType", clazz.getMethod("getFilterType",
          emptyClassArray));
      lookup.put("text", clazz.getMethod("getLogText", emptyClassArray));
      lookup.put("body", clazz.getMethod("getPayload", emptyClassArray));
      lookup.put("payload", clazz.getMethod("getPayload", emptyClassArray));
    } catch (NoSuchMethodException exp) {
      Trace.error("Unable to find the method: " + exp);
      Trace.debug(exp);
    }
  }

  public ReflectiveLogFormatter(String format) {
    format = StringUtil.alphabeticEscape(format);
    wild = new Selector<String>(format, String.class);
  }

  public ReflectiveLogFormatter() {
    this(DEFAULT_FORMAT);
  }

  private class LogFormatDictionary implements Dictionary {
    LogMsg msg;

    public LogFormatDictionary(LogMsg msg) {
      this.msg = msg;
    }

    public Object get(String key) {
      if (!containsKey(key)) {
        return "";
      }
      try {
        Method method = lookup.get(key);
        Object ret = method.invoke(msg);
        // Byte-array results such as a payload are decoded with the platform default charset.
        if (ret instanceof byte[]) {
          ret = new String((byte[]) ret);
        }
        return ret;
      } catch (Exception exp) {
        Trace
            .error("Problem invoking the method referenced by " + key + " in the log formater");
        Trace.debug(exp);
        return "";
      }
    }

    public boolean containsKey(String name) {
      return lookup.containsKey(name);
    }

  }

  @Override
  public String formatLog(LogMsg msg) {
    try {
      return (String) wild.substitute(new LogFormatDictionary(msg));
    } catch (PropertyNotFoundException pnf) {
      return msg.toString();
    }
  }
}
