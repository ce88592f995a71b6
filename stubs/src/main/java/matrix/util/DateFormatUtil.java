package matrix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Stand-in for the database kernel's date formats, which cannot be had here.
 */
public class DateFormatUtil {
	public static DateFormat getGenericDateFormat() {
		return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	}
}
