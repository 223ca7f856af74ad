/*
 * Static entry points: the checkForAppUpdates overloads fill in "https" as the default protocol
 * and, where no lists are given, six new empty lists, then delegate to AppUpdateChecker.
 * launchAppByBCL opens the app's JNLP URL in the desktop browser and, if asked, polls a localhost
 * port until something answers.
 */
package sa.gov.selteza.bio.bcl.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BclUtils
{
	public static Boolean checkForAppUpdates(String serverUrl, String appId, boolean sharedApp,
			List<UpdateCheckerBase.FileInfo> classpathJarsToBeRemoved,
			List<UpdateCheckerBase.FileInfo> classpathJarsToBeDownloaded,
			List<UpdateCheckerBase.FileInfo> modulepathJarsToBeRemoved,
			List<UpdateCheckerBase.FileInfo> modulepathJarsToBeDownloaded,
			List<UpdateCheckerBase.FileInfo> resourcesToBeRemoved,
			List<UpdateCheckerBase.FileInfo> resourcesToBeDownloaded,
			JsonParser<Map<String, Map<String, String>>> jsonParser)
	{
		// Omitting the protocol means "https".
		return checkForAppUpdates("https", serverUrl, appId, sharedApp,
				classpathJarsToBeRemoved, classpathJarsToBeDownloaded,
				modulepathJarsToBeRemoved, modulepathJarsToBeDownloaded,
				resourcesToBeRemoved, resourcesToBeDownloaded, jsonParser);
	}
	
	public static Boolean checkForAppUpdates(String protocol, String serverUrl, String appId, boolean sharedApp,
			List<UpdateCheckerBase.FileInfo> classpathJarsToBeRemoved,
			List<UpdateCheckerBase.FileInfo> classpathJarsToBeDownloaded,
			List<UpdateCheckerBase.FileInfo> modulepathJarsToBeRemoved,
			List<UpdateCheckerBase.FileInfo> modulepathJarsToBeDownloaded,
			List<UpdateCheckerBase.FileInfo> resourcesToBeRemoved,
			List<UpdateCheckerBase.FileInfo> resourcesToBeDownloaded,
			JsonParser<Map<String, Map<String, String>>> jsonParser)
	{
		AppUpdateChecker appUpdateChecker = new AppUpdateChecker(protocol, serverUrl, appId, sharedApp,
				classpathJarsToBeRemoved, classpathJarsToBeDownloaded,
				modulepathJarsToBeRemoved, modulepathJarsToBeDownloaded,
				resourcesToBeRemoved, resourcesToBeDownloaded, jsonParser);
		return appUpdateChecker.checkForUpdates();
	}
	
	public static Boolean checkForAppUpdates(String serverUrl, String appId, boolean sharedApp,
			JsonParser<Map<String, Map<String, String>>> jsonParser)
	{
		return checkForAppUpdates("https", serverUrl, appId, sharedApp, jsonParser);
	}
	
	/**
	 * With freshly created lists the caller only gets the Boolean result; the computed lists are
	 * not returned.
	 */
	public static Boolean checkForAppUpdates(String protocol, String serverUrl, String appId, boolean sharedApp,
			JsonParser<Map<String, Map<String, String>>> jsonParser)
	{
		return checkForAppUpdates(protocol, serverUrl, appId, sharedApp,
				new ArrayList<UpdateCheckerBase.FileInfo>(), new ArrayList<UpdateCheckerBase.FileInfo>(),
				new ArrayList<UpdateCheckerBase.FileInfo>(), new ArrayList<UpdateCheckerBase.FileInfo>(),
				new ArrayList<UpdateCheckerBase.FileInfo>(), new ArrayList<UpdateCheckerBase.FileInfo>(), jsonParser);
	}
	
	/**
	 * True only when a TCP connection to localhost on this port succeeds; a refused connection, an
	 * invalid port or any other exception gives false. The socket is closed at once by
	 * try-with-resources.
	 */
	public static boolean isLocalhostPortListening(int port)
	{
		try(Socket socket = new Socket("localhost", port))
		{
			return true;
		}
		catch(Exception exp)
		{
			return false;
		}
	}
	
	public static boolean launchAppByBCL(String serverUrl, String appId, int checkPort, int sleepMilliSeconds, CancelCommand cancelCommand) throws IOException, URISyntaxException
	{
		return launchAppByBCL("https", serverUrl, appId, checkPort, sleepMilliSeconds, cancelCommand);
	}
	
	/**
	 * Returns true only when checkPort > 0 and the port starts listening. With checkPort <= 0 it
	 * opens the browser and returns false without waiting. The wait has no time limit: it ends
	 * only on success, cancellation or interruption, and cancellation is checked after each failed
	 * probe, before sleeping.
	 */
	public static boolean launchAppByBCL(String protocol, String serverUrl, String appId, int checkPort, int sleepMilliSeconds, CancelCommand cancelCommand) throws IOException, URISyntaxException
	{
		Desktop.getDesktop().browse(new URI(String.format(BclConstants.APP_JNLP_URL, protocol, serverUrl, appId)));
		if(checkPort > 0)
		{
			while(!BclUtils.isLocalhostPortListening(checkPort))
			{
				if(cancelCommand != null && cancelCommand.isCanceled())
				{
					return false;
				}
				
				try
				{
					Thread.sleep(sleepMilliSeconds);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
					// Sets the interrupt flag again so callers can still see the interruption
					// after false is returned.
					Thread.currentThread().interrupt();
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
}
