/*
 * Integration tests for checking an app for updates and then updating it, against an HTTP file
 * server that runs as a separate Java process on a free port. Each test copies the sample app into
 * the shared server folder under a fresh id, so the tests don't see each other's files. A check
 * fills six lists, and those same list objects are fed to the updater. The assertions then look at
 * the installed folder on disk and at a second check. Some tests change the server's copy between
 * the check and the update in order to force a failure.
 */
package sa.gov.selteza.bio.bcl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: checks and updates apps served by stubs/AppServer.java from copies of stubs/apps/sample. */
class AppUpdateTest
{
	@TempDir
	static Path serverFolder;
	static Process server;
	/**
	 * This holds host and port without a protocol; the tests pass "http" separately.
	 */
	static String serverUrl;
	
	@BeforeAll
	static void startServer() throws Exception
	{
		int port = freePort();
		serverUrl = "localhost:" + port;
		// The server is a single-file source program run by the same JDK. The basedir system
		// property must point at the project root, or the source path is wrong. The server's
		// output goes to app-server.log in the working directory.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				System.getProperty("basedir") + "/stubs/AppServer.java", serverFolder.toString(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("app-server.log")).start();
		// This polls for at most 300 × 100 ms, about 30 seconds. If the port never opens, setup
		// still returns and the tests fail on their own.
		for(int i = 0; i < 300 && !BclUtils.isLocalhostPortListening(port); i++)
		{
			Thread.sleep(100);
		}
	}
	
	@AfterAll
	static void stopServer()
	{
		server.destroy();
	}
	
	static int freePort() throws IOException
	{
		// Binding port 0 lets the system pick an unused port, which is read and then released when
		// the socket closes.
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	/** Puts a new copy of the sample app on the server and returns its id. */
	static String newApp() throws IOException
	{
		// nanoTime keeps the ids of apps created in one run distinct.
		String appId = "app-" + System.nanoTime();
		Path sample = Path.of(System.getProperty("basedir"), "stubs/apps/sample");
		try(Stream<Path> files = Files.walk(sample))
		{
			for(Path file : files.filter(Files::isRegularFile).collect(Collectors.toList()))
			{
				// The copies keep the sample's layout, so server paths look like
				// <appId>/resources/config/app.properties.
				Path copy = serverFolder.resolve(appId).resolve(sample.relativize(file));
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy);
			}
		}
		return appId;
	}
	
	/** The six lists of one check of an app, in the order of the constructors' parameters. */
	static final class Check
	{
		/**
		 * Indexes 0 to 5 hold, in order: classpath jars to remove and to download, modulepath jars
		 * to remove and to download, and resources to remove and to download.
		 */
		final List<List<UpdateCheckerBase.FileInfo>> lists = new ArrayList<>();
		final String appId;
		final boolean sharedApp;
		/**
		 * This is a Boolean because the tests expect TRUE, FALSE, or null when the check fails.
		 */
		final Boolean result;
		
		Check(String checkedServerUrl, String appId, boolean sharedApp)
		{
			this.appId = appId;
			this.sharedApp = sharedApp;
			for(int i = 0; i < 6; i++)
			{
				lists.add(new ArrayList<>());
			}
			// The check runs in the constructor and fills the six lists in place.
			result = BclUtils.checkForAppUpdates("http", checkedServerUrl, appId, sharedApp, lists.get(0), lists.get(1),
					lists.get(2), lists.get(3), lists.get(4), lists.get(5), BclUtilsExample.GSON_PARSER);
		}
		
		Set<String> paths(int list)
		{
			return lists.get(list).stream().map(UpdateCheckerBase.FileInfo::getFileRelativePath).collect(Collectors.toSet());
		}
		
		boolean update(ProgressUpdater progressUpdater)
		{
			// This always updates from serverUrl, even when the check asked a different server.
			return new AppFilesUpdater("http", serverUrl, appId, sharedApp, lists.get(0), lists.get(1),
					lists.get(2), lists.get(3), lists.get(4), lists.get(5)).update(progressUpdater);
		}
	}
	
