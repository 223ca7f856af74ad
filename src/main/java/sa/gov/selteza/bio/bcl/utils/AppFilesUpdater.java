/*
 * Applies an update plan to an app's local folders: given removal and download lists for classpath
 * jars, modulepath jars and resources, it builds the server URLs plus local base and temp paths
 * for either the shared or the per-user layout. It first checks that every file to be removed is
 * writable, then passes each category to the inherited updateFiles with progress reported through
 * the caller's ProgressUpdater. Finally it deletes its temp folders and any empty directories left
 * behind. The six lists have the same shape as those filled by AppUpdateChecker.checkForUpdates.
 */
package sa.gov.selteza.bio.bcl.utils;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

public final class AppFilesUpdater extends FilesUpdaterBase
{
	private static final Logger LOGGER = Logger.getLogger(AppFilesUpdater.class.getName());
	
	/**
	 * Fills the %s after protocol and server in each URL format, and the single %s in each local
	 * path format.
	 */
	private String appId;
	/**
	 * Chooses between the SHARED_APP_* paths and the per-user USER_APP_* paths; the server URLs
	 * are the same either way.
	 */
	private boolean sharedApp;
	/**
	 * The constructor stores the caller's list references directly, so any change the caller makes
	 * to them before update() is seen here.
	 */
	private List<UpdateCheckerBase.FileInfo> classpathJarsToBeRemoved;
	private List<UpdateCheckerBase.FileInfo> classpathJarsToBeDownloaded;
	private List<UpdateCheckerBase.FileInfo> modulepathJarsToBeRemoved;
	private List<UpdateCheckerBase.FileInfo> modulepathJarsToBeDownloaded;
	private List<UpdateCheckerBase.FileInfo> resourcesToBeRemoved;
	private List<UpdateCheckerBase.FileInfo> resourcesToBeDownloaded;
	
	public AppFilesUpdater(
			String protocol, String serverUrl,
			String appId, boolean sharedApp,
			List<UpdateCheckerBase.FileInfo> classpathJarsToBeRemoved, List<UpdateCheckerBase.FileInfo> classpathJarsToBeDownloaded,
			List<UpdateCheckerBase.FileInfo> modulepathJarsToBeRemoved, List<UpdateCheckerBase.FileInfo> modulepathJarsToBeDownloaded,
			List<UpdateCheckerBase.FileInfo> resourcesToBeRemoved, List<UpdateCheckerBase.FileInfo> resourcesToBeDownloaded)
	{
		super(protocol, serverUrl);
		this.appId = appId;
		this.sharedApp = sharedApp;
		this.classpathJarsToBeRemoved = classpathJarsToBeRemoved;
		this.classpathJarsToBeDownloaded = classpathJarsToBeDownloaded;
		this.modulepathJarsToBeRemoved = modulepathJarsToBeRemoved;
		this.modulepathJarsToBeDownloaded = modulepathJarsToBeDownloaded;
		this.resourcesToBeRemoved = resourcesToBeRemoved;
		this.resourcesToBeDownloaded = resourcesToBeDownloaded;
	}
	
