/*
 * Drives one portal test run and holds the state the report code shares. executeSuite names a
 * timestamped report folder, creates the ExtentReports instance, pushes the local repository and
 * opens the chosen browser on the portal. runTest then picks the branch and tests in the page,
 * starts the job through clickRun, waits for it to end and has testreport3 build the report;
 * afterTest flushes the report and closes the browser. The static fields are read across these
 * classes, so executeSuite has to run before anything uses them.
 */
package setup;

import QualaNo.testreport3;

import com.mop.qa.testrunner.TestRunner;
import com.relevantcodes.extentreports.ExtentReports;
import com.relevantcodes.extentreports.ExtentTest;
import com.relevantcodes.extentreports.LogStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class TestBase {

	static public WebDriver driver;
	static public WebDriverWait wait;
	static public String browser;
	public String fireFoxDriverPath = null;
	public String IEDriverPath = null;
	/**
	 * reportFolder is set once per suite and used by every path under ReportGenerator; commitSha
	 * is filled by runTest's branch step and sent by clickRun, so that step has to come first.
	 */
	public static String reportFolder,commitSha;
	
	/**
	 * The current report entry; createReport replaces it per result, and runTest's error path uses
	 * it for its single error entry.
	 */
	public static ExtentTest test;
	public static ExtentReports extent;


	@BeforeTest
	public void executeSuite(){
		try {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            Date date = new Date();
            // The pattern adds 19 digits and dashes ordered from year down to second, so folders
            // sort by start time and two suites started in the same second share one folder.
            reportFolder="HtmlReport_"+sdf.format(date);
			File file = new File("ReportGenerator/"+reportFolder+"/TestReport.html");
			 String var_path_html_file = file.getPath();
			 extent = new ExtentReports(var_path_html_file, true);
			 extent
			    .addSystemInfo("Selenium Version", "2.46")
			    .addSystemInfo("Environment", "Production");
			 extent.assignProject("STBT-ROKU");

	  extent.loadConfig(new File("extent-config.xml"));

		 System.out.println("Committing changes to Git server");
		 extent.setTestRunnerOutput("Committing changes to Git server");
		 // The push comes before any browser opens; if it throws, the catch at the end of this
		 // method only prints it, driver stays null and runTest's first findElement fails into its
		 // own error entry.
		 gitpush.pushtoRemote();
		 extent.setTestRunnerOutput("Committed changes to Git server");

		 System.out.println("Opening browser");
		 extent.setTestRunnerOutput("Opening browser");

		 browser = TestBase.getPropertyValue("browser");
		
		// Compared ignoring case; a value other than chrome, firefox or IE leaves driver null, so
		// the timeout line below throws into the same catch.
		if (browser.equalsIgnoreCase("chrome")){

			System.setProperty("webdriver.chrome.driver", "chromedriver.exe");
			ChromeOptions caps = new ChromeOptions();
			caps.addArguments("--disable-extensions");
			caps.addArguments("--test-type");
			caps.addArguments("start-maximized");
			driver = new ChromeDriver(caps);
		}
		else if (browser.equalsIgnoreCase("firefox")){

			fireFoxDriverPath=TestBase.getPropertyValue("fireFoxDriverPath");
			System.setProperty("webdriver.gecko.driver",fireFoxDriverPath);
			driver = new FirefoxDriver();
			driver.manage().window().maximize();
		}
		else if (browser.equalsIgnoreCase("IE")){

			DesiredCapabilities ieCapabilities = DesiredCapabilities.internetExplorer();
			ieCapabilities.setCapability("ie.ensureCleanSession", true);
            ieCapabilities.setCapability("ignoreProtectedModeSettings", true);
			ieCapabilities.setCapability("enableElementCacheCleanup", true);
			IEDriverPath=TestBase.getPropertyValue("IEDriverPath");
            System.setProperty("webdriver.ie.driver",IEDriverPath);
            driver= new InternetExplorerDriver();
            driver.manage().window().maximize();
		}
		// Each findElement in runTest may poll up to 20 seconds before failing, and each page load
		// up to 60.
		driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
		driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);  
		driver.get(getPropertyValue("portal_url")+"/app/#/automated");
		// The second argument is in seconds, so the wait for the Stop button can last up to 5000
		// seconds.
		wait = new WebDriverWait(driver, 5000);
		}
		catch (Exception ex) {
			
			ex.printStackTrace();
}
	}
		
	

	   
	   
	public void runTest() {
		
		try {
			    
		   		// Clicks the branch option whose label contains the project name; the pause lets
		   		// the page settle before the selection is read back.
		   		WebElement select=driver.findElement(By.xpath("//select[@id='branch-selector']/option[contains(@label,'"+getPropertyValue("project")+"')]"));
		   		select.click();
			    Thread.sleep(3000);
			    WebElement sel=driver.findElement(By.xpath("//select[@id='branch-selector']"));
			    Select selected=new Select(sel);
			    // The option text is expected as project name, " (", sha, ")": with project "demo"
			    // and text "demo (a1b2c3)" both replaces leave "a1b2c3". Every ")" is removed, not
			    // only the last.
			    commitSha = selected.getFirstSelectedOption().getText().replace(getPropertyValue("project")+" (", "").replace(")","");
			    extent.setTestRunnerOutput("Branch Selected");

			    WebElement element = driver.findElement(By.name("tests"));
			    Select select1 = new Select(element);
			    // selectByValue throws when no option has the given value, so an unknown test name
			    // ends the run in the catch below.
			    for(String testcase:TestRunner.testname)
			    {
			    System.out.println("testname-----"+testcase);
			    select1.selectByValue(testcase);
			    }
			    extent.setTestRunnerOutput("Testcase names selected");
			    
			    driver.findElement(By.name("category")).clear();
			    driver.findElement(By.name("category")).sendKeys(getPropertyValue("project"));
			    
			    WebElement remotecontrol = driver.findElement(By.name("remote-controls"));
			    Select selectremotecontrol = new Select(remotecontrol);
			    selectremotecontrol.selectByValue(getPropertyValue("remote_control"));
			    extent.setTestRunnerOutput("Remote Control "+getPropertyValue("remote_control") +"  Selected");

			    
			    // The job is started through the API with the branch sha, the same test names and
			    // the configured remote control; its id is later used to fetch results.
			    String jobid = clickRun();
			    extent.setTestRunnerOutput("Clicked on Submit Button");
			    // The pause gives the Stop button time to appear; the wait then blocks until it is
			    // gone, which is taken as the job having finished.
			    Thread.sleep(4000);
			    wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//button[contains(.,'Stop')]")));//Wait for element to stop appearing
			    extent.setTestRunnerOutput("Generating Report");

			    testreport3.createReport(jobid);
			    extent.setTestRunnerOutput("Report Generated");

			    System.out.println("Report generated");  
			    
			} catch (Exception ex) {
				   System.out.println(ex);	
				   extent.setTestRunnerOutput("Exception :   "+ex);
					// Any failure above leaves a single "STBT-Test" entry with status ERROR and
					// flushes the report, so the error shows even without results.
					test = extent.startTest("STBT-Test");
					test.log(LogStatus.ERROR, "Exception "+ex);
					extent.endTest(test);
				    extent.flush();
			}
   }
	   
	   
	@AfterTest
	public void afterTest() throws IOException {
		
	extent.flush();
	driver.close();
	}
	
	
	
	/**
	 * Rereads data.properties on each call; a missing key returns null and a read failure reaches
	 * the caller.
	 */
	public static String getPropertyValue(String key) throws IOException{
		String propertyValue="";
		try{
			FileInputStream fis = new FileInputStream("data.properties");
			Properties properties = new Properties();
			properties.load(fis);
			propertyValue=properties.getProperty(key);
			fis.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return propertyValue;
	}
	
	/**
	 * A failed request or an unexpected reply reaches the caller, so no report is built for it.
	 */
	public static String clickRun() throws JSONException, IOException{
		String jobid ="";
		
		JSONObject createJson = new JSONObject();
		
		// The sha read by runTest's branch step; if clickRun runs before that step the field is
		// still unset.
		createJson.put("test_pack_revision", commitSha);
		createJson.put("test_cases", TestRunner.testname);
		createJson.put("remote_control", getPropertyValue("remote_control"));
		StringEntity params = null;
		try{
		params = new StringEntity(createJson.toString());
		}
	    catch (UnsupportedEncodingException e) {
	         e.printStackTrace();
	  		   }     
	    HttpResponse httpResponse = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost runTestsRequest = new HttpPost(getPropertyValue("portal_url")+"/api/v1/run_tests");        
	    runTestsRequest.setHeader("Content-Type", "application/json");
	    runTestsRequest.setEntity(params);
	        try{
	        
	        httpResponse = httpClient.execute(runTestsRequest);
	        HttpEntity entity = httpResponse.getEntity();
	        
			String response = EntityUtils.toString(entity);
			JSONObject json = new JSONObject(response);
			jobid = json.getString("job_uid");
        	System.out.println(jobid);
	        }
	      
		 catch (Exception ex) {
			System.out.println(ex);	
			throw ex;
		}
		return jobid;
	}	
}
