/*
 * Drives TestRunner.main end to end as a TestNG class. runProgram first clears the portal state,
 * links the configuration files into the working folder, starts the Python portal on the port from
 * portal_url and polls it until it answers, then clones the portal's test-pack repository, writes
 * a three-function pack into it and runs the program once. The pushed revision and the report
 * folder are kept in static fields that several tests read. Two tests call main again, and steps
 * turns the generated HTML report into comparable strings.
 */
package com.mop.qa.testrunner;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import setup.TestBase;

/**
 * Runs the program, as TestRunner.main, against the stand-in portal in a working folder of its own
 * (target/run, see pom.xml), with a fresh portal state and a two-test pack.
 */
public class TestRunnerTest {

	static final String HOME = "tests/home.py::test_home", QUIET = "tests/home.py::test_quiet", GUIDE = "tests/home.py::test_guide";
	/**
	 * Only lines shaped "Status/ text screenshot :file" are meant to become steps; the untagged
	 * "Loading menu" line and the silent test_quiet check what happens with other output.
	 */
	static final String TEST_PACK = "import stbt\n\n\ndef test_home():\n"
			+ "    stbt.save_frame(stbt.get_frame(), \"imageToSave_home.png\")\n"
			+ "    print(\"Pass/ Home screen shown screenshot :imageToSave_home.png\")\n"
			+ "    print(\"Loading menu\")\n    print(\"Info/ Menu checked, no screenshot\")\n\n\ndef test_quiet():\n    pass\n\n\ndef test_guide():\n"
			+ "    stbt.save_frame(stbt.get_frame(), \"imageToSave_guide.png\")\n"
			+ "    print(\"Fail/ Guide did not open screenshot :imageToSave_guide.png\")\n";
	static Process portal;
	/**
	 * Both are captured right after the first run, because the tests that call main again read
	 * TestBase.reportFolder for their own report.
	 */
	static String revision, reportFolder;

	static String run(String... command) throws IOException, InterruptedException {
		// stderr is merged and fully read before waitFor, so a full pipe cannot stall the child; a
		// nonzero exit fails with the output as the message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(process.waitFor(), 0, output);
		return output.trim();
	}

	static String get(String path) throws IOException {
		// The "\A" delimiter makes next() return the whole body as one token; an unreachable
		// portal throws IOException, which the startup loop relies on.
		try (Scanner in = new Scanner(new URL(TestBase.getPropertyValue("portal_url") + path).openStream()).useDelimiter("\\A")) {
			return in.next();
		}
	}

	// Each step of a test case's report entry as "status|step name|file it shows".
	static List<String> steps(String reportFolder, String testCase) throws IOException {
		String report = new String(Files.readAllBytes(Paths.get("ReportGenerator", reportFolder, "TestReport.html")));
		// Keeps only the text from this test's heading up to the next entry marker; an absent test
		// name makes indexOf return -1 and substring throw.
		String entry = report.substring(report.indexOf("'test-name'>" + testCase)).split("collection-item test")[0];
		List<String> steps = new ArrayList<>();
		// Group 2 is optional, so a row without a step name yields null, which appears as "null"
		// in the joined string.
		Matcher row = Pattern.compile("status (\\w+)'.*?(?:step-name'>([^<]*)</td>\\s*)?<td class='step-details'>(.*?)</td>", Pattern.DOTALL).matcher(entry);
		while (row.find()) {
			// The details cell is cut to the path after the report folder, e.g.
			// src='x/R/Screenshots/a.png' with folder R gives Screenshots/a.png; an empty cell
			// stays empty.
			steps.add(row.group(1) + "|" + row.group(2) + "|" + row.group(3).replaceAll("(?s).*src='[^']*/" + reportFolder + "/([^']*)'.*", "$1"));
		}
		return steps;
	}

