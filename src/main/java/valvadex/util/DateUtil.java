/*
 * Clock helpers: both millisecond calls read the system clock, and getLogTime formats the current
 * local time for log lines.
 */
package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long systime() {
		return System.currentTimeMillis();
	}

	public static String getLogTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
