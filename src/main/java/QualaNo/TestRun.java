/*
 * Runs the portal flow inherited from TestBase as one TestNG test.
 */
package QualaNo;

import java.io.IOException;

import org.testng.annotations.Test;

import setup.TestBase;

public class TestRun extends TestBase{
	
	
	@Test
	public void run() throws InterruptedException, IOException{
		runTest();
	}

}
