/*
 * Writes the fully qualified names of Java classes in one module to a text file, one per line,
 * reading from a git repository's remote-tracking branches. getGitDiff opens the repository found
 * from the environment and the working directory. processDiff then deletes the output file and
 * either walks every file of the source branch or diffs the target branch against it. Both paths
 * filter with isValidJavaFile, turn each path into a class name with convertFilePath and append it
 * with writeToFile, so the list is rebuilt on each call. Static helpers read the list back and
 * remove one class from it.
 */
package ai.ixnevio.unit.service;

import static ai.ixnevio.unit.service.Constants.BASE_PATH;
import static ai.ixnevio.unit.service.Constants.DELETE;
import static ai.ixnevio.unit.service.Constants.DOT;
import static ai.ixnevio.unit.service.Constants.EMPTY_STRING;
import static ai.ixnevio.unit.service.Constants.JAVA_EXTENSION;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;

@Slf4j
public class GetGitDiffForPackageServiceImpl implements GetGitDiffForPackageService {

  @Override
  public void getGitDiff(String project, String sourceBranch, String targetBranch, String filePath, boolean allClasses)
      throws IOException, GitAPIException {
    FileRepositoryBuilder builder = new FileRepositoryBuilder();
    log.info("Current module: {}", project);
    log.info("Source Branch: {}", sourceBranch);
    log.info("Target Branch: {}", targetBranch);
    log.info("File path: {}", filePath);
    log.info("All Classes: {}", allClasses);

    // findGitDir searches upward from the working directory, so the run has to start inside the
    // repository or git environment variables must point to it.
    try (Repository repository = builder.readEnvironment().findGitDir().build();
        Git git = new Git(repository)) {

      processDiff(git, repository, project, sourceBranch, targetBranch, filePath, allClasses);
    }
  }

  public void processDiff(Git git, Repository repository, String project,
      String sourceBranch, String targetBranch, String filePath, boolean allClasses)
      throws IOException, GitAPIException {

    // The output is only appended to below, so it is cleared first; when no class matches, the
    // file is never recreated and readLinesFromFile then returns an empty list.
    deleteFileIfExists(filePath);

    // Branch names resolve only as origin remote-tracking refs, e.g. "main" becomes
    // "refs/remotes/origin/main", so a branch that exists only locally is not found.
    String remotePath = "refs/remotes/origin/";
    AbstractTreeIterator newTreeParser = prepareTreeParser(repository, remotePath + sourceBranch);

    if (allClasses) {
      listAllClasses(repository, newTreeParser, project, filePath);
    } else {
      // The target branch is only read for a diff, so listing all classes does not need it.
      AbstractTreeIterator oldTreeParser = prepareTreeParser(repository, remotePath + targetBranch);
      listDiffClasses(git, oldTreeParser, newTreeParser, project, filePath, sourceBranch);
    }
  }

  private void listDiffClasses(Git git, AbstractTreeIterator oldTreeParser, AbstractTreeIterator newTreeParser,
      String project, String filePath, String sourceBranch) throws GitAPIException {
    // The target is the old tree and the source is the new tree, so the entries describe what the
    // source branch changes relative to the target.
    List<DiffEntry> diff = git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser).call();

    if (diff.isEmpty()) {
      log.info("No diff in module {} for git branch {}", project, sourceBranch);
      return;
    }

