/*
 * The command-line entry point for the Git diff step. It requires exactly five arguments and opens
 * the repository located from the environment and working directory. It then hands the repository,
 * branch names, file path and all-classes flag to GetGitDiffForPackageServiceImpl.processDiff. A
 * wrong argument count prints the expected arguments and returns without touching Git.
 */
package ai.ixnevio.unit;

import ai.ixnevio.unit.service.GetGitDiffForPackageServiceImpl;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Main class to process Git diff between two branches.
 */
@Slf4j
public class GetGitDiffForPackageMain {

	public static void main(String[] args) throws IOException, GitAPIException {

		if (args.length != 5) {
			logExpectedArguments();
			return;
		}

		FileRepositoryBuilder builder = new FileRepositoryBuilder();

		String project = args[0];
		String sourceBranch = args[1];
		String targetBranch = args[2];
		String filePath = args[3];
		// Boolean.parseBoolean returns true only for "true" in any case; anything else, e.g.
		// "yes", gives false.
		boolean allClasses = Boolean.parseBoolean(args[4]);

		log.info("Current module: {}", project);
		log.info("Source Branch: {}", sourceBranch);
		log.info("Target Branch: {}", targetBranch);
		log.info("File path: {}", filePath);
		log.info("All Classes: {}", allClasses);

		GetGitDiffForPackageServiceImpl getGitDiffForPackageService = new GetGitDiffForPackageServiceImpl();
		// readEnvironment honours the Git environment variables and findGitDir searches upward
		// from the working directory, so the repository comes from where the JVM runs, not from
		// args[0]. Both resources are closed in reverse order when the block ends, even if
		// processDiff throws.
		try (Repository repository = builder.readEnvironment().findGitDir().build();
			 Git git = new Git(repository)) {
			getGitDiffForPackageService.processDiff(git, repository, project, sourceBranch, targetBranch, filePath, allClasses);
		}
	}

	/**
	 * Logs the expected command-line arguments for the application.
	 */
	public static void logExpectedArguments() {
		// Kept public and static so it can also be called without building this class.
		log.info("Expected arguments:");
		log.info("1. projectRoot (String): The root directory of the project. (e.g., /Users/userName/projectName)");
		log.info("2. sourceBranch (String): The source branch name that is to be merged. (e.g., feature_branch_name)");
		log.info("3. targetBranch (String): The target branch name where the pr is pointing to. (e.g., master)");
		log.info("4. filePath (String): Path to the file");
		log.info("5. allClasses (boolean): Whether to include all classes. (e.g., true or false)");
	}
}