	static File appFolder(String appId, boolean sharedApp)
	{
		// The base path chosen by the shared flag is a format pattern that takes the app id.
		return new File(String.format(sharedApp ? BclConstants.SHARED_APP_BASE_PATH : BclConstants.USER_APP_BASE_PATH, appId));
	}
	
	@Test
	void checkListsEveryFileOfAnAppNotInstalledYet() throws IOException
	{
		Check check = new Check(serverUrl, newApp(), false);
		
		assertEquals(Boolean.TRUE, check.result);
		// The classpath jar is listed under its packed name on the server; the modulepath jar
		// keeps its plain name.
		assertEquals(Set.of("hello.jar.pack.gz"), check.paths(1));
		assertEquals(Set.of("greeting.jar"), check.paths(3));
		assertEquals(Set.of("readme.txt", "config/app.properties", "config/messages.properties"), check.paths(5));
		// Nothing is installed yet, so all three removal lists must be empty.
		assertTrue(check.paths(0).isEmpty() && check.paths(2).isEmpty() && check.paths(4).isEmpty());
	}
	
	@Test
	void updateInstallsTheFilesAndUnpacksTheJarsThenTheNextCheckFindsNothing() throws IOException
	{
		String appId = newApp();
		BclUtilsExample.PrintingProgressUpdater progressUpdater = new BclUtilsExample.PrintingProgressUpdater();
		
		assertTrue(new Check(serverUrl, appId, false).update(progressUpdater));
		
		// The expected 11 follows from the sample's files and the updater's steps, so changing
		// either means changing this number.
		assertEquals(11, progressUpdater.actions.size());
		// Only each action's last status is kept, and every one must be DONE.
		assertTrue(progressUpdater.statuses.values().stream().allMatch("DONE"::equals), progressUpdater.statuses.toString());
		File app = appFolder(appId, false);
		// The packed jar must end up unpacked as classpath-jars/hello.jar and hold a real class.
		try(JarFile jar = new JarFile(new File(app, "classpath-jars/hello.jar")))
		{
			assertNotNull(jar.getEntry("sample/Hello.class"));
		}
		// Files.mismatch gives -1 only when the two contents are identical.
		assertEquals(-1, Files.mismatch(serverFolder.resolve(appId + "/resources/config/app.properties"),
				new File(app, "resources/config/app.properties").toPath()));
		assertFalse(new File(app, "temp").exists());
		// The shorter check form must give FALSE once the local and remote files agree.
		assertEquals(Boolean.FALSE, BclUtils.checkForAppUpdates("http", serverUrl, appId, false, BclUtilsExample.GSON_PARSER));
	}
	
	@Test
	void anUnreachableServerGivesNull() throws IOException
	{
		// Nothing listens on a released free port, so the check must fail with null, not FALSE.
		assertNull(new Check("localhost:" + freePort(), newApp(), false).result);
	}
	
	@Test
	void theCheckWithoutAProtocolAsksOverHttps() throws Exception
	{
		try(ServerSocket server = new ServerSocket(0))
		{
			// accept runs on another thread because the check blocks on this same connection. No
			// reply is ever sent, so the check fails, and the first byte shows which protocol the
			// client spoke.
			CompletableFuture<Integer> firstByte = CompletableFuture.supplyAsync(() -> {
				try(Socket socket = server.accept())
				{
					return socket.getInputStream().read();
				}
				catch(IOException e)
				{
					// -1 makes the assertion below fail instead of hanging.
					return -1;
				}
			});
			
			assertNull(BclUtils.checkForAppUpdates("localhost:" + server.getLocalPort(), "sample", false, BclUtilsExample.GSON_PARSER));
			assertEquals(0x16, firstByte.get()); // A TLS handshake record, where HTTP would send "GET".
		}
	}
	
