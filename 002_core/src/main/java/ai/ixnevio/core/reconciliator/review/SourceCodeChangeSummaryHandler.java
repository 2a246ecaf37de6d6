/*
 * Compares two parsed versions of a class and labels each test path as new, updated, identical or
 * obsolete. handle builds name-keyed lookups of methods and of all old paths. For each method name
 * found in both versions, it first classifies the new method's paths and then marks that old
 * method's unrecorded paths obsolete. Each entry goes through one helper that appends it to the
 * response list and records it by test name in a shared map, which the obsolete step reads.
 */
package ai.ixnevio.core.reconciliator.review;

import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class SourceCodeChangeSummaryHandler {

    public SourceCodeChangeSummaryResponse handle(ClassModel oldClassModel, ClassModel newClassModel) {
        SourceCodeChangeSummaryResponse sourceCodeChangeSummaryResponse = new SourceCodeChangeSummaryResponse();
        // Keyed by test path name and shared across methods, so the obsolete check also sees paths
        // recorded in earlier iterations.
        Map<String, SourceCodeChangeSummary> changeSummaryMap = new LinkedHashMap<>();

        Map<String, MethodWithPaths> oldMethodsModelMap = createMethodsMap(oldClassModel);
        Map<String, MethodWithPaths> newMethodsModelMap = createMethodsMap(newClassModel);
        // This lookup spans every method of the old class, so a path is matched by its test name
        // alone, whichever method owned it before.
        Map<String, Path> oldPathModelMap = createPathMap(oldClassModel);

        for (Map.Entry<String, MethodWithPaths> newEntry : newMethodsModelMap.entrySet()) {
            String newMethodName = newEntry.getKey();
            MethodWithPaths newMethodModel = newEntry.getValue();

            MethodWithPaths oldMethodModel = oldMethodsModelMap.get(newMethodName);
            // Only method names present in both versions are reviewed; a method with no old
            // counterpart adds no entries here.
            if (oldMethodModel != null) {
                //existing method
                reviewExistingMethod(sourceCodeChangeSummaryResponse, changeSummaryMap, oldPathModelMap, newMethodModel,
                        oldMethodModel);
                computeObsoleteMethods(sourceCodeChangeSummaryResponse, changeSummaryMap, oldMethodModel);
            }
        }
        return sourceCodeChangeSummaryResponse;
    }

    private void reviewExistingMethod(SourceCodeChangeSummaryResponse sourceCodeChangeSummaryResponse,
                                      Map<String, SourceCodeChangeSummary> changeSummaryMap,
                                      Map<String, Path> oldPathModelMap,
                                      MethodWithPaths newMethodModel, MethodWithPaths oldMethodModel) {
        newMethodModel.getPaths().forEach(path -> {
            Path oldPath = oldPathModelMap.get(path.getTestPathName());
            // A missing name gives NEW and differing branch conditions give UPDATED; otherwise the
            // entry is built from the old path and old method.
            if (oldPath == null) {
                //new path
                updateSourceCodeReviewMap(path, SourceCodeChangeSummaryType.NEW, newMethodModel, changeSummaryMap,
                        sourceCodeChangeSummaryResponse);
            } else if (isPathBranchChanged(oldPath.getBranches(), path.getBranches())) {
                //updated path
                updateSourceCodeReviewMap(path, SourceCodeChangeSummaryType.UPDATED, newMethodModel, changeSummaryMap,
                        sourceCodeChangeSummaryResponse);
            } else {
                //identical path
                updateSourceCodeReviewMap(oldPath, SourceCodeChangeSummaryType.IDENTICAL, oldMethodModel, changeSummaryMap,
                        sourceCodeChangeSummaryResponse);
            }
        });
    }

    private void computeObsoleteMethods(SourceCodeChangeSummaryResponse sourceCodeChangeSummaryResponse,
                                        Map<String, SourceCodeChangeSummary> changeSummaryMap,
                                        MethodWithPaths oldMethodModel) {
        // An old path becomes OBSOLETE only if no entry has been recorded yet under its test name;
        // entries keep the old method's path order.
        oldMethodModel.getPaths().stream()
                .filter(path -> !changeSummaryMap.containsKey(path.getTestPathName()))
                .forEachOrdered(path ->
                        updateSourceCodeReviewMap(path, SourceCodeChangeSummaryType.OBSOLETE, oldMethodModel, changeSummaryMap,
                                sourceCodeChangeSummaryResponse)
                );
    }

    private void updateSourceCodeReviewMap(Path path, SourceCodeChangeSummaryType type, MethodWithPaths oldMethodModel,
                                           Map<String, SourceCodeChangeSummary> changeSummaryMap,
                                           SourceCodeChangeSummaryResponse sourceCodeChangeSummaryResponse) {
        SourceCodeChangeSummary changeSummary = newSourceCodeReviewObject(path, type, oldMethodModel);
        // A later entry with the same test name replaces the map value, but the list keeps both.
        changeSummaryMap.put(changeSummary.getTestName(), changeSummary);
        sourceCodeChangeSummaryResponse.getSourceCodeReviewList().add(changeSummary);
    }

    /**
     * Flattens the paths of all methods in order; when two paths share a test name, the later one
     * wins.
     */
    public Map<String, Path> createPathMap(ClassModel classModel){
        return classModel.getMethods().stream().flatMap(
                m -> m.getPaths().stream()).collect(
                Collectors.toMap(
                    Path::getTestPathName,
                    p -> p,
                    (x, y) -> y,
                    LinkedHashMap::new
                )
        );
    }

    /**
     * Keys methods by bare name, so among overloads only the first method in the class is
     * compared.
     */
    public Map<String, MethodWithPaths> createMethodsMap(ClassModel classModel){
        return classModel.getMethods().stream().collect(
                Collectors.toMap(
                    m -> m.getInfo().getName(),
                    m -> m,
                    (x, y) -> x,
                    LinkedHashMap::new
                )
        );
    }

    /**
     * The method argument supplies both name and signature: callers pass the new method for NEW
     * and UPDATED entries and the old one for IDENTICAL and OBSOLETE.
     */
    public SourceCodeChangeSummary newSourceCodeReviewObject(Path path, SourceCodeChangeSummaryType type,
                                                             MethodWithPaths oldMethodModel) {
        return SourceCodeChangeSummary.builder()
                .testName(path.getTestPathName())
                .scrType(type)
                .branches(path.getBranches())
                .signature(createSignature(oldMethodModel))
                .methodName(oldMethodModel.getInfo().getName())
                .build();
    }

    private String createSignature(MethodWithPaths modelWithPaths) {
        if(modelWithPaths == null || modelWithPaths.getInfo()==null || CollectionUtils.isEmpty(modelWithPaths.getInfo().getParameters()))
            return "()";
        // Keeps the text from the first parenthesis on, so "int add(int a, int b)" gives "(int a,
        // int b)"; a method with no parameters gives "()" without reading the signature.
        int start = modelWithPaths.getInfo().getSignature().indexOf('(');
        if (start != -1) {
            return modelWithPaths.getInfo().getSignature().substring(start);
        }
        return "()";
    }

    /**
     * Two null lists count as unchanged and one null list as changed. Otherwise the lists are
     * compared by position on their expressions: old [a > 0, b] and new [a > 0, c] have the same
     * size but differ at index 1, so this returns true.
     */
    private boolean isPathBranchChanged(List<BranchExpression> oldBranches, List<BranchExpression> newBranches){
        if(oldBranches == null && newBranches == null) return false;
        if(oldBranches == null || newBranches == null) return true;

        if(oldBranches.size() != newBranches.size()) return true;

        for(int ctr =0; ctr < oldBranches.size(); ctr++){
            BranchExpression oldBranch = oldBranches.get(ctr);
            BranchExpression newBranch = newBranches.get(ctr);

            // A null entry in the old list is skipped, so that position never counts as a change.
            if(oldBranch != null && !oldBranch.getExpression().equals(newBranch.getExpression())) return true;
        }
        return false;
    }
}
