/*
 * A runnable program that chains the steps in the order a client uses them: check an app, print
 * the six lists, update only when the check gave TRUE, check again, and, given a port, launch the
 * app and wait. It also supplies the Gson-based JSON parser and a console progress updater, which
 * the tests reuse to count actions and read final statuses.
 */
package sa.gov.selteza.bio.bcl.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The README's example, run against stubs/AppServer.java: checks a user app for updates, updates its files,
 * checks again and, given the port that the app listens on, launches it.
 * Arguments: server (host:port), appId, [port].
 */
public final class BclUtilsExample
{
	/**
	 * The TypeToken keeps the nested generic type at runtime, so Gson builds maps of strings for
	 * every entry.
	 */
	static final JsonParser<Map<String, Map<String, String>>> GSON_PARSER =
			json -> new Gson().fromJson(json, new TypeToken<Map<String, Map<String, String>>>() {}.getType());
	
	/** Prints each action and each change of its status, and keeps the last status of each action. */
	static final class PrintingProgressUpdater implements ProgressUpdater
	{
		/**
		 * The position in this list is the action index that insert returns.
		 */
		final List<ProgressStatus> actions = new ArrayList<>();
		/**
		 * A concurrent map lets status updates from several threads write without taking the
		 * insert lock. It keeps only the latest status of each action.
		 */
		final Map<Integer, String> statuses = new ConcurrentHashMap<>();
		
		/**
		 * synchronized makes the add and the size-1 read one step, so two concurrent inserts
		 * cannot get the same index.
		 */
		@Override
		public synchronized int insert(ProgressStatus progressStatus)
		{
			actions.add(progressStatus);
			int actionIndex = actions.size() - 1;
			System.out.println("[" + actionIndex + "] " + progressStatus.getActionType() + " " + progressStatus.getAction());
			// The first status goes through the same path as later changes, so it is printed and
			// stored too.
			updateTextStatusAction(actionIndex, progressStatus.getStatus());
			return actionIndex;
		}
		
		@Override
		public void updateDownloadAction(int actionIndex, double progress)
		{
			// Progress is rounded to a whole percent; for example, 42.6 becomes 43%.
			updateTextStatusAction(actionIndex, String.format("%.0f%%", progress));
		}
		
		@Override
		public void updateTextStatusAction(int actionIndex, String status)
		{
			// put returns the previous status, so a line is printed only on a real change. For
			// example, 42.1 and then 42.3 both give 42% and print once.
			if(!status.equals(statuses.put(actionIndex, status)))
			{
				System.out.println("[" + actionIndex + "] " + status);
			}
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		String serverUrl = args[0];
		String appId = args[1];
		
		List<UpdateCheckerBase.FileInfo> classpathJarsToBeRemoved = new ArrayList<>();
		List<UpdateCheckerBase.FileInfo> classpathJarsToBeDownloaded = new ArrayList<>();
		List<UpdateCheckerBase.FileInfo> modulepathJarsToBeRemoved = new ArrayList<>();
		List<UpdateCheckerBase.FileInfo> modulepathJarsToBeDownloaded = new ArrayList<>();
		List<UpdateCheckerBase.FileInfo> resourcesToBeRemoved = new ArrayList<>();
		List<UpdateCheckerBase.FileInfo> resourcesToBeDownloaded = new ArrayList<>();
		
		// The lists start empty and are filled by the check, and the same objects are then handed
		// to the updater.
		Boolean updates = BclUtils.checkForAppUpdates("http", serverUrl, appId, false,
				classpathJarsToBeRemoved, classpathJarsToBeDownloaded,
				modulepathJarsToBeRemoved, modulepathJarsToBeDownloaded,
				resourcesToBeRemoved, resourcesToBeDownloaded, GSON_PARSER);
		System.out.println("Updates available: " + updates);
		System.out.println("Classpath JARs to be removed: " + classpathJarsToBeRemoved);
		System.out.println("Classpath JARs to be downloaded: " + classpathJarsToBeDownloaded);
		System.out.println("Modulepath JARs to be removed: " + modulepathJarsToBeRemoved);
		System.out.println("Modulepath JARs to be downloaded: " + modulepathJarsToBeDownloaded);
		System.out.println("Resources to be removed: " + resourcesToBeRemoved);
		System.out.println("Resources to be downloaded: " + resourcesToBeDownloaded);
		
		// The check is compared with Boolean.TRUE because it can also give null on failure.
		if(Boolean.TRUE.equals(updates))
		{
			boolean updated = new AppFilesUpdater("http", serverUrl, appId, false,
					classpathJarsToBeRemoved, classpathJarsToBeDownloaded,
					modulepathJarsToBeRemoved, modulepathJarsToBeDownloaded,
					resourcesToBeRemoved, resourcesToBeDownloaded).update(new PrintingProgressUpdater());
			System.out.println("Updated: " + updated);
			System.out.println("Updates available: " + BclUtils.checkForAppUpdates("http", serverUrl, appId, false, GSON_PARSER));
		}
		
		if(args.length > 2)
		{
			// The deadline is fixed before the call, and the cancel callback turns true once 30
			// seconds have passed.
			long deadline = System.currentTimeMillis() + 30000;
			System.out.println("Launched and listening: " + BclUtils.launchAppByBCL("http", serverUrl, appId,
					Integer.parseInt(args[2]), 500, () -> System.currentTimeMillis() > deadline));
		}
	}
}
