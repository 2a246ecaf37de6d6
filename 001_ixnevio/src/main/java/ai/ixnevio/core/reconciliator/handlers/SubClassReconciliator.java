/*
 * Copies the classes declared directly inside the old and new test types into the type of the
 * final compilation unit. Old nested classes are added first and recorded by name. A new nested
 * class is added only when no class of that name was added before, so on a name clash the old one
 * wins.
 */
package ai.ixnevio.core.reconciliator.handlers;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.core.reconciliator.TestCodeReconciliator;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.ArrayList;
import java.util.List;

public class SubClassReconciliator implements TestCodeReconciliator {
  @Override
  public void reconcile(
          CompilationUnit oldTestFile,
          CompilationUnit newTestFile,
          ClassOrInterfaceDeclaration classDeclaration,
          CompilationUnit finalCompilationUnit,
          TestInputParameters currentTestInputParams,
          TestInputParameters savedTestInputParams) {


    TypeDeclaration<?> oldClassTypeDeclaration = ReconciliatorUtil.getTypeDeclaration(oldTestFile);
    TypeDeclaration<?> newClassTypeDeclaration = ReconciliatorUtil.getTypeDeclaration(newTestFile);
    TypeDeclaration<?> finalTypeDeclaration = ReconciliatorUtil.getTypeDeclaration(finalCompilationUnit);


    staticClassRecon(oldClassTypeDeclaration, newClassTypeDeclaration, finalTypeDeclaration);

  }

  private void staticClassRecon(
          TypeDeclaration<?> oldClassTypeDeclaration, TypeDeclaration<?> newClassTypeDeclaration, TypeDeclaration<?> finalTypeDeclaration) {

    List<ClassOrInterfaceDeclaration> oldSubClasses = getSubClasses(oldClassTypeDeclaration);
    List<ClassOrInterfaceDeclaration> newSubClasses = getSubClasses(newClassTypeDeclaration);
    // Holds the names added by both loops. The old loop never checks it, so two old classes
    // sharing a name are both added. In the new loop only the first class of each name gets in.
    List<String> classesAdded = new ArrayList<>();
    for (ClassOrInterfaceDeclaration subClass : oldSubClasses) {
      finalTypeDeclaration.addMember(subClass);
      classesAdded.add(subClass.getNameAsString());
    }
    // Example: old A, B and new B, C give A, old B, then C, in that order.
    for (ClassOrInterfaceDeclaration subClass : newSubClasses) {
      if (!classesAdded.contains(subClass.getNameAsString())) {
        finalTypeDeclaration.addMember(subClass);
        classesAdded.add(subClass.getNameAsString());
      }
    }
  }

  /**
   * Collects only direct members, not classes nested deeper. It is used for both old and new types.
   */
  private static List<ClassOrInterfaceDeclaration> getSubClasses(
          TypeDeclaration<?> classTypeDeclaration) {
    List<ClassOrInterfaceDeclaration> classOrInterfaceDeclarations = new ArrayList<>();
    NodeList<BodyDeclaration<?>> members = classTypeDeclaration.getMembers();
    for (BodyDeclaration<?> member : members) {
      // JavaParser models enums and records as separate node types, so they are not collected here
      // and are not copied.
      if (member instanceof ClassOrInterfaceDeclaration classOrInterfaceDeclaration) {
        classOrInterfaceDeclarations.add(classOrInterfaceDeclaration);
      }
    }
    return classOrInterfaceDeclarations;
  }
}
