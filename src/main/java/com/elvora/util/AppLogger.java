/*
 * Sends leveled messages to Android Log and keeps a log file, appended to in an app-private
 * folder, that is rotated once it reaches a size limit. obtainInstance creates one shared
 * instance, and getInstance returns it, or null before that call. init closes any open writer,
 * then opens the file, rotating it first if it is already at the limit, and sets the tag, level
 * and timestamp format. writeLine prints timestamped lines to that file and rotates it when it
 * grows past the limit. The public level methods apply MessageFormat only when arguments are
 * given, then pass the text to Log.
 */
package com.elvora.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLogger {

	/**
	 * Rotation limit in bytes (1 MiB), checked when the file is opened and after each written
	 * line.
	 */
	private static final long MAX_FILE_SIZE = 1048576;
	/**
	 * With 2, app.log becomes app-1.log and the old app-1.log becomes app-2.log, replacing any
	 * existing app-2.log.
	 */
	private static final int MAX_BACKUPS = 2;
	private static final String LOG_FILE_NAME = "app.log";
	private static final String LOG_DIR_NAME = "log";
	
	/**
	 * Set only by obtainInstance, so getInstance callers get null until then; the public
	 * constructor does not set it.
	 */
	private static AppLogger instance = null;
	
	/**
	 * isLoggable lets a message through when its level's ordinal is at least this level's ordinal.
	 */
	private LogLevel level = LogLevel.DEBUG;
	private String tag = "Acme.SmartControl.Partner";
	
	private File logFile;
	private SimpleDateFormat dateFormat = null;
	/**
	 * Null when no file is open or opening failed; writeLine then returns without writing.
	 */
	private PrintWriter writer;
	
	public static AppLogger getInstance() {
		return instance;
	}
	
	/**
	 * The first call creates the instance from the given Context; later calls ignore the Context
	 * and return the same object.
	 */
	public static AppLogger obtainInstance(Context context) {
		if ( instance == null ) {
			instance = new AppLogger(context);
		}
		
		return instance;
	}
	
	public AppLogger(Context context) {
		init(context, "Acme.SmartControl.Partner", LOG_FILE_NAME, LogLevel.DEBUG);
	}
	
	/**
	 * getDir returns the folder, creating it if needed. The file is opened for append with
	 * auto-flush, and null is returned when the folder is null or opening fails.
	 */
	private File openLogFile(Context context, String fileName) {
		File logDir = context.getDir(LOG_DIR_NAME, 0);
		
		try
		{
			if (logDir != null) {
				File outputFile = new File(logDir, fileName);

				if ( outputFile.exists() && outputFile.length() >= MAX_FILE_SIZE) {
					rotateLogFile(outputFile);
					
					// The rename frees the original name, so opening it below starts an empty
					// file.
					outputFile = new File(logDir, fileName);
				}
				
				writer = new PrintWriter(new FileWriter(outputFile, true), true);
				return outputFile;
			}else
			{
				Log.w(tag, "Could not create log file because Log folder does not exist!");
			}
		} catch (IOException e)
		{
			Log.e(tag, "Failed while opening the log file.", e);
			writer = null;
		}

		return null;
	}
	
	/**
	 * Synchronized, so lines from several threads don't interleave and rotation runs for one
	 * caller at a time. Each line reads: date, level, tag, thread name, " - ", then the text.
	 */
	private synchronized void writeLine(LogLevel pLevel, String text) {
		try {
			if (writer == null)
				return;
			
			if ( isLoggable(pLevel) ) {
				Date now = new Date();
				
				writer.print(dateFormat.format(now));
				writer.print(" ");
				writer.print(pLevel.toString());
				writer.print(" ");
				writer.print(tag);
				writer.print(" ");
				writer.print(Thread.currentThread().getName());
				writer.print(" - ");
				writer.println(text);

				// println has already flushed, so the length includes this line. The writer is
				// closed before the rename, then reopened without append at the now free path.
				// logFile is non-null here because writer is only set when a file was opened.
				if (this.logFile.length() >= MAX_FILE_SIZE) {
					closeWriter();
					rotateLogFile(this.logFile);
					try {
						writer = new PrintWriter(new FileWriter(this.logFile), true);
					} catch (IOException e) {
						// If reopening fails, writer stays null from closeWriter and later lines
						// are dropped.
						Log.e(tag, "Exception: ", e);
					}
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Failed to write to log: " + e.toString());
		}
	}
	
	/**
	 * Splits the name at its last dot, or uses an empty extension when there is none. For app.log
	 * it deletes app-2.log, renames app-1.log to app-2.log, then app.log to app-1.log. delete and
	 * renameTo failures return false and are not checked.
	 */
	private void rotateLogFile(File logFile) {
		int dotIdx = logFile.getName().lastIndexOf('.');
		
		try {
			if (dotIdx < 0)
				dotIdx = logFile.getName().length();
			
			String fileBase = logFile.getName().substring(0, dotIdx);
			String fileExt = logFile.getName().substring(dotIdx);
			
			// Remove the oldest backup.
			File oldestFile = new File(logFile.getParentFile(),
					fileBase + "-" + MAX_BACKUPS + fileExt);

			if (oldestFile.exists())
				oldestFile.delete();
			
			// Counts down so that each rename targets a name just freed; with MAX_BACKUPS at 2,
			// only i = 1 runs.
			for (int i = MAX_BACKUPS - 1; i >= 1; --i) {
				String backupName = fileBase + "-" + i + fileExt;
				File backupFile = new File(logFile.getParentFile(), backupName);

				if (backupFile.exists()) {
					File replaceFile = new File(
							logFile.getParentFile(), fileBase + "-"
									+ (i + 1) + fileExt);
					backupFile.renameTo(replaceFile);
				}
			}
			
			logFile.renameTo(new File(logFile.getParentFile(), fileBase + "-1" + fileExt));
			
		} catch (Exception e) {
			Log.e(tag, "Failed while rotating the log file.", e);
		}
	}
	
	public LogLevel getLevel() {
		return level;
	}
	
	public void close() {
		closeWriter();
	}
	
	/**
	 * May be called again to change the tag, file or level. The tag is set before openLogFile so
	 * that its warnings use the new tag.
	 */
	public void init(Context context, String tag, String logFileName, LogLevel level) {
		try
		{
			if (writer != null) {
				writer.flush();
				writer.close();
				writer = null;
			}
			
			this.tag = tag;
			
			this.logFile = openLogFile(context, logFileName);

			this.level = level;
			// The US locale keeps month and zone text the same whatever the device locale is.
			this.dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm:ss z", Locale.US);		
		} catch (Exception e)
		{
			Log.e(this.tag, "Failed to init Logger: " + e.toString());
		}		
	}
	
	public void setLevel(LogLevel level) {
		this.level = level;
	}
	
	/**
	 * With no arguments MessageFormat is skipped, so text containing braces or apostrophes is
	 * logged unchanged.
	 */
	public void debug(String message, Object... args) {
		if ( isLoggable(LogLevel.DEBUG) ) {
			if (args.length > 0)
				message = java.text.MessageFormat.format(message, args);
			
			Log.d(tag, message);		
		}
	}
	
	public void logException(Throwable ex) {
		Log.e(tag, Log.getStackTraceString(ex), ex);		
	}
	
	public boolean isLoggable(LogLevel pLevel) {
		return pLevel.ordinal() >= this.level.ordinal();
	}
	
	/**
	 * Leaves writer null, so writeLine drops lines until init opens a file again.
	 */
	public void closeWriter() {
		if (writer != null) {
			writer.flush();
			writer.close();
			writer = null;
		}
	}
	
	/**
	 * Filtered on DEVELOPER but written at Android debug priority.
	 */
	public void developer(String message, Object... args) {
		if ( isLoggable(LogLevel.DEVELOPER) ) {
			if (args.length > 0)
				message = java.text.MessageFormat.format(message, args);
			
			Log.d(tag, message);	
		}
		
	}
	
	public void info(String message, Object... args) {
		if ( isLoggable(LogLevel.INFO) ) {
			if (args.length > 0) 
				message = java.text.MessageFormat.format(message, args);			
			
			Log.i(tag, message);
		}
	}
	
	public void warn(String message, Object... args) {
		if ( isLoggable(LogLevel.WARN) ) {
			if (args.length > 0) 
				message = java.text.MessageFormat.format(message, args);
			
			Log.w(tag, message);
		}
	}
	
	/**
	 * Unlike the other level methods, this one does not check isLoggable.
	 */
	public void error(String message, Object... args) {
		if (args.length > 0)
			message = java.text.MessageFormat.format(message, args);
		
		Log.e(tag, message);
	}
			
}