	@BeforeClass
	public static void runProgram() throws Exception {
		String base = System.getProperty("basedir");
		// Removing the state leaves the job list empty, so job 0 later is this run's job.
		run("rm", "-rf", "stbt-state", "Stbt-Project");
		for (String file : new String[] { "data.properties", "extent-config.xml", "lib", "stubs/chromedriver.exe" }) {
			// -n replaces an existing link instead of linking inside it when the folder is reused.
			run("ln", "-sfn", base + "/" + file, ".");
		}
		String port = String.valueOf(new URL(TestBase.getPropertyValue("portal_url")).getPort());
		portal = new ProcessBuilder("python3", base + "/stubs/portal.py", port, "stbt-state").inheritIO().start();
		// Polls every 200 ms with no time limit until the jobs endpoint answers.
		while (true) {
			try {
				get("/api/v1/jobs");
				break;
			} catch (IOException notListeningYet) {
				Thread.sleep(200);
			}
		}
		run("git", "clone", "-q", "stbt-state/test-pack.git", "Stbt-Project");
		new File("Stbt-Project/tests").mkdirs();
		Files.write(Paths.get("Stbt-Project/tests/home.py"), TEST_PACK.getBytes());
		TestRunner.main(new String[] { HOME, QUIET, GUIDE });
		// Read after main, so this is the commit the program pushed.
		revision = run("git", "-C", "stbt-state/test-pack.git", "rev-parse", "master");
		reportFolder = TestBase.reportFolder;
	}

	@AfterClass
	public static void stopPortal() {
		portal.destroy();
	}

	@Test
	public void pushesTestPack() throws Exception {
		// run trims its output, so the expected text is trimmed to match.
		assertEquals(run("git", "-C", "stbt-state/test-pack.git", "show", "master:tests/home.py"), TEST_PACK.trim());
	}

	@Test
	public void startsJobWithPickedBranchTestsAndRemoteControl() throws Exception {
		JSONObject job = new JSONArray(get("/api/v1/jobs")).getJSONObject(0);
		assertEquals(job.getString("test_pack_revision"), revision);
		assertEquals(job.getJSONArray("test_cases").toList(), List.of(HOME, QUIET, GUIDE));
		assertEquals(job.getString("remote_control"), TestBase.getPropertyValue("remote_control"));
	}

	@Test
	public void reportsEachTestCasesSteps() throws Exception {
		assertTrue(steps(reportFolder, HOME).contains("pass|Home screen shown|Screenshots/imageToSave_home.png"));
		assertEquals(steps(reportFolder, GUIDE), List.of("fail|Guide did not open|Screenshots/imageToSave_guide.png",
				"info|null|Screenshots/video.webm"));
		// a test that prints nothing leaves an empty log, and the results after it are still reported
		assertEquals(steps(reportFolder, QUIET), List.of("info|null|Screenshots/video.webm"));
	}

	@Test
	public void downloadsArtifactsOfEveryResult() {
		for (String file : new String[] { "Screenshots/imageToSave_home.png", "Screenshots/imageToSave_guide.png",
				"Screenshots/video.webm", "Capture.PNG" }) {
			assertTrue(new File("ReportGenerator/" + reportFolder + "/" + file).isFile(), file);
		}
	}

	@Test
	public void reportsFailureToStartJob() throws Exception {
		// test_missing is not in the pack, so choosing it on the portal page fails before any job
		// starts.
		TestRunner.main(new String[] { "tests/home.py::test_missing" });
		List<String> steps = steps(TestBase.reportFolder, "STBT-Test");
		assertEquals(steps.size(), 1);
		assertTrue(steps.get(0).startsWith("error|null|Exception org.openqa.selenium.NoSuchElementException:"
				+ " Cannot locate option with value: tests/home.py::test_missing"), steps.get(0));
	}

	@Test
	public void startsNoJobWhenPushFails() throws Exception {
		String origin = run("git", "-C", "Stbt-Project", "remote", "get-url", "origin");
		int jobs = new JSONArray(get("/api/v1/jobs")).length();
		// Pointing origin at a missing repository makes the push fail; the URL is restored before
		// asserting so later tests still push.
		run("git", "-C", "Stbt-Project", "remote", "set-url", "origin", "missing.git");
		TestRunner.main(new String[] { HOME });
		run("git", "-C", "Stbt-Project", "remote", "set-url", "origin", origin);
		assertEquals(new JSONArray(get("/api/v1/jobs")).length(), jobs);
	}

	// Only tagged lines become steps, and one without a screenshot shows no image.
	@Test
	public void stepsComeFromTaggedLinesOnly() throws Exception {
		assertEquals(steps(reportFolder, HOME), List.of("pass|Home screen shown|Screenshots/imageToSave_home.png",
				"info|Menu checked, no screenshot|", "info|null|Screenshots/video.webm"));
	}
}
