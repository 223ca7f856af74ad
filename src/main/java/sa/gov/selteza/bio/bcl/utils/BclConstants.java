/*
 * Format strings and settings shared by the update checker, the files updater and the launcher.
 * Server URLs take protocol, server and appId in that order; local paths take only the app id, and
 * the JAVA_* formats a single value.
 */
package sa.gov.selteza.bio.bcl.utils;

public interface BclConstants
{
	// ### [Server] URL formats.
	String JAVA_URL = "%s://%s/bio/client/java/%s";
	String APP_JNLP_URL = "%s://%s/bio/client/%s";
	String APP_CLASSPATH_JARS_URL = "%s://%s/bio/client/%s/classpath-jars";
	String APP_MODULEPATH_JARS_URL = "%s://%s/bio/client/%s/modulepath-jars";
	String APP_RESOURCES_URL = "%s://%s/bio/client/%s/resources";
	
	// ### [Client] Directory paths for storage (Java, shared applications, user applications).
	String JAVA_PATH_BASE = "C:/bio/java";
	String JAVA_PATH = JAVA_PATH_BASE + "/%s";
	
	/**
	 * Subfolder paths are joined onto this format before formatting, so they still hold a single
	 * %s for the app id.
	 */
	String SHARED_APP_BASE_PATH = "C:/bio/shared-apps/%s";
	String SHARED_APP_CLASSPATH_JARS_PATH = SHARED_APP_BASE_PATH + "/classpath-jars";
	String SHARED_APP_MODULEPATH_JARS_PATH = SHARED_APP_BASE_PATH + "/modulepath-jars";
	String SHARED_APP_RESOURCES_PATH = SHARED_APP_BASE_PATH + "/resources";
	String SHARED_APP_LOGS_PATH = SHARED_APP_BASE_PATH + "/logs";
	String SHARED_APP_TEMP_PATH = SHARED_APP_BASE_PATH + "/temp";
	
	/**
	 * user.name is read once, when the interface's constants are set up, so the per-user paths
	 * stay fixed for the whole JVM run.
	 */
	String USER_APP_BASE_PATH = "C:/bio/user-apps/" + System.getProperty("user.name") + "/%s";
	String USER_APP_CLASSPATH_JARS_PATH = USER_APP_BASE_PATH + "/classpath-jars";
	String USER_APP_MODULEPATH_JARS_PATH = USER_APP_BASE_PATH + "/modulepath-jars";
	String USER_APP_RESOURCES_PATH = USER_APP_BASE_PATH + "/resources";
	String USER_APP_LOGS_PATH = USER_APP_BASE_PATH + "/logs";
	String USER_APP_TEMP_PATH = USER_APP_BASE_PATH + "/temp";
	
	// ### Configurations.
	String HASHING_ALGORITHM = "SHA-256";
	
	/**
	 * Passed to updateFiles by AppFilesUpdater for every category.
	 */
	int SERVER_CONNECT_TIMEOUT_SECONDS = 60;
	int SERVER_READ_TIMEOUT_SECONDS = 60;
	
	int DOWNLOAD_THREAD_POOL_SIZE = 10;
	int DOWNLOAD_RETRIES_COUNT = 3;
}
