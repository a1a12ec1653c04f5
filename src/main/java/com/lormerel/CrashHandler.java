package com.lormerel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores a flag remembering that the app crashed, then hands the
 * exception on to the previous handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

		private Thread.UncaughtExceptionHandler defaultHandler;
		
		SharedPreferences prefs;

		public CrashHandler(Thread.UncaughtExceptionHandler pHandler, Context context) {
			prefs = context.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
			
			defaultHandler = pHandler;
		}

		/**
		 * commit() writes synchronously, so the crash flag is stored before the previous handler
		 * runs.
		 */
		@Override
		public final void uncaughtException(Thread t,Throwable e) {
			//Save the fact app crashed
			prefs.edit().putBoolean("pref_app_has_crashed", true).commit();
			
			// Must not be null; it receives every exception.
			defaultHandler.uncaughtException(t, e);
		}
}