	/**
	 * Returns false at once, before touching any file, if some file to be removed is not writable.
	 * Otherwise it returns true only when all three categories report success, and the temp and
	 * empty-folder cleanup runs whatever they return.
	 */
	public boolean update(ProgressUpdater progressUpdater)
	{
		LOGGER.info("Updating...");
		
		// The clock value and its +1 and +2 give three distinct subfolders under the temp folder,
		// e.g. 5000 yields temp/5000, temp/5001 and temp/5002 for classpath jars, modulepath jars
		// and resources.
		long randomTime = System.currentTimeMillis();
		
		String classpathJarsBaseUrl = String.format(BclConstants.APP_CLASSPATH_JARS_URL, this.protocol, this.serverUrl, this.appId);
		String modulepathJarsBaseUrl = String.format(BclConstants.APP_MODULEPATH_JARS_URL, this.protocol, this.serverUrl, this.appId);
		String resourcesBaseUrl = String.format(BclConstants.APP_RESOURCES_URL, this.protocol, this.serverUrl, this.appId);
		
		String classpathJarsBasePath = String.format(this.sharedApp ? BclConstants.SHARED_APP_CLASSPATH_JARS_PATH : BclConstants.USER_APP_CLASSPATH_JARS_PATH, this.appId);
		String modulepathJarsBasePath = String.format(this.sharedApp ? BclConstants.SHARED_APP_MODULEPATH_JARS_PATH : BclConstants.USER_APP_MODULEPATH_JARS_PATH, this.appId);
		String resourcesBasePath = String.format(this.sharedApp ? BclConstants.SHARED_APP_RESOURCES_PATH : BclConstants.USER_APP_RESOURCES_PATH, this.appId);
		
		String classpathJarsTempPath = String.format(this.sharedApp ? BclConstants.SHARED_APP_TEMP_PATH : BclConstants.USER_APP_TEMP_PATH, this.appId) + "/" + randomTime;
		String modulepathJarsTempPath = String.format(this.sharedApp ? BclConstants.SHARED_APP_TEMP_PATH : BclConstants.USER_APP_TEMP_PATH, this.appId) + "/" + (randomTime + 1);
		String resourcesTempPath = String.format(this.sharedApp ? BclConstants.SHARED_APP_TEMP_PATH : BclConstants.USER_APP_TEMP_PATH, this.appId) + "/" + (randomTime + 2);
		
		// Parent of the three temp subfolders; it is only used at the end, when its subfolders are
		// already deleted.
		String tempFolderPath = String.format(this.sharedApp ? BclConstants.SHARED_APP_TEMP_PATH : BclConstants.USER_APP_TEMP_PATH, this.appId);
		
		LOGGER.info("classpathJarsBaseUrl = " + classpathJarsBaseUrl);
		LOGGER.info("modulepathJarsBaseUrl = " + modulepathJarsBaseUrl);
		LOGGER.info("resourcesBaseUrl = " + resourcesBaseUrl);
		LOGGER.info("classpathJarsBasePath = " + classpathJarsBasePath);
		LOGGER.info("modulepathJarsBasePath = " + modulepathJarsBasePath);
		LOGGER.info("resourcesBasePath = " + resourcesBasePath);
		LOGGER.info("classpathJarsTempPath = " + classpathJarsTempPath);
		LOGGER.info("modulepathJarsTempPath = " + modulepathJarsTempPath);
		LOGGER.info("resourcesTempPath = " + resourcesTempPath);
		
		ProgressStatus progressStatus = new ProgressStatus("Making sure all files to be updated are writable", "FILES_CHECK", "In Progress");
		int actionIndex = progressUpdater.insert(progressStatus);
		
		// The || chain stops at the first category that has a non-writable file, and the whole
		// check runs before any removal, so a failure here leaves the installed files untouched.
		boolean someFilesAreNotWritable = 
				checkIfSomeFilesAreNotWritable(classpathJarsBasePath, this.classpathJarsToBeRemoved) ||
				checkIfSomeFilesAreNotWritable(modulepathJarsBasePath, this.modulepathJarsToBeRemoved) ||
				checkIfSomeFilesAreNotWritable(resourcesBasePath, this.resourcesToBeRemoved);
		if(someFilesAreNotWritable)
		{
			progressUpdater.updateTextStatusAction(actionIndex, "FAILED");
			return false;
		}
		
		progressUpdater.updateTextStatusAction(actionIndex, "DONE");
		
		// The three categories run one after another, and a failed category does not stop the next
		// one, because the results are only combined in the return statement.
		boolean classpathJarsUpdated = updateFiles(
				this.classpathJarsToBeRemoved, this.classpathJarsToBeDownloaded,
				BclConstants.SERVER_CONNECT_TIMEOUT_SECONDS, BclConstants.SERVER_READ_TIMEOUT_SECONDS,
				progressUpdater, classpathJarsBaseUrl, classpathJarsBasePath, classpathJarsTempPath, true);
		boolean modulepathJarsUpdated = updateFiles(
				this.modulepathJarsToBeRemoved, this.modulepathJarsToBeDownloaded,
				BclConstants.SERVER_CONNECT_TIMEOUT_SECONDS, BclConstants.SERVER_READ_TIMEOUT_SECONDS,
				progressUpdater, modulepathJarsBaseUrl, modulepathJarsBasePath, modulepathJarsTempPath, true);
		boolean resourcesUpdated = updateFiles(
				this.resourcesToBeRemoved, this.resourcesToBeDownloaded,
				BclConstants.SERVER_CONNECT_TIMEOUT_SECONDS, BclConstants.SERVER_READ_TIMEOUT_SECONDS,
				progressUpdater, resourcesBaseUrl, resourcesBasePath, resourcesTempPath, false);
		
		// Temp subfolders are removed whether or not the updates succeeded.
		deleteFileRecursively(new File(classpathJarsTempPath));
		deleteFileRecursively(new File(modulepathJarsTempPath));
		deleteFileRecursively(new File(resourcesTempPath));
		
		deleteEmptyFolders(new File(classpathJarsBasePath));
		deleteEmptyFolders(new File(modulepathJarsBasePath));
		deleteEmptyFolders(new File(resourcesBasePath));
		// The temp parent comes last so it is empty once the three subfolders above are gone.
		deleteEmptyFolders(new File(tempFolderPath));
		
		return classpathJarsUpdated && modulepathJarsUpdated && resourcesUpdated;
	}
}
