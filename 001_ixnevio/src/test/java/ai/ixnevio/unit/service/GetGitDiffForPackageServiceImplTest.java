/*
 * Builds small repositories in the temporary folder, with a base commit on main and changes on
 * feature. It points refs/remotes/origin refs at both commits, then calls processDiff with the
 * module, the two branch names, an output file and the all-classes flag. The listed names are read
 * back with readLinesFromFile. They are the paths below the module's src/main/java turned into
 * dotted class names, and Java files elsewhere in the module are left out. A rename is listed only
 * under its new name.
 */
package ai.ixnevio.unit.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetGitDiffForPackageServiceImplTest {

    @TempDir
    Path dir;

    /**
     * Creates missing parent folders first, since each file sits several packages deep.
     */
    private void write(Path root, String relative, String text) throws Exception {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Force-sets a remote-tracking ref to the commit, with no remote configured.
     */
    private void remoteRef(Git git, String branch, RevCommit commit) throws Exception {
        RefUpdate update = git.getRepository().updateRef("refs/remotes/origin/" + branch);
        update.setNewObjectId(commit);
        update.forceUpdate();
    }

    @Test
    void listsAddedAndChangedClassesOfTheModuleBetweenTwoBranches() throws Exception {
        Path repo = dir.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            write(repo, "core/src/main/java/com/acme/Changed.java", "class Changed {}");
            // Same stays unchanged on feature, so it is listed only when allClasses is true.
            write(repo, "core/src/main/java/com/acme/Same.java", "class Same {}");
            git.add().addFilepattern(".").call();
            RevCommit base = git.commit().setMessage("base").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            remoteRef(git, "main", base);

            git.checkout().setCreateBranch(true).setName("feature").call();
            write(repo, "core/src/main/java/com/acme/Changed.java", "class Changed { int x; }");
            write(repo, "core/src/main/java/com/acme/Added.java", "class Added {}");
            // A subpackage is still listed, as com.acme.javafx.View.
            write(repo, "core/src/main/java/com/acme/javafx/View.java", "class View {}");
            write(repo, "core/docs/Notes.java", "class Notes {}");
            git.add().addFilepattern(".").call();
            RevCommit feature = git.commit().setMessage("feature").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            remoteRef(git, "feature", feature);

            // The out folder is not created here, so processDiff has to create it to write the
            // file.
            File out = dir.resolve("out/diff.txt").toFile();
            GetGitDiffForPackageServiceImpl service = new GetGitDiffForPackageServiceImpl();
            service.processDiff(git, git.getRepository(), "core", "feature", "main", out.getPath(), false);
            // Sorted first because the order of the lines is not relied on.
            assertEquals(List.of("com.acme.Added", "com.acme.Changed", "com.acme.javafx.View"),
                    GetGitDiffForPackageServiceImpl.readLinesFromFile(out.getPath()).stream().sorted().toList());

            // a rerun starts the file anew; with allClasses every class of the source branch is listed
            service.processDiff(git, git.getRepository(), "core", "feature", "main", out.getPath(), true);
            assertEquals(List.of("com.acme.Added", "com.acme.Changed", "com.acme.Same", "com.acme.javafx.View"),
                    GetGitDiffForPackageServiceImpl.readLinesFromFile(out.getPath()).stream().sorted().toList());
        }
    }

    @Test
    void renamedClassIsListedUnderItsNewName() throws Exception {
        Path repo = dir.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            write(repo, "core/src/main/java/com/acme/Old.java", "class Old { int a; int b; int c; }");
            git.add().addFilepattern(".").call();
            RevCommit base = git.commit().setMessage("base").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            remoteRef(git, "main", base);

            git.checkout().setCreateBranch(true).setName("feature").call();
            Files.move(repo.resolve("core/src/main/java/com/acme/Old.java"), repo.resolve("core/src/main/java/com/acme/New.java"));
            git.add().addFilepattern(".").call();
            // add with a pattern stages the new file but not the removal, so rm stages the
            // deletion of Old.java.
            git.rm().addFilepattern("core/src/main/java/com/acme/Old.java").call();
            RevCommit feature = git.commit().setMessage("rename").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
            remoteRef(git, "feature", feature);

            // with rename detection on, as in a user's git config, the move is one RENAME entry
            git.getRepository().getConfig().setBoolean("diff", null, "renames", true);
            File out = dir.resolve("out/diff.txt").toFile();
            new GetGitDiffForPackageServiceImpl().processDiff(git, git.getRepository(), "core", "feature", "main", out.getPath(), false);
            // Only New is listed; the deleted old path gives no entry.
            assertEquals(List.of("com.acme.New"), GetGitDiffForPackageServiceImpl.readLinesFromFile(out.getPath()));
        }
    }
}
