/*
 * Tests the deployment tool end to end by starting it as a separate JVM inside a git clone whose
 * origin is a bare repository in a temporary folder, then checking the package.xml and copied
 * files it leaves under deploy/sf-package/src. Before each test, createRepositories clones and
 * pushes a first commit holding only a .keep file in the package folder. Tests then write files,
 * commit and push through helpers that shell out to git, and call runTool or startTool with the
 * expected exit code. Every git and tool process goes through run, which fails the test with the
 * process's merged output when the exit code differs.
 */
package net.dalvoza.dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as its users do: as its own process, from the root of a clone whose origin is a
 * bare repository in a temporary folder.
 */
public class DFSDeploymentToolTest {

	private static final String PACKAGE_START = "<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\">";
	private static final String PACKAGE_END   = "<version>25</version></Package>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Work tree the tool runs in; set anew before each test.
	 */
	private File clone;

	@Before
	public void createRepositories() throws Exception {
		File origin = tmp.newFolder("origin.git");
		git(origin, "init", "--bare");
		git(tmp.getRoot(), "clone", "-q", origin.getPath(), "clone");
		// Must match the target folder name given to git clone on the line above.
		clone = new File(tmp.getRoot(), "clone");
		// Git tracks no empty folders, so this file keeps the package folder present in every
		// checkout.
		write("deploy/sf-package/src/.keep", "");
		commitAndPush();
	}

	@Test
	public void packagesEveryTypeOfThePushedCommit() throws Exception {
		// Home is both a class and a page.
		String[] files = { "classes/Beta.cls", "classes/Home.cls", "components/Card.component",
				"pages/Home.page", "triggers/AccountTrigger.trigger", "staticresources/Logo.resource" };
		for (String file : files) {
			write("src/" + file, "body of " + file);
			write("src/" + file + "-meta.xml", "meta of " + file);
		}
		commitAndPush();

		// Home must appear under both ApexClass and ApexPage, each member listed in the order
		// given to types.
		assertEquals(PACKAGE_START
				+ types("ApexClass", "Beta", "Home") + types("ApexComponent", "Card") + types("ApexPage", "Home")
				+ types("ApexTrigger", "AccountTrigger") + types("StaticResource", "Logo")
				+ PACKAGE_END, runTool());
		for (String file : files) {
			assertEquals("body of " + file, read("deploy/sf-package/src/" + file));
			assertEquals("meta of " + file, read("deploy/sf-package/src/" + file + "-meta.xml"));
		}
	}

	@Test
	public void packagesOnlyAddedAndModifiedSourcesOfOriginMaster() throws Exception {
		write("src/classes/Old.cls", "old");
		write("src/classes/Old.cls-meta.xml", "meta");
		write("src/classes/Kept.cls", "kept");
		write("src/classes/Kept.cls-meta.xml", "meta");
		commitAndPush();

		git(clone, "rm", "-q", "src/classes/Old.cls", "src/classes/Old.cls-meta.xml");
		write("src/classes/Kept.cls-meta.xml", "changed meta");
		write("src/objects/Account.object", "object");
		commitAndPush();

		write("src/classes/Local.cls", "local");
		write("src/classes/Local.cls-meta.xml", "meta");
		commit();

		// Although the pushed commit changed Kept's meta file and added an object, the expected
		// package lists no types.
		assertEquals(PACKAGE_START + PACKAGE_END, runTool());
		// Local.cls was committed but never pushed, so its absence after the run shows the work
		// tree now matches origin master.
		assertFalse(new File(clone, "src/classes/Local.cls").exists());
		assertEquals(Arrays.asList(".keep", "package.xml"), listPackageSrc());
	}

	@Test
	public void failsWithoutAPackageWhenAFileHasNoMetaXml() throws Exception {
		write("src/classes/Bare.cls", "bare");
		write("src/pages/Home.page", "home");
		write("src/pages/Home.page-meta.xml", "meta");
		commitAndPush();

		// Bare.cls has no -meta.xml, so the run must exit 1 even though Home.page is complete.
		startTool(1);
		assertFalse(new File(clone, "deploy/sf-package/src/package.xml").exists());
	}

	@Test
	public void failsWithoutAPackageWhenTheResetFails() throws Exception {
		write("src/classes/Local.cls", "local");
		write("src/classes/Local.cls-meta.xml", "meta");
		commit();
		// Leaves the clone with no remote named origin, which the run needs.
		git(clone, "remote", "rename", "origin", "upstream");

		startTool(1);
		assertFalse(new File(clone, "deploy/sf-package/src/package.xml").exists());
	}

	@Test
	public void failsWhenThePackageFolderIsMissing() throws Exception {
		git(clone, "rm", "-q", "deploy/sf-package/src/.keep");
		commitAndPush();

		startTool(1);
	}

	@Test
	public void secondRunInTheSameWorkTreePackagesTheNewContent() throws Exception {
		write("src/classes/Foo.cls", "first");
		write("src/classes/Foo.cls-meta.xml", "meta");
		commitAndPush();
		// The second run must overwrite the Foo.cls this run copied, not keep it.
		runTool();

		write("src/classes/Foo.cls", "second");
		commitAndPush();

		assertEquals(PACKAGE_START + types("ApexClass", "Foo") + PACKAGE_END, runTool());
		assertEquals("second", read("deploy/sf-package/src/classes/Foo.cls"));
	}

	/**
	 * Builds one types element, e.g. types("ApexPage", "Home") gives
	 * <types><members>Home</members><name>ApexPage</name></types>.
	 */
	private static String types(String name, String... members) {
		StringBuilder types = new StringBuilder("<types>");
		for (String member : members) {
			types.append("<members>").append(member).append("</members>");
		}
		return types.append("<name>").append(name).append("</name></types>").toString();
	}

	/** Starts the tool in the clone and returns package.xml from its root element on. */
	private String runTool() throws Exception {
		startTool(0);
		String packageXml = read("deploy/sf-package/src/package.xml");
		// Drops anything before the root element; with no <Package the index is -1 and substring
		// throws.
		return packageXml.substring(packageXml.indexOf("<Package"));
	}

	private void startTool(int exitCode) throws Exception {
		// Same JVM and class path as the test, so the tool class compiled alongside the tests is
		// found.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		run(clone, Arrays.asList(java, "-cp", System.getProperty("java.class.path"), DFSDeploymentTool.class.getName()), exitCode);
	}

	private List<String> listPackageSrc() {
		// File.list has no fixed order, hence the sort; it returns null if the folder is missing.
		List<String> names = new ArrayList<>(Arrays.asList(new File(clone, "deploy/sf-package/src").list()));
		names.sort(null);
		return names;
	}

	private void commitAndPush() throws Exception {
		commit();
		git(clone, "push", "-q", "origin", "HEAD:master");
	}

	private void commit() throws Exception {
		git(clone, "add", "-A");
		// Identity is passed per command so commits work without any git configuration on the
		// machine.
		git(clone, "-c", "user.name=Tester", "-c", "user.email=tester@example.com", "commit", "-q", "-m", "change");
	}

	private void write(String path, String content) throws Exception {
		Path file = new File(clone, path).toPath();
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(clone, path).toPath());
	}

	private static void git(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add("git");
		command.addAll(Arrays.asList(args));
		run(dir, command, 0);
	}

	private static void run(File dir, List<String> command, int exitCode) throws Exception {
		// Stderr is merged into stdout, and all output is read before waitFor so a full pipe
		// cannot stall the child; it becomes the assertion message.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(output, exitCode, p.waitFor());
	}
}
