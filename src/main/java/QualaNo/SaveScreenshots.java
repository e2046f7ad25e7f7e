package QualaNo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import setup.TestBase;

public class SaveScreenshots extends TestBase {

	public static String resultid;

	static Thread imageThread = new Thread() {
		public void run() {
			try {
				getimage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	static Thread videoThread = new Thread() {
		public void run() {
			try {
				getvideo();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	public static void getimage() throws IOException {
		URL url = null;
		try {
			url = new URL(getPropertyValue("portal_url")+"/api/v1/result" + resultid + "/artifacts");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Creates the Screenshots folder first; getvideo writes into it too, so getimage has to run
		// before it.
		File file = new File("ReportGenerator/" + reportFolder + "/Screenshots");
		file.mkdirs();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {

			String line;
			while ((line = in.readLine()) != null) {
				if (line.contains("imageToSave") && line.contains(".png")) {
					// Strips quotes, colons and opening braces from the matching line of the
					// listing, leaving only the file name, so each .png line must carry one name.
					String imageName = line.replaceAll("(\"|:|\\{)", "").trim();
					File filedest = new File("ReportGenerator/" + reportFolder + "/Screenshots/"
							+ imageName);
					// Skips any artifact name whose resolved path would leave the Screenshots
					// folder, e.g. a name containing "../"; the trailing separator also rejects a
					// sibling folder that merely shares the prefix.
					if (!filedest.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
						continue;
					}
					URL urldest = new URL(getPropertyValue("portal_url")+"/api/v1/result" + resultid + "/artifacts/"
							+ imageName);
					InputStream is = urldest.openStream();
					OutputStream os = new FileOutputStream(filedest);

					// Copies in 63-byte chunks; write uses only the count returned by read, so a
					// short final read writes no stale bytes.
					try {
						byte[] b = new byte[63];
						int length;

						while ((length = is.read(b)) != -1) {
							os.write(b, 0, length);
						}
					} finally {
						is.close();
						os.close();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void getvideo() throws IOException {
		File filedest2 = new File("ReportGenerator/" + reportFolder + "/Screenshots/video.webm");
		// Unlike getimage, a failure here propagates to the caller; both streams are closed either
		// way.
		URL urldest = new URL(getPropertyValue("portal_url")+"/api/v1/result" + resultid + "/artifacts/video.webm");
		InputStream is = urldest.openStream();
		OutputStream os = new FileOutputStream(filedest2);
		try {
			byte[] b = new byte[63];
			int length;
			while ((length = is.read(b)) != -1) {
				os.write(b, 0, length);
			}
		} finally {
			is.close();
			os.close();
		}
		File capture = new File("lib/Capture.PNG");
		File destinationDir = new File("ReportGenerator/" + reportFolder);
		Path FROM = FileSystems.getDefault().getPath(capture.getPath());
		Path TO = FileSystems.getDefault().getPath(new File(destinationDir, capture.getName()).getPath());
		Files.copy(FROM, TO, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Stores result_id in the shared static field before starting the threads, so they see the
	 * current result.
	 */
	public static void getScreenshots(String result_id)
			throws UnsupportedEncodingException, IOException, InterruptedException {

		resultid = result_id;
		// a finished thread cannot be started again, so each call runs the bodies in fresh ones;
		// getimage finishes before getvideo starts, and both before the report is built.
		Thread image = new Thread(imageThread);
		Thread video = new Thread(videoThread);
		image.start();
		image.join();
		video.start();
		video.join();

	}
}
