package net.dalvoza.dfs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DFSDeploymentTool {

	public static final String GIT_RESET_COMMAND      = "git reset --hard origin/master";
	public static final String GIT_LOG_COMMAND        = "git log -1 --name-status";
	/**
	 * Matches one status letter, whitespace, then src/<word>/ and the rest of that line, e.g.
	 * "M\tsrc/classes/Foo.cls". It is unanchored, so find() can also pick it out inside a longer
	 * line.
	 */
	public static final String GIT_CHANGE_REGEX       = "\\w\\s+src\\/\\w+\\/.*";

	/**
	 * Only these two name-status letters are packaged; every other status is skipped in
	 * createPackage.
	 */
	public static final char   GIT_ADD                = 'A';
	public static final char   GIT_UPDATE             = 'M';

	public static final String NEWLINE                = System.getProperty("line.separator");
	public static final String FILE_SEPARATOR         = System.getProperty("file.separator");

	public static final String DEPLOY_FOLDER          = "deploy";
	/**
	 * Prefixed to the repository-relative "src/..." paths in addSFObject, so copies land under
	 * deploy/sf-package/src/<type>.
	 */
	public static final String PACKAGE_FOLDER         = DEPLOY_FOLDER + FILE_SEPARATOR + "sf-package";
	public static final String PACKAGE_SRC_FOLDER     = PACKAGE_FOLDER + FILE_SEPARATOR + "src";
	public static final String PACKAGE_XML            = "package.xml";

	public static final String SF_CLASSES             = "classes";
	public static final String SF_COMPONENTS          = "components";
	public static final String SF_PAGES               = "pages";
	public static final String SF_TRIGGERS            = "triggers";
	public static final String SF_STATICRESOURCES     = "staticresources";


	public static void main(String[] args) {
		DFSDeploymentTool t = new DFSDeploymentTool();
		t.createPackage();
	}


	/**
	 * Discards local changes so the files copied later match origin/master; it has to run before
	 * the log is read and the files are copied.
	 */
	private void gitHardReset() {

		StringBuilder gitLog = new StringBuilder();

		try {

			System.out.println("Retrieving last git commit log...");

			Process p = Runtime.getRuntime().exec(GIT_RESET_COMMAND);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;
			// Standard output is read to the end before waitFor, so the child cannot block on a
			// full output pipe.
			while ((line = br.readLine()) != null) {
				gitLog.append(line + NEWLINE);
			}

			// A nonzero exit becomes an IOException, which the catch below turns into exit status
			// 1.
			if (p.waitFor() != 0) throw new IOException("git reset exited with code " + p.exitValue());

			System.out.println("----- git reset log is retrieved successfully -----");
			System.out.println(gitLog.toString());
			System.out.println("----------------------------------------------------");

			p.destroy();

		} catch (Exception e) {
			System.out.println("error occurred when doing git reset: " + e.getMessage());
			System.exit(1);
		}
	}


	/**
	 * Returns the commit header, message and name-status lines of HEAD, e.g.
	 * "A\tsrc/pages/Home.page", for filterGitChanges to scan.
	 */
	private String getGitCommitLog() {

		StringBuilder gitLog = new StringBuilder();

		try {

			System.out.println("Retrieving last git commit log...");

			Process p = Runtime.getRuntime().exec(GIT_LOG_COMMAND);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;
			while ((line = br.readLine()) != null) {
				gitLog.append(line + NEWLINE);
			}

			if (p.waitFor() != 0) throw new IOException("git log exited with code " + p.exitValue());

			System.out.println("----- git commit log is retrieved successfully -----");
			System.out.println(gitLog.toString());
			System.out.println("----------------------------------------------------");

			p.destroy();

		} catch (Exception e) {
			System.out.println("error occurred when retrieving git commit log: " + e.getMessage());
			System.exit(1);
		}

		return gitLog.toString();
	}


	/**
	 * Collects each regex match except "-meta.xml" entries, because addSFObject copies each
	 * metadata file next to its main file. For example, "A\tsrc/pages/Home.page" is kept and
	 * "A\tsrc/pages/Home.page-meta.xml" is dropped.
	 */
	private List<String> filterGitChanges(String gitLog) {

		List<String> changes = new LinkedList<>();
		Pattern pattern = Pattern.compile(GIT_CHANGE_REGEX);
		Matcher m = pattern.matcher(gitLog);

		while (m.find()) {
			if ( m.group().indexOf("-meta.xml") == -1 ) {
				changes.add(m.group());
			}
		}

		System.out.println("found [" + changes.size() + "] changes from last git commit...");

		return changes;
	}


	public void createPackage() {

		System.out.println("DFS Deployment Tool Started ======================================");

		gitHardReset();

		String gitLog = getGitCommitLog();
		List<String> changes = filterGitChanges(gitLog);

		//	 Apex Code
		List<String> classList = new LinkedList<>();

		//	 Apex Component
		List<String> componentList = new LinkedList<>();

		//	 Apex Page
		List<String> pageList = new LinkedList<>();

		//	 Apex Trigger
		List<String> triggerList = new LinkedList<>();

		//	 Static Resource
		List<String> staticresourceList = new LinkedList<>();

		// Maps "<type><sep><base name>" to the repository-relative source path. A second file with
		// the same base name in one type replaces the earlier path, while the list then holds that
		// name twice.
		Map<String, String> fileLocationMap = new HashMap<>();

		for (String gitChange : changes) {

			System.out.println("processing git change: " + gitChange);

			// The match starts at the status letter, so the first character is A, M, D and so on.
			char gitChangeType = gitChange.charAt(0);

			if ( gitChangeType != GIT_ADD && gitChangeType != GIT_UPDATE ) continue;

			// "M\tsrc/classes/Foo.cls" splits into "M\tsrc", "classes", "Foo.cls". For deeper
			// paths, tokens[2] is the first subfolder rather than the file.
			String[] tokens = gitChange.split("/");
			String fileType = tokens[1];
			String fullFileName = tokens[2];
			String fileName = fullFileName;

			// Only the last extension is cut, so "a.b.resource" gives "a.b". A name starting with
			// its only dot (pos 0) stays whole.
			int pos = fileName.lastIndexOf(".");
			if (pos > 0) {
				fileName = fileName.substring(0, pos);
			}

			// Type folders other than these five fall through and are left out of the package.
			switch (fileType) {
				case SF_CLASSES :
					classList.add(fileName);
					fileLocationMap.put(fileType + FILE_SEPARATOR + fileName, "src" + FILE_SEPARATOR + SF_CLASSES + FILE_SEPARATOR + fullFileName);
					break;
				case SF_COMPONENTS :
					componentList.add(fileName);
					fileLocationMap.put(fileType + FILE_SEPARATOR + fileName, "src" + FILE_SEPARATOR + SF_COMPONENTS + FILE_SEPARATOR + fullFileName);
					break;
				case SF_PAGES :
					pageList.add(fileName);
					fileLocationMap.put(fileType + FILE_SEPARATOR + fileName, "src" + FILE_SEPARATOR + SF_PAGES + FILE_SEPARATOR + fullFileName);
					break;
				case SF_TRIGGERS :
					triggerList.add(fileName);
					fileLocationMap.put(fileType + FILE_SEPARATOR + fileName, "src" + FILE_SEPARATOR + SF_TRIGGERS + FILE_SEPARATOR + fullFileName);
					break;
				case SF_STATICRESOURCES :
					staticresourceList.add(fileName);
					fileLocationMap.put(fileType + FILE_SEPARATOR + fileName, "src" + FILE_SEPARATOR + SF_STATICRESOURCES + FILE_SEPARATOR + fullFileName);
					break;
			}
		}

		try {

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// create package
			Document packageXML = docBuilder.newDocument();

			// The root element carries the metadata namespace that package.xml needs.
			Element rootElement = packageXML.createElement("Package");
			Attr attr = packageXML.createAttribute("xmlns");
			attr.setValue("http://soap.sforce.com/2006/04/metadata");
			rootElement.setAttributeNode(attr);

			packageXML.appendChild(rootElement);

			// The types blocks appear in this call order. A list with no entries adds no block and
			// copies nothing.
			addSFObject(packageXML, rootElement, classList,           fileLocationMap, SF_CLASSES);
			addSFObject(packageXML, rootElement, componentList,       fileLocationMap, SF_COMPONENTS);
			addSFObject(packageXML, rootElement, pageList,            fileLocationMap, SF_PAGES);
			addSFObject(packageXML, rootElement, triggerList,         fileLocationMap, SF_TRIGGERS);
			addSFObject(packageXML, rootElement, staticresourceList,  fileLocationMap, SF_STATICRESOURCES);

			Element versionElement = packageXML.createElement("version");
			versionElement.appendChild(packageXML.createTextNode("25"));
			rootElement.appendChild(versionElement);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(packageXML);
			// The target folder has to exist already; the transformer does not create it.
			StreamResult result = new StreamResult(new File(PACKAGE_SRC_FOLDER + FILE_SEPARATOR + PACKAGE_XML));

			transformer.transform(source, result);

			System.out.println("sf-package is successfully created...");

		} catch (Exception e) {
			System.out.println("error occurred when creating sf-package: " + e.getMessage());
			System.exit(1);
		}

		System.out.println("DFS Deployment Tool Ended ======================================");
	}


	/**
	 * Adds one types element with a members entry per name, then its name, and copies each file
	 * plus its "-meta.xml" into the package tree. An empty list does nothing at all.
	 */
	private void addSFObject(Document packageXML, Element rootElement, List<String> sfObjList, Map<String, String> fileLocationMap, String sfObjType) {

		try {

			if ( sfObjList.size() > 0 ) {

				Element typeElement = packageXML.createElement("types");
				File destFolder = new File(PACKAGE_SRC_FOLDER + FILE_SEPARATOR + sfObjType);
				if (!destFolder.exists()) {
					// mkdir creates only the last folder, so this works only if
					// deploy/sf-package/src already exists.
					destFolder.mkdir();
				}

				for ( String fileName : sfObjList ) {

					//	 populate package.xml
					Element memberElement = packageXML.createElement("members");
					memberElement.appendChild(packageXML.createTextNode(fileName));
					typeElement.appendChild(memberElement);

					//	 copy file to sf-package
					String srcFilePath = fileLocationMap.get(sfObjType + FILE_SEPARATOR + fileName);
					String destFilePath = PACKAGE_FOLDER + FILE_SEPARATOR + srcFilePath;
					File sourceFile = new File(srcFilePath);
					File destFile = new File(destFilePath);
					// A copy left by an earlier run is overwritten.
					Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

					System.out.println("file is successfully copied FROM: '" + sourceFile.toPath() + "' TO: '" + destFile.toPath() + "'");

					//	 copy metafile to sf-package
					File sourceMetaFile = new File(srcFilePath + "-meta.xml");
					File destMetaFile = new File(destFilePath + "-meta.xml");

					// Each packaged file needs its "-meta.xml" beside it. A missing one throws and
					// stops the run like a failed copy.
					Files.copy(sourceMetaFile.toPath(), destMetaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

					System.out.println("file is successfully copied FROM: '" + sourceMetaFile.toPath() + "' TO: '" + destMetaFile.toPath() + "'");

				}

				// "ApexClass" is the default, which covers the classes case; any type not listed
				// below would also be named ApexClass.
				String sfTypeName = "ApexClass";

				switch (sfObjType) {
					case SF_COMPONENTS :
						sfTypeName = "ApexComponent";
						break;
					case SF_PAGES :
						sfTypeName = "ApexPage";
						break;
					case SF_TRIGGERS :
						sfTypeName = "ApexTrigger";
						break;
					case SF_STATICRESOURCES :
						sfTypeName = "StaticResource";
						break;
				}

				Element nameElement = packageXML.createElement("name");
				nameElement.appendChild(packageXML.createTextNode(sfTypeName));
				typeElement.appendChild(nameElement);

				// The types element is attached only after its members and name are complete.
				rootElement.appendChild(typeElement);
			}

		} catch (Exception e) {
			System.out.println("error occurred when adding salesforce objects to sf-package: " + e.getMessage());
			// Exiting here leaves package.xml unwritten, but files copied before the failure stay
			// in deploy/sf-package.
			System.exit(1);
		}
	}
}