    for (DiffEntry entry : diff) {
      // The new path, so a renamed or copied class is listed under its new name.
      String fileName = entry.getNewPath();
      log.info("Entry: {}", entry);
      // A DiffEntry's text includes its change type, so entries for deleted files are skipped.
      if (isValidJavaFile(fileName, project) && !entry.toString().contains(DELETE)) {
        String convertedFilePath = convertFilePath(project, fileName);
        writeToFile(filePath, convertedFilePath);
      }
    }
  }

  private boolean isValidJavaFile(String path, String project) {
    // Git path segments are split on '/'. "core/src/main/java/a/B.java" with
    // project "core" passes.
    return path.split("/")[0].equals(project)
        && path.contains(BASE_PATH)
        && path.endsWith(JAVA_EXTENSION);
  }

  private String convertFilePath(String project, String filePath) {
    // "core/src/main/java/com/x/Foo.java" with project "core" becomes "com.x.Foo".
    // Only the ending extension goes, so a package such as "com.x.javafx" keeps its name.
    return StringUtils.removeEnd(filePath.replace(project + "/" + BASE_PATH + "/", EMPTY_STRING)
        .replace("/", DOT), JAVA_EXTENSION);
  }

  /**
   * Walks the whole source tree by entering each subtree by hand with recursion off, which reaches
   * every file; each path string is the full path from the repository root, as isValidJavaFile
   * expects.
   */
  private void listAllClasses(Repository repository, AbstractTreeIterator newTreeParser,
      String project, String filePath) throws IOException {
    try (TreeWalk treeWalk = new TreeWalk(repository)) {
      treeWalk.addTree(newTreeParser);
      treeWalk.setRecursive(false);

      while (treeWalk.next()) {
        if (treeWalk.isSubtree()) {
          treeWalk.enterSubtree();
        } else {
          if (isValidJavaFile(treeWalk.getPathString(), project)) {
            String convertedFilePath = convertFilePath(project, treeWalk.getPathString());
            writeToFile(filePath, convertedFilePath);
          }
        }
      }
    }
  }

  /**
   * Resolves the ref to its commit, then to that commit's root tree, and returns a parser
   * positioned at that tree. A RuntimeException raised while parsing is logged, and null is
   * returned to the caller.
   */
  private AbstractTreeIterator prepareTreeParser(Repository repository, String ref) throws IOException {
    // A missing ref gives null here and is reported as an IOException.
    Ref head = repository.exactRef(ref);
    if (head == null) {
      throw new IOException("Ref not found: " + ref);
    }
    try (RevWalk walk = new RevWalk(repository)) {
      RevCommit commit = walk.parseCommit(head.getObjectId());
      RevTree tree = walk.parseTree(commit.getTree().getId());
      CanonicalTreeParser treeParser = new CanonicalTreeParser();
      try (ObjectReader reader = repository.newObjectReader()) {
        treeParser.reset(reader, tree.getId());
      }
      walk.dispose();

      return treeParser;
    } catch (RuntimeException e) {
      log.info("Failed to prepare tree parser due to IO exception: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Appends one line per call, creating parent directories and the file when needed. An
   * IOException is logged and that line is not written, so the list can end up shorter without any
   * exception reaching the caller.
   */
  private void writeToFile(String path, String content) {
    File file = new File(path);
    try {
      if (file.getParentFile() != null) {
        boolean dirsCreated = file.getParentFile().mkdirs();
        if (!dirsCreated && !file.getParentFile().exists()) {
          log.error("Failed to create directories for path: {}", path);
        }
      }

      if (!file.exists()) {
        boolean fileCreated = file.createNewFile();
        if (!fileCreated) {
          log.error("Failed to create new file: {}", path);
        }
      }

      // The true flag opens the file for appending, which is why processDiff deletes the file
      // before each run.
      try (FileWriter writer = new FileWriter(file, true)) {
        writer.write(content);
        writer.write(System.lineSeparator());
      }
    } catch (IOException e) {
      log.error("Failed to write to file due to IO exception: {}", e.getMessage());
    }
  }

  /**
   * A failed delete is logged, not thrown, so processDiff then appends to the file's existing
   * contents.
   */
  public void deleteFileIfExists(String filePath) {
    Path path = Paths.get(filePath);
    try {
      if (Files.exists(path)) {
        Files.delete(path);
        log.info("File deleted: {}", filePath);
      }
    } catch (IOException e) {
      log.info("Failed to delete file: {} due to {}", filePath, e.getMessage());
    }
  }

  /**
   * Returns the lines with surrounding whitespace trimmed, or an empty list when the file is
   * missing; on a read error the lines read so far are returned.
   */
  public static List<String> readLinesFromFile(String filePath) {
    List<String> lines = new ArrayList<>();
    Path path = Paths.get(filePath);

    if (!Files.exists(path)) {
      log.info("No diff found for specific module");
      return lines;
    }

    try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line.trim());
      }
    } catch (IOException e) {
      log.info("Failed to read from file due to IO exception: {}", e.getMessage());
    }

    return lines;
  }

  /**
   * Rewrites the file without every line whose trimmed text equals the class name, so duplicates
   * are all removed while the other lines keep their order. When the file is missing, it only logs
   * a warning.
   */
  public static void removeFileWithFailedYamlGeneration(String filePath, String classUnderTest) {
    Path path = Paths.get(filePath);

    if (!Files.exists(path)) {
      log.warn("File not found: {}. Unable to delete lines for the class: {}", filePath,
          classUnderTest);
      return;
    }

    try {
      List<String> lines = Files.readAllLines(path);
      List<String> filteredLines = lines.stream()
          .filter(line -> !line.trim().equals(classUnderTest))
          .toList();
      Files.write(path, filteredLines, StandardOpenOption.TRUNCATE_EXISTING);
      log.info("Removing \"{}\" as we could not generate yaml", classUnderTest);
    } catch (IOException e) {
      log.error("Failed to delete lines from file due to IO exception: {}", e.getMessage());
    }
  }
}
