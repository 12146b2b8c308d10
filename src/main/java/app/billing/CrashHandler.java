/*
 * Records crashes to an appended private file named "stack.trace" and then forwards them to the
 * handler that was the default when this object was built. When the direct cause's text names
 * android.os.DeadSystemException, it writes no log; it schedules the splash activity to start 500
 * ms later and exits with status 2. collectDeviceInfo must run before saveCrashLog for a device
 * header to appear. Build this before installing it with
 * Thread.setDefaultUncaughtExceptionHandler, because the constructor captures whichever handler is
 * current then.
 */
package app.billing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.SplashActivity;

import app.teltavex.RouteRepository;
import app.route.map.MapUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	public final Context context;
	/**
	 * Non-DeadSystem crashes end here after logging, so this must be the previous handler and not
	 * this object.
	 */
	public final Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Stays null until collectDeviceInfo runs, and while it is null saveCrashLog leaves out the
	 * whole Device block.
	 */
	public String deviceInfo;

	public CrashHandler(Context cx)
	{
		this.context = cx;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	///	Collect device info.
	@SuppressWarnings("WeakerAccess")
	public void collectDeviceInfo()
	{
		// The first line holds the version label, OS release, manufacturer and model, separated by
		// commas; the second line is the repository's hashed serial.
		deviceInfo = String.format("%s, %s, %s, %s\n%s\n",
			MapUtils.getAppVersionLabel(context), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL,
			RouteRepository.getInstance2().getHashedSerial("ttt"));
	}

	/**
	 * Save crash log to file.
	 *
	 * @param ex The exception
	 * @param fromLog Generate crash log for exception log
	 */
	public final void saveCrashLog(Throwable ex, boolean fromLog)
	{
		// Only one level of cause is written; a cause's own cause is not walked.
		Throwable cause = ex.getCause();
		StringBuilder sb = new StringBuilder();
		if(deviceInfo != null)
		{
			sb.append("------------ Device ------------\n");
			sb.append(deviceInfo);
			// Epoch milliseconds at the moment the log is written, placed under the device line.
			sb.append(System.currentTimeMillis());
			sb.append("\n");
			sb.append("-------------------------------\n\n");
		}
		// fromLog changes only the heading text; the trace and cause sections are identical either
		// way.
		if(fromLog)
			sb.append("------- Stack trace (Log)------\n");
		else
			sb.append("--------- Stack trace ---------\n");
		sb.append(ex.toString());
		sb.append("\n");
		for(StackTraceElement el: ex.getStackTrace())
			sb.append("    at ").append(el.toString()).append("\n");
		sb.append("-------------------------------\n\n");
		if(cause != null)
		{
			sb.append("------------ Cause ------------\n");
			sb.append(cause.toString()).append("\n");
			for(StackTraceElement el: cause.getStackTrace())
				sb.append("    at ").append(el.toString()).append("\n");
			sb.append("-------------------------------\n\n");
		}
		sb.append("\n\n");
		try
		{
			// MODE_APPEND makes successive crashes pile up in one file instead of overwriting it.
			FileOutputStream fos = context.openFileOutput("stack.trace", Context.MODE_PRIVATE | Context.MODE_APPEND);
			fos.write(sb.toString().getBytes());
			fos.flush();
			fos.close();
		}
		catch(IOException ee)
		{
			// A write failure is only printed, and uncaughtException still goes on to the default
			// handler.
			ee.printStackTrace();
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		// The match is a substring test on the direct cause only, so a top-level
		// DeadSystemException or a deeper one does not take this branch.
		Throwable cause = e.getCause();
		// On DeadSystemException, schedule a restart through the splash screen and exit
		if(cause != null && cause.toString().contains("android.os.DeadSystemException"))
		{
			Intent i = new Intent(context, SplashActivity.class);
			i.putExtra("com.albetia.smartbusroute4.MyExceptionHandler.extra.deadsystemexception_crash", true);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// FLAG_ONE_SHOT lets the restart intent fire once, and FLAG_IMMUTABLE keeps the extras
			// as built above.
			PendingIntent intent = PendingIntent.getActivity(
					Application.instance.getBaseContext(), 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager mgr = (AlarmManager)Application.instance.getBaseContext().getSystemService(Context.ALARM_SERVICE);
			if(mgr != null)
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, intent);
			System.exit(2);
		}
		else
		{
			// The log is written first because the default handler normally ends the process.
			saveCrashLog(e, false);
			defaultHandler.uncaughtException(t, e);
		}
	}
}
