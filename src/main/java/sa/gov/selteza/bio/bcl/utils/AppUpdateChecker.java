/*
 * Works out what an app's local folders need in order to match the server. For each of classpath
 * jars, modulepath jars and resources it lists the local files with getLocalFilesInfo and reads
 * the remote list from a ".hashes" document through the injected JsonParser. It then fills
 * caller-supplied lists with the set differences under FileInfo.equals, so those lists are the
 * real output. For jars, a ".jar" is spared from removal when its ".jar.pack.gz" sibling matches
 * the server. checkForUpdates returns null if any listing fails, and otherwise whether any list
 * ended up non-empty.
 */
package sa.gov.selteza.bio.bcl.utils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class AppUpdateChecker extends UpdateCheckerBase
{
	private static final Logger LOGGER = Logger.getLogger(AppUpdateChecker.class.getName());
	
	/**
	 * Kept here to build the URLs, while jsonParser goes to the superclass.
	 */
	private String protocol;
	private String serverUrl;
	private String appId;
	private boolean sharedApp;
	/**
	 * Output lists: they are only ever appended to, so entries already present stay, and calling
	 * checkForUpdates twice with the same lists adds the differences again.
	 */
	private List<FileInfo> classpathJarsToBeRemoved;
	private List<FileInfo> classpathJarsToBeDownloaded;
	private List<FileInfo> modulepathJarsToBeRemoved;
	private List<FileInfo> modulepathJarsToBeDownloaded;
	private List<FileInfo> resourcesToBeRemoved;
	private List<FileInfo> resourcesToBeDownloaded;
	
	public AppUpdateChecker(
			String protocol, String serverUrl,
			String appId, boolean sharedApp,
			List<FileInfo> classpathJarsToBeRemoved, List<FileInfo> classpathJarsToBeDownloaded,
			List<FileInfo> modulepathJarsToBeRemoved, List<FileInfo> modulepathJarsToBeDownloaded,
			List<FileInfo> resourcesToBeRemoved, List<FileInfo> resourcesToBeDownloaded,
			JsonParser<Map<String, Map<String, String>>> jsonParser)
	{
		super(jsonParser);
		this.protocol = protocol;
		this.serverUrl = serverUrl;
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
	 * Returns null as soon as one category's local or remote listing is null. Lists filled by
	 * earlier categories stay filled in that case, so a null for resources still leaves both jar
	 * categories populated.
	 */
	public Boolean checkForUpdates()
	{
		File classpathJarsFolder;
		if(this.sharedApp)
		{
			classpathJarsFolder = new File(String.format(BclConstants.SHARED_APP_CLASSPATH_JARS_PATH, this.appId));
		}
		else
		{
			classpathJarsFolder = new File(String.format(BclConstants.USER_APP_CLASSPATH_JARS_PATH, this.appId));
		}
		
		List<FileInfo> localClasspathJars = getLocalFilesInfo(classpathJarsFolder, classpathJarsFolder, true);
		// The remote manifest sits next to the category folder URL, with ".hashes" appended.
		List<FileInfo> remoteClasspathJars = getRemoteFilesInfo(String.format(BclConstants.APP_CLASSPATH_JARS_URL, this.protocol, this.serverUrl, this.appId) + ".hashes", this.jsonParser);
		
		if(localClasspathJars == null || remoteClasspathJars == null)
		{
			return null;
		}
		
		// Removal list = local minus remote: a file missing on the server, or whose FileInfo
		// differs from the server's, is marked for removal.
		this.classpathJarsToBeRemoved.addAll(localClasspathJars);
		this.classpathJarsToBeRemoved.removeAll(remoteClasspathJars);
		{ // Keep a '.jar' whose local '.jar.pack.gz' equals the remote one.
			Iterator<FileInfo> iterator = this.classpathJarsToBeRemoved.iterator();
			while(iterator.hasNext())
			{
				FileInfo fileInfo = iterator.next();
				String fileRelativePath = fileInfo.getFileRelativePath();
				
				// Example: "a.jar" is local but not on the server, and local "a.jar.pack.gz"
				// equals remote "a.jar.pack.gz"; then "a.jar" is dropped from the removal list and
				// stays on disk. If the packed file is missing locally or remotely, or differs,
				// "a.jar" stays marked.
				if(fileRelativePath.endsWith(".jar"))
				{
					String compressedPackedJarRelativePath = fileRelativePath + ".pack.gz";
					
					FileInfo local = null;
					{
						for(FileInfo localFileInfo : localClasspathJars)
						{
							if(localFileInfo.getFileRelativePath().equals(compressedPackedJarRelativePath))
							{
								local = localFileInfo;
								break;
							}
						}
					}
					if(local != null)
					{
						for(FileInfo remoteFileInfo : remoteClasspathJars)
						{
							if(remoteFileInfo.getFileRelativePath().equals(compressedPackedJarRelativePath))
							{
								if(remoteFileInfo.equals(local))
								{
									iterator.remove();
								}
								
								// Only the first remote entry with that path is compared.
								break;
							}
						}
					}
				}
			}
		}
		// Download list = remote minus local, so an unchanged file is neither removed nor
		// downloaded.
		this.classpathJarsToBeDownloaded.addAll(remoteClasspathJars);
		this.classpathJarsToBeDownloaded.removeAll(localClasspathJars);
		
		LOGGER.info("localClasspathJars = " + localClasspathJars);
		LOGGER.info("remoteClasspathJars = " + remoteClasspathJars);
		LOGGER.info("classpathJarsToBeRemoved = " + this.classpathJarsToBeRemoved);
		LOGGER.info("classpathJarsToBeDownloaded = " + this.classpathJarsToBeDownloaded);
		
		
		// Same three steps as for classpath jars, against the modulepath folder and manifest.
		File modulepathJarsFolder;
		if(this.sharedApp)
		{
			modulepathJarsFolder = new File(String.format(BclConstants.SHARED_APP_MODULEPATH_JARS_PATH, this.appId));
		}
		else
		{
			modulepathJarsFolder = new File(String.format(BclConstants.USER_APP_MODULEPATH_JARS_PATH, this.appId));
		}
		
		List<FileInfo> localModulepathJars = getLocalFilesInfo(modulepathJarsFolder, modulepathJarsFolder, true);
		List<FileInfo> remoteModulepathJars = getRemoteFilesInfo(String.format(BclConstants.APP_MODULEPATH_JARS_URL, this.protocol, this.serverUrl, this.appId) + ".hashes", this.jsonParser);
		
		if(localModulepathJars == null || remoteModulepathJars == null)
		{
			return null;
		}
		
		this.modulepathJarsToBeRemoved.addAll(localModulepathJars);
		this.modulepathJarsToBeRemoved.removeAll(remoteModulepathJars);
		{ // Keep a '.jar' whose local '.jar.pack.gz' equals the remote one.
			Iterator<FileInfo> iterator = this.modulepathJarsToBeRemoved.iterator();
			while(iterator.hasNext())
			{
				FileInfo fileInfo = iterator.next();
				String fileRelativePath = fileInfo.getFileRelativePath();
				
				if(fileRelativePath.endsWith(".jar"))
				{
					String compressedPackedJarRelativePath = fileRelativePath + ".pack.gz";
					
					FileInfo local = null;
					{
						for(FileInfo localFileInfo : localModulepathJars)
						{
							if(localFileInfo.getFileRelativePath().equals(compressedPackedJarRelativePath))
							{
								local = localFileInfo;
								break;
							}
						}
					}
					if(local != null)
					{
						for(FileInfo remoteFileInfo : remoteModulepathJars)
						{
							if(remoteFileInfo.getFileRelativePath().equals(compressedPackedJarRelativePath))
							{
								if(remoteFileInfo.equals(local))
								{
									iterator.remove();
								}
								
								break;
							}
						}
					}
				}
			}
		}
		this.modulepathJarsToBeDownloaded.addAll(remoteModulepathJars);
		this.modulepathJarsToBeDownloaded.removeAll(localModulepathJars);
		
		LOGGER.info("localModulepathJars = " + localModulepathJars);
		LOGGER.info("remoteModulepathJars = " + remoteModulepathJars);
		LOGGER.info("modulepathJarsToBeRemoved = " + this.modulepathJarsToBeRemoved);
		LOGGER.info("modulepathJarsToBeDownloaded = " + this.modulepathJarsToBeDownloaded);
		
		
		File resourcesFolder;
		if(this.sharedApp)
		{
			resourcesFolder = new File(String.format(BclConstants.SHARED_APP_RESOURCES_PATH, this.appId));
		}
		else
		{
			resourcesFolder = new File(String.format(BclConstants.USER_APP_RESOURCES_PATH, this.appId));
		}
		
		List<FileInfo> localResources = getLocalFilesInfo(resourcesFolder, resourcesFolder, true);
		List<FileInfo> remoteResources = getRemoteFilesInfo(String.format(BclConstants.APP_RESOURCES_URL, this.protocol, this.serverUrl, this.appId) + ".hashes", this.jsonParser);
		
		if(localResources == null || remoteResources == null)
		{
			return null;
		}
		
		// Resources get no packed-jar exception: a plain set difference in both directions.
		this.resourcesToBeRemoved.addAll(localResources);
		this.resourcesToBeRemoved.removeAll(remoteResources);
		this.resourcesToBeDownloaded.addAll(remoteResources);
		this.resourcesToBeDownloaded.removeAll(localResources);
		
		LOGGER.info("localResources = " + localResources);
		LOGGER.info("remoteResources = " + remoteResources);
		LOGGER.info("resourcesToBeRemoved = " + this.resourcesToBeRemoved);
		LOGGER.info("resourcesToBeDownloaded = " + this.resourcesToBeDownloaded);
		
		// True if any of the six lists is non-empty, which counts entries the caller had put there
		// before the call.
		return this.classpathJarsToBeRemoved.size() > 0 || this.classpathJarsToBeDownloaded.size() > 0 ||
			this.modulepathJarsToBeRemoved.size() > 0 || this.modulepathJarsToBeDownloaded.size() > 0 ||
			this.resourcesToBeRemoved.size() > 0 || this.resourcesToBeDownloaded.size() > 0;
	}
}
