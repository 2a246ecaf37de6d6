/*
 * Contract for writing the Java classes that differ between two branches, or all classes, to a
 * file.
 */
package ai.ixnevio.unit.service;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;

public interface GetGitDiffForPackageService {
  void getGitDiff(String project, String sourceBranch, String targetBranch, String filePath, boolean allClasses) throws IOException, GitAPIException;
}
