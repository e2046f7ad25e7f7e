/*
 * Builds report entries from a finished portal job. createReport lists the job's results, and for
 * each one downloads its screenshots and video through SaveScreenshots, opens an entry in the
 * shared extent report, logs the lines of that result's stdout log by status and ends with a link
 * to the recording. It relies on TestBase having set extent and reportFolder first.
 */
package QualaNo;

import com.relevantcodes.extentreports.LogStatus;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import setup.TestBase;

public class testreport3 extends TestBase{
	
	public static void createReport(String job_id) throws IOException{
	    HttpResponse httpResponse1 = null;
	    HttpResponse httpResponse2 = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		DefaultHttpClient httpClient1 = new DefaultHttpClient();
		HttpGet resultidrequest = new HttpGet(getPropertyValue("portal_url")+"/api/v1/jobs"+job_id+"/results");        
		resultidrequest.setHeader("Content-Type", "application/json");
		
		try{
			        
		    httpResponse1 = httpClient.execute(resultidrequest);
	        HttpEntity entity = httpResponse1.getEntity();
	        
	        String stringresult = EntityUtils.toString(entity);
	        // The reply must be a JSON array of objects with string fields test_case and
	        // result_id; a missing field makes getString throw and ends the whole loop.
	        JSONArray json = new JSONArray(stringresult);
	        
	        for(int i=0;i<json.length();i++){
	        	
	        	JSONObject obj2=json.getJSONObject(i);
	        	String test_case = obj2.getString("test_case");
	        	String result_id = obj2.getString("result_id");

	        	// getScreenshots joins both download threads, so this result's downloads have
	        	// finished or failed before any line links to their files.
	        	SaveScreenshots.getScreenshots(result_id);

	        	// Reassigns the shared TestBase.test field, which stays current until endTest, so
	        	// each result's lines land in its own entry.
	        	test = extent.startTest(test_case);
	        	
	        	HttpGet stdoutrequest = new HttpGet(getPropertyValue("portal_url")+"/api/v1/result"+result_id+"/artifacts/stdout.log");        
				stdoutrequest.setHeader("Content-Type", "application/json");
	        	
		        httpResponse2 = httpClient1.execute(stdoutrequest);			        
			    HttpEntity entity1 = httpResponse2.getEntity();
			    
				String stringresult1 = EntityUtils.toString(entity1);
		        
		        // Each stdout line becomes one report entry; a line of 33 or fewer characters, such
		        // as the one an empty log splits into, has nothing after the prefix and is skipped.
		        String[] response = stringresult1.split("\n");
		        
		        for(String result2:response) {
		        	if(result2.length()<34) continue;
		        	// The remainder is echoed to the runner output before it is classified, so a
		        	// line with no status marker still appears there but gets no entry.
		        	extent.setTestRunnerOutput(result2.substring(34, result2.length()));
		        	
		        	// Markers are checked in the order Pass, Fail, Info, so a line holding more
		        	// than one is logged under the first. Example: the remainder "Pass/ Home shown
		        	// screenshot :home.png" loses "Pass/ ", splits into "Home shown " and
		        	// "home.png", and is logged as PASS with message "Home shown" and the absolute
		        	// path of Screenshots/home.png in this report folder.
		        	if(result2.substring(34, result2.length()).contains("Pass/ ")) {

		 		           if(result2.substring(34, result2.length()).contains("screenshot :")) { 
		        			// Text before "screenshot :" is the message and text after it is the
		        			// image file name; a line without that exact marker is logged as plain
		        			// text.
		        			test.log(LogStatus.PASS, result2.substring(34, result2.length()).replaceFirst("Pass/ ", "").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator"+"/"+reportFolder+"/Screenshots/"+result2.substring(34, result2.length()).replaceFirst("Pass/ ", "").split("screenshot :")[1]).getAbsolutePath()));

		 		           }

		 		           else

		 		           {

		 		           test.log(LogStatus.PASS, result2.substring(34, result2.length()).replaceFirst("Pass/ ", ""),"");

		 		           }

		 		           }

		 		           else if(result2.substring(34, result2.length()).contains("Fail/ ")) {


		 		           if(result2.substring(34, result2.length()).contains("screenshot :")) {
		        			test.log(LogStatus.FAIL, result2.substring(34, result2.length()).replaceFirst("Fail/ ", "").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator"+"/"+reportFolder+"/Screenshots/"+result2.substring(34, result2.length()).replaceFirst("Fail/ ", "").split("screenshot :")[1]).getAbsolutePath()));

		 		           }

		 		           else

		 		           {

		 		           test.log(LogStatus.FAIL, result2.substring(34, result2.length()).replaceFirst("Fail/ ", ""),"");

		 		           }

		 		           }

		 		           else if(result2.substring(34, result2.length()).contains("Info/ ")) {


		 		           // Reached only when neither "Pass/ " nor "Fail/ " occurs; the split
		 		           // works as in the PASS branch.
		 		           if(result2.substring(34, result2.length()).contains("screenshot :")) {

		        			test.log(LogStatus.INFO, result2.substring(34, result2.length()).replaceFirst("Info/ ", "").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator"+"/"+reportFolder+"/Screenshots/"+result2.substring(34, result2.length()).replaceFirst("Info/ ", "").split("screenshot :")[1]).getAbsolutePath()));

		 		           }

		 		          else

		 		           {

		 		           test.log(LogStatus.INFO, result2.substring(34, result2.length()).replaceFirst("Info/ ", ""),"");

		 		           }

		 		           }
		        		
		        }

		        // Added once per result, after all its lines, pointing at the video.webm that
		        // getvideo saved in the same folder.
		        test.log(LogStatus.INFO, "Execution Recording below: "+test.addScreencast(new File("ReportGenerator"+"/"+reportFolder+"/Screenshots/video.webm").getAbsolutePath()));

		        extent.endTest(test);
	        
	        }
	        
		}
			        
	      
		 catch (Exception ex) {
			System.out.println(ex);	
			// Any HTTP or JSON failure stops the remaining results and reaches runTest wrapped as
			// an IOException.
			throw new IOException(ex);
		}
	
	}

}