	@Test
	void addedChangedAndRemovedFilesAreFoundAndUpdated() throws IOException
	{
		String appId = newApp();
		// Installing into the shared location first gives the second check real local files to
		// compare against.
		assertTrue(new Check(serverUrl, appId, true).update(new BclUtilsExample.PrintingProgressUpdater()));
		Path resources = serverFolder.resolve(appId + "/resources");
		Files.writeString(resources.resolve("config/added.txt"), "added");
		Files.writeString(resources.resolve("config/app.properties"), "app.name=Sample\napp.main=sample.Other\n"); // Only the hash differs.
		Files.delete(resources.resolve("readme.txt"));
		
		Check check = new Check(serverUrl, appId, true);
		
		assertEquals(Boolean.TRUE, check.result);
		// A changed file appears in both lists, removed under its old hash and downloaded under
		// its new one, because FileInfo equality includes the hash.
		assertEquals(Set.of("readme.txt", "config/app.properties"), check.paths(4));
		assertEquals(Set.of("config/added.txt", "config/app.properties"), check.paths(5));
		assertTrue(check.update(new BclUtilsExample.PrintingProgressUpdater()));
		File localResources = new File(appFolder(appId, true), "resources");
		assertFalse(new File(localResources, "readme.txt").exists());
		assertEquals("added", Files.readString(new File(localResources, "config/added.txt").toPath()));
		// The local copy must now hold the server's new content.
		assertEquals("app.name=Sample\napp.main=sample.Other\n", Files.readString(new File(localResources, "config/app.properties").toPath()));
		// After the second update, a fresh check of the shared app must find nothing.
		assertEquals(Boolean.FALSE, BclUtils.checkForAppUpdates("http", serverUrl, appId, true, BclUtilsExample.GSON_PARSER));
	}
	
	@Test
	void aFileThatFailsToDownloadFailsTheUpdateAndKeepsTheInstalledFiles() throws IOException
	{
		String appId = newApp();
		assertTrue(new Check(serverUrl, appId, false).update(new BclUtilsExample.PrintingProgressUpdater()));
		Path appProperties = serverFolder.resolve(appId + "/resources/config/app.properties");
		String installed = Files.readString(appProperties);
		Files.writeString(appProperties, "changed");
		// The check sees the changed file, and deleting it afterwards makes the download it asks
		// for fail.
		Check check = new Check(serverUrl, appId, false);
		Files.delete(appProperties);
		BclUtilsExample.PrintingProgressUpdater progressUpdater = new BclUtilsExample.PrintingProgressUpdater();
		
		assertFalse(check.update(progressUpdater));
		
		// This finds the action whose name starts with the file's path and reads that action's
		// last status by its index.
		int appPropertiesAction = progressUpdater.actions.indexOf(progressUpdater.actions.stream()
				.filter(action -> action.getAction().startsWith("config/app.properties")).findFirst().get());
		assertEquals("FAILED", progressUpdater.statuses.get(appPropertiesAction));
		// The file installed earlier must survive the failed update unchanged.
		assertEquals(installed, Files.readString(new File(appFolder(appId, false), "resources/config/app.properties").toPath()));
	}
	
	@Test
	void aPathThatLeavesItsFolderIsRefused() throws IOException
	{
		String appId = newApp();
		File outside = new File(appFolder(appId, false), "outside.txt");
		outside.getParentFile().mkdirs();
		Files.writeString(outside.toPath(), "keep");
		// The path climbs one level above the folder it is resolved against and names a file the
		// test placed directly in the app folder.
		UpdateCheckerBase.FileInfo leaving = new UpdateCheckerBase.FileInfo("../outside.txt", "0", 4);
		List<UpdateCheckerBase.FileInfo> none = new ArrayList<>();
		
		BclUtilsExample.PrintingProgressUpdater progressUpdater = new BclUtilsExample.PrintingProgressUpdater();
		// Given as a resource to remove, it must fail, and action 0 must end as FAILED.
		assertFalse(new AppFilesUpdater("http", serverUrl, appId, false, none, none, none, none,
				List.of(leaving), none).update(progressUpdater));
		assertEquals("FAILED", progressUpdater.statuses.get(0));
		
		// Given as a resource to download, it must also fail.
		assertFalse(new AppFilesUpdater("http", serverUrl, appId, false, none, none, none, none,
				none, List.of(leaving)).update(new BclUtilsExample.PrintingProgressUpdater()));
		// The outside file must still read keep, so neither update touched it.
		assertEquals("keep", Files.readString(outside.toPath()));
	}
}
