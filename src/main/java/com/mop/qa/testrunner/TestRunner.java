package com.mop.qa.testrunner;

import java.util.Arrays;
import java.util.List;

import org.testng.TestNG;

import QualaNo.TestRun;

public class TestRunner {

	// Test case names to run, e.g. tests/home.py::test_home; TestBase selects and sends them.
	public static List<String> testname;

	public static void main(String[] args) {
		// Set before run(), because TestBase reads this list while the tests run.
		testname = Arrays.asList(args);
		TestNG testng = new TestNG();
		testng.setTestClasses(new Class[] { TestRun.class });
		testng.run();
	}
}
