package setup;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;

public class gitpush extends TestBase {
	public static void pushtoRemote() throws IOException, NoFilepatternException, GitAPIException {
		
	// Opens the repository in the Stbt-Project folder relative to the working directory.
	Git git = Git.open(new File("Stbt-Project"));
	
	//List untracked files, then add the tests folder to tracking
	Status status = git.status().call();
	 for (String s : status.getUntracked() ) {
		 System.out.println("Untracked Files are : "+s);
	 
	 }
	// Only the tests path is staged; other untracked files are listed but not added.
	git.add().addFilepattern("tests").call();
	
	//Verify Un Committed changes
	Status status1 = git.status().call();
	 for (String s : status1.getUncommittedChanges() ) {
		 System.out.println("Un Committed Changes are ;"+s);
	 }

	 //Commit Changes to local repository	 
	 git.commit().setMessage("Test Commit").call();
	 	System.out.println("Changes committed to Git Repository");

	 //Push all changes to remote
	 try{
	 PushCommand pushcmd = git.push();
	 
	 // Force push of all branches and tags can overwrite remote history.
	 pushcmd.setForce(true);
	 pushcmd.setPushAll();
	 pushcmd.setPushTags();
	 pushcmd.call();
	 System.out.println("Changes committed to Remote Git Server");
	 }
	 catch (Exception e){
		 // Any push failure ends up here and stops the run before an older revision is tested.
		 System.out.println("Push failed: "+e);
		 throw e;
	 }
	 finally {
		 git.close();
	 }
	 
	}	
}
