/*
 * Builds test-generation class models from parsed class information by symbolically executing each
 * method's paths and solving their constraints with a Z3 solver. For one method, it picks a
 * constructor or static factory and the static initializer, then repeatedly resets field values,
 * replays the initializer and constructor, and runs PathCreator on the method. Each new path is
 * solved, deduplicated, reduced by greedy instruction coverage and named. createClassModel hands
 * the work to a ClassModelCreationStrategy, passing this factory along; createMethodWithPaths and
 * buildClassModel are the package-level steps that build one method's paths and assemble the model
 * with hashed fingerprints. Field values and parameter stack values held in ClassInformation and
 * MethodInformation are overwritten in place for every path, so the order of steps inside a path
 * build matters. recreatePath rebuilds one stored path under caller-supplied values.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.common.HashContent;
import ai.ixnevio.core.common.exception.IxnevioException;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.TestNameGenerator;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.MethodSignatureKey;
import ai.ixnevio.core.parser.asm.ParameterInformation;
import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;
import ai.ixnevio.core.parser.asm.detector.TryCatchBlockInformation;
import ai.ixnevio.core.parser.asm.instruction.Instruction;
import ai.ixnevio.core.parser.asm.instruction.MethodCallInstructionInternalMethod;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.Annotation;
import ai.ixnevio.core.parser.model.ChangedState;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.PathComparatorByBranchExpressions;
import ai.ixnevio.core.parser.model.TryCatchBlock;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;
import ai.ixnevio.core.parser.source.MethodExpressionRange;
import ai.ixnevio.core.smt.z3.ModelResult;
import ai.ixnevio.core.smt.z3.Z3Loader;
import ai.ixnevio.core.smt.z3.Z3Solver;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;

import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassModelFactory {

    private static final Logger LOG = LoggerFactory.getLogger(ClassModelFactory.class);
    /**
     * Built on the same class loader as the factory; after each path is solved it resolves read
     * methods against the class and sets the path's equals flags.
     */
    private final ClassInspector context;
    private final ClassLoader classLoader;

    /**
     * Reset to false at the start of createClassModel and createMethodWithPaths, and set by
     * cancel; the path loop in buildMethodWithPaths checks it once per iteration and then gives up
     * on the whole method by returning null.
     */
    private boolean cancelled;

    /**
     * Replaced on every createClassModel call and kept only so that cancel can forward to the
     * strategy that is running; null until the first model is created.
     */
    private ClassModelCreationStrategy strategy;
    private final TestType testType;

    /**
     * Fails fast with IxnevioException when the solver's libraries are not loaded, because every
     * path build and path recreation opens a Z3Solver.
     */
    public ClassModelFactory(final ClassLoader classLoader, final TestType testType) {
        if (!Z3Loader.isLibrariesLoaded()) {
            LOG.error("Required libraries was not loaded.");
            throw new IxnevioException("Required libraries not loaded");
        }
        this.classLoader = classLoader;
        this.testType = testType;
        context = new ClassInspector(classLoader);
    }

    /**
     * Uses UNIT_TEST as the test type written into every model this factory builds.
     */
    public ClassModelFactory(final ClassLoader classLoader) {
        this(classLoader, TestType.UNIT_TEST);
    }

    /**
     * Builds the paths of the one method found under key in the class's signature map, using the
     * widest constructor or static factory and any static initializer. Saved constructor choices
     * are passed on only when they list this method by name; otherwise null is passed and every
     * path uses the constructor found here. Returns null when the method has no source range or
     * the run was cancelled.
     */
    MethodWithPaths createMethodWithPaths(final ClassInformation classInformation, final String methodName, final SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo,
                                          final TestNameGenerator extractor, final MethodSignatureKey key) {
        this.cancelled = false;
        final MethodInformation explicitConstructorMethod = this.findConstructor(classInformation);
        final MethodInformation staticMethod = this.findStaticInitializer(classInformation);
        SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfoToUse = null;
        if (savedTestInputParametersConstructorsInfo != null && savedTestInputParametersConstructorsInfo.isMethodInSavedTestInputParameters(methodName)) {
            savedTestInputParametersConstructorsInfoToUse = savedTestInputParametersConstructorsInfo;
        }
        return this.buildMethodWithPaths(classInformation, classInformation.getMethodSignatureInfo().get(key), explicitConstructorMethod, staticMethod,
                savedTestInputParametersConstructorsInfoToUse, extractor);
    }

    /**
     * A null strategy type selects the default strategy, since only MULTITHREADED selects the
     * parallel one. The elapsed time is logged in milliseconds from two epoch readings taken
     * around the strategy call.
     */
    public ClassModel createClassModel(final ClassModelCreationStrategyType classModelCreationStrategyType, final ClassInformation classInformation, final List<String> methodsSignature,
                                       final SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo) {
        this.cancelled = false;
        final long timeStart = Instant.now().toEpochMilli();
        LOG.info("Creating ClassModel for {}", classInformation.getSimpleName());
        this.strategy = selectStrategy(classModelCreationStrategyType);
        final ClassModel classModel = this.strategy.create(this.classLoader, this, classInformation, methodsSignature, savedTestInputParametersConstructorsInfo);
        final long timeEnd = Instant.now().toEpochMilli();
        LOG.info("Class model loading time for class '{}' is '{}' ", classInformation.getSimpleName(), (timeEnd - timeStart));
        return classModel;
    }

    /**
     * Fingerprints of dependencies, paths, target objects, parameters and methods are set first;
     * only then are the model's fingerprint content and its hash set, each from a separate
     * buildFingerprint call.
     */
    ClassModel buildClassModel(final ClassInformation classInformation, final List<MethodCallInfo> constructors, final List<MethodWithPaths> methodWithPathsList) {
        this.computeFingerprints(methodWithPathsList);
        final ClassModel classModel = new ClassModel(classInformation, constructors, methodWithPathsList, toAnnotations(classInformation.getClassAnnotations()), this.testType);
        classModel.setFingerprintContent(classModel.buildFingerprint());
        classModel.setFingerprint(HashContent.hash(classModel.buildFingerprint()));
        return classModel;
    }

    /**
     * Hands the generator the name and signature of every method the class information lists, in
     * the order getMethods returns them, so it has the whole set of methods when naming paths.
     */
    static TestNameGenerator createMethodExtractor(final ClassInformation classInformation) {
        final List<ImmutablePair<String, String>> methodsNameSignature = classInformation.getMethods().stream()
                .map(methodInformation -> new ImmutablePair<>(methodInformation.getName(), methodInformation.getSignature())).toList();
        return new TestNameGenerator(methodsNameSignature);
    }

    /**
     * Keeps only methods declared by the target class itself, since entries whose class name
     * differs are dropped. When the class has no usable constructor or factory, only static
     * methods remain, because there is no way to build an instance to call on. A null or empty
     * signature list applies no signature filter; otherwise a method must match one of the
     * signatures exactly.
     */
    public List<MethodInformation> filterTestableMethods(final ClassInformation targetClassInformation,
                                                         final List<MethodCallInfo> constructors, final List<String> methodsSignature) {
        final Set<String> methodSignatureFiltered = new HashSet<>();
        if (methodsSignature != null) {
            methodSignatureFiltered.addAll(methodsSignature);
        }
        return targetClassInformation.getMethods().stream()
                .filter(methodInformation -> targetClassInformation.getCompleteName().equals(methodInformation.getClassName()))
                .filter(methodInformation -> {
                    boolean isToTest = this.isTestableMethod(methodInformation);
                    if (constructors.isEmpty()) {
                        isToTest = isToTest && MethodUtil.isStaticAccess(methodInformation.getAccess());
                    }
                    if (!methodSignatureFiltered.isEmpty()) {
                        isToTest = isToTest && methodSignatureFiltered.contains(methodInformation.getSignature());
                    }
                    return isToTest;
                })
                .toList();
    }

    /**
     * Lists the non-private, non-synthetic constructors and static factories declared by the class
     * and converts each into a MethodCallInfo with parameter values, annotations and try-catch
     * blocks.
     */
    public List<MethodCallInfo> getMethodCallInfos(final ClassInformation targetClassInformation) {

        return targetClassInformation.getMethods().stream()
                .filter(methodInformation -> targetClassInformation.getCompleteName().equals(methodInformation.getClassName()))
                .filter(methodInformation -> isConstructorCandidate(methodInformation) || isStaticFactory(targetClassInformation, methodInformation))
                .toList().stream()
                .map(this::toMethodCallInfo)
                .toList();
    }

    /**
     * Excludes private, synthetic, native and bridge methods, constructors, main and hashCode, so
     * only methods a generated test can call directly and usefully are kept.
     */
    private boolean isTestableMethod(final MethodInformation methodInformation) {
        return !MethodUtil.isPrivateAccess(methodInformation.getAccess()) &&
                !MethodUtil.isSyntheticAccess(methodInformation.getAccess()) &&
                !MethodUtil.isNativeAccess(methodInformation.getAccess()) &&
                !MethodUtil.isBridgeAccess(methodInformation.getAccess()) &&
                !methodInformation.isConstructor() && !ClassInspector.isMainMethod(methodInformation) &&
                !ClassInspector.isHashCodeMethod(methodInformation);
    }

    /**
     * For each method, every dependency, then every path with its target object and parameters,
     * gets its fingerprint content and its hash. The method's own fingerprint is set last, after
     * its paths have theirs. Each path is assumed to carry a non-null target object.
     */
    private void computeFingerprints(final List<MethodWithPaths> methodWithPathsList) {
        methodWithPathsList.forEach(methodWithPaths -> {
            methodWithPaths.getAllDependencies().forEach(dependency -> {
                final String fingerprintContent = dependency.buildFingerprint();
                dependency.setFingerprintContent(fingerprintContent);
                dependency.setFingerprint(HashContent.hash(fingerprintContent));
            });
            methodWithPaths.getPaths().forEach(path -> {
                final String fingerprintContent = path.buildFingerprint();
                path.setFingerprintContent(fingerprintContent);
                path.setFingerprint(HashContent.hash(fingerprintContent));
                final String fingerprintContentTargetObject = path.getTargetObject().buildFingerprint();
                path.getTargetObject().setFingerprintContent(fingerprintContentTargetObject);
                path.getTargetObject().setFingerprint(HashContent.hash(fingerprintContentTargetObject));
                path.getParameters().forEach(parameterInfo -> {
                    parameterInfo.setFingerprintContent(parameterInfo.buildFingerprint());
                    parameterInfo.setFingerprint(HashContent.hash(parameterInfo.buildFingerprint()));
                });
            });
            methodWithPaths.setFingerprintContent(methodWithPaths.buildFingerprint());
            methodWithPaths.setFingerprint(HashContent.hash(methodWithPaths.getFingerprintContent()));
        });
    }

    /**
     * Picks the declared constructor candidate with the most parameters; on a tie, max keeps the
     * first one in getMethods order. For example, constructors (), (int) and (int, String) yield
     * the two-argument one. Only when no candidate exists does it fall back to the widest static
     * factory, and that search does not filter on the declaring class. Returns null when neither
     * exists.
     */
    private MethodInformation findConstructor(final ClassInformation classInformation) {
        final MethodInformation explicitConstructorMethod = classInformation.getMethods().stream()
                .filter(ClassModelFactory::isConstructorCandidate)
                .filter(m -> classInformation.getCompleteName().equals(m.getClassName()))
                .max(Comparator.comparingInt(m -> m.getParameters().size()))
                .orElse(null);
        if (explicitConstructorMethod != null) {
            return explicitConstructorMethod;
        }
        else {
            return classInformation.getMethods().stream()
                    .filter(m -> isStaticFactory(classInformation, m))
                    .max(Comparator.comparingInt(m -> m.getParameters().size()))
                    .orElse(null);
        }
    }

    /**
     * A candidate must be flagged as a constructor, be non-static, and be neither private,
     * synthetic, native nor bridge.
     */
    private static boolean isConstructorCandidate(final MethodInformation methodInformation) {
        return !MethodUtil.isPrivateAccess(methodInformation.getAccess()) &&
                !MethodUtil.isSyntheticAccess(methodInformation.getAccess()) &&
                !MethodUtil.isNativeAccess(methodInformation.getAccess()) &&
                !MethodUtil.isBridgeAccess(methodInformation.getAccess()) &&
                methodInformation.isConstructor() && !MethodUtil.isStaticAccess(methodInformation.getAccess());
    }

    /**
     * A static, non-private, non-synthetic, non-native, non-bridge method whose return type is the
     * class's own complete name. Enum classes are excluded, which keeps methods such as valueOf,
     * which return the enum type, from being taken as factories.
     */
    private boolean isStaticFactory(final ClassInformation classInformation, final MethodInformation candidate) {
        return candidate.getReturnType().equals(classInformation.getCompleteName()) &&
                MethodUtil.isStaticAccess(candidate.getAccess()) &&
                !MethodUtil.isPrivateAccess(candidate.getAccess()) &&
                !MethodUtil.isSyntheticAccess(candidate.getAccess()) &&
                !MethodUtil.isNativeAccess(candidate.getAccess()) &&
                !MethodUtil.isBridgeAccess(candidate.getAccess()) &&
                !this.isEnumClass(classInformation.getCompleteName());
    }

    /**
     * Builds a new TypeUtil on the factory's class loader on each call, so this runs once for
     * every candidate tested by isStaticFactory.
     */
    private boolean isEnumClass(final String completeClassName) {
        final TypeUtil typeUtil = new TypeUtil(this.classLoader);
        return typeUtil.isEnum(completeClassName);
    }

    /**
     * <clinit> is the JVM name of a class's static initializer; returns null when the class has
     * none.
     */
    private static MethodInformation findStaticInitializer(final ClassInformation classInformation) {
        return classInformation.getMethods().stream().filter(method -> method.getName().equals("<clinit>")).findFirst().orElse(null);
    }

    /**
     * Matches on signature only, not on the declaring class, and returns the first match or null.
     */
    private static MethodInformation findMethodBySignature(final ClassInformation classInformation, final String methodSignature) {
        return classInformation.getMethods().stream()
                .filter(m -> m.getSignature().equals(methodSignature))
                .findFirst().orElse(null);
    }


    /**
     * Passes a null strategy type, which selectStrategy turns into the default strategy; the same
     * holds for the two overloads below.
     */
    public ClassModel createClassModelForMethods(final ClassInformation classInformation, final List<String> methodsSignature) {
        return this.createClassModel(null, classInformation, methodsSignature, null);
    }

    public ClassModel createDefaultClassModel(final ClassInformation classInformation) {
        return this.createClassModel(null, classInformation, null, null);
    }

    public ClassModel createClassModelWithSavedInputs(final ClassInformation classInformation, final SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo) {
        return this.createClassModel(null, classInformation, null, savedTestInputParametersConstructorsInfo);
    }

    private List<Annotation> toAnnotations(final List<AnnotationInformation> annotations) {
        return annotations.stream().map(annotationInformation -> new Annotation(annotationInformation.getCompleteName(), annotationInformation.getValues())).toList();
    }

    /**
     * Rebuilds a single path of one method under the values in valuesToSolve and returns a new
     * model holding only that method. The method must be declared by this class, otherwise
     * orElseThrow raises NoSuchElementException. An unsolvable set of values is rethrown as
     * ConstraintNotSolvedException; any other failure is logged and leaves the method with no
     * paths.
     */
    public ClassModel recreatePath(final ClassModel classModel, final String methodSignatureToRecreate, final Path path, final List<Value> valuesToSolve,
                                   final Value objectTestValue, String constructorSignatureApplied) {
        final ClassInformation classInformation = classModel.getClassInformation();
        final MethodInformation methodsToCreatePath = classInformation.getMethods().stream()
                .filter(m -> m.getSignature().equals(methodSignatureToRecreate) &&
                        m.getClassName().equals(classInformation.getCompleteName()))
                .findFirst().orElseThrow();

        List<Path> paths = new ArrayList<>();
        if (methodsToCreatePath.getAllInstructions() != null) {
            try {
                MethodInformation constructor;
                // Uses the constructor named by the stored test when one is given, so the
                // recreated path starts from the same instance setup; otherwise it uses the same
                // widest-constructor choice as a fresh build.
                if (constructorSignatureApplied != null) {
                    constructor = findMethodBySignature(classInformation, constructorSignatureApplied);
                } else {
                    constructor = findConstructor(classInformation);
                }
                final MethodInformation staticMethod = findStaticInitializer(classInformation);
                final String idPath = path.getId();
                // Works on a copy of the context saved with the path, so the stored path keeps its
                // own starting state for later recreations.
                final PathContext pathContext = path.getTestCasePathContext().copy();
                final UuidGenerator uuidGenerator = new UuidGenerator();
                // One solver per recreation; try-with-resources closes it even when the build
                // throws.
                try (Z3Solver z3Solver = new Z3Solver(this.classLoader)) {
                    // Parameters are bound before constraints are added, so a parameter whose
                    // generated uuid matches a value in valuesToSolve takes that value instead of
                    // a fresh one.
                    this.bindParameterValues(methodsToCreatePath, uuidGenerator, z3Solver, valuesToSolve);
                    LOG.debug("Start recreating path: {} for method: {}", idPath, methodsToCreatePath.getName());
                    // Pins each basic, non-string value in valuesToSolve to its given content
                    // before the path is built.
                    this.addValueConstraints(z3Solver, valuesToSolve);
                    Path pathToAdd = this.buildPath(classInformation, constructor, staticMethod, methodsToCreatePath, pathContext, idPath, uuidGenerator, z3Solver, objectTestValue);
                    // buildPath returns null when the context is completed and no catch handler
                    // was exercised, so the given values did not reproduce a path.
                    if (pathToAdd == null) {
                        throw new ConstraintNotSolvedException("Values informed could not solve the problem.");
                    }
                    // Carries the user-facing name, user id and unimportant flag over from the
                    // stored path so the recreated one replaces it under the same identity.
                    pathToAdd.setTestPathName(path.getTestPathName());
                    pathToAdd.setIdForUser(path.getIdForUser());
                    pathToAdd.setUnimportant(path.isUnimportant());
                    paths.add(pathToAdd);
                }
            } catch (final ConstraintNotSolvedException e) {
                // Rethrown so the caller learns the values cannot be satisfied, rather than having
                // the error swallowed by the broader catch below.
                throw e;
            } catch (final Throwable e) {
                LOG.error("Fail to recreate path {} for method {} of class {}", path.getId(), methodsToCreatePath.getSignature(), classInformation.getCompleteName(), e);
                paths = new ArrayList<>();
            }
        }

        // Unlike buildMethodWithPaths, this does not stop when the source range is null; the range
        // is passed through as found.
        final List<MethodWithPaths> methodWithPathsList = List.of(this.toMethodWithPaths(methodsToCreatePath,
                InstructionHandlerSourceCodeUtil.getMethodDeclarationExpressionFromSourceCode(this.classLoader, classInformation, methodsToCreatePath.getName(), methodsToCreatePath.getParameters()),
                paths));
        this.computeFingerprints(methodWithPathsList);
        return new ClassModel(classInformation, classModel.getConstructors(), methodWithPathsList, toAnnotations(classInformation.getClassAnnotations()), this.testType);
    }

    /**
     * Explores a method's paths one at a time until the context has none left, 50 iterations have
     * passed, or the run is cancelled, then keeps a covering subset and names it. The lock on
     * classInformation serializes calls for the same class, since each path build rewrites field
     * values stored in it. Returns null for methods without source or on cancellation.
     */
    private MethodWithPaths buildMethodWithPaths(final ClassInformation classInformation, final MethodInformation methodInformation, final MethodInformation constructorMethod,
                                                 final MethodInformation staticMethod, final SavedTestInputParametersConstructorsInfo savedTestInputParametersConstructorsInfo,
                                                 final TestNameGenerator extractor) {
        synchronized (Objects.requireNonNull(classInformation)) {
            LOG.info("Creating methodWithPaths for method {} of class {}", methodInformation.getName(), classInformation.getCompleteName());
            final MethodExpressionRange methodExpressionRange = InstructionHandlerSourceCodeUtil.getMethodDeclarationExpressionFromSourceCode(this.classLoader, classInformation,
                    methodInformation.getName(), methodInformation.getParameters());
            if (methodExpressionRange == null) {
                LOG.info("Skipping method {} because it does not have source code associated", methodInformation.getName());
                return null;
            }
            List<Path> paths = new ArrayList<>();
            // Methods without instructions still yield a MethodWithPaths, with an empty path list.
            if (methodInformation.getAllInstructions() != null) {
                try {
                    // Starts from the method's own try-catch blocks and identification; the
                    // context tracks which branch combinations are still unexplored.
                    final PathContext pathContext = new PathContext(methodInformation.getTryCatchBlocks(), List.of(methodInformation.getMethodIdentification()));
                    // i numbers only the paths that are kept, so ids run path1, path2 and so on
                    // without gaps, while tries counts every attempt, including null and duplicate
                    // paths.
                    int i = 1;
                    int tries = 0;
                    MethodInformation constructorMethodToUse = constructorMethod;
                    while (pathContext.hasRemainingPaths()) {
                        if (this.cancelled) {
                            return null;
                        }
                        // Hard cap on attempts, so a context that keeps reporting remaining paths
                        // cannot loop forever; the paths found so far are kept.
                        if (++tries > 50) {
                            LOG.debug("Breaking the loop because it reached 50 tries!");
                            break;
                        }
                        final String idPath = "path" + i;
                        final UuidGenerator uuidGenerator = new UuidGenerator();
                        PathConstructorInfo pathConstructorInfo;
                        // A saved test may name the constructor used for this path id. Once
                        // replaced, that constructor remains in use for later paths that have no
                        // saved entry of their own.
                        if (savedTestInputParametersConstructorsInfo != null && (pathConstructorInfo = savedTestInputParametersConstructorsInfo.getPathConstructorInfo(methodInformation.getSignature(), idPath)) != null) {
                            MethodInformation methodInformationFromSavedTest = findMethodBySignature(classInformation, pathConstructorInfo.getConstructorSignature());
                            if (methodInformationFromSavedTest != null) {
                                constructorMethodToUse = methodInformationFromSavedTest;
                            }
                        }
                        // Each path gets its own solver and fresh parameter values, so constraints
                        // from one path never leak into the next; the solver is closed when the
                        // iteration ends.
                        try (Z3Solver z3Solver = new Z3Solver(this.classLoader)) {
                            this.bindParameterValues(methodInformation, uuidGenerator, z3Solver, List.of());
                            LOG.debug("Start building path: {} for method: {}", idPath, methodInformation.getSignature());
                            final Path path = this.buildPath(classInformation, constructorMethodToUse, staticMethod, methodInformation, pathContext, idPath, uuidGenerator, z3Solver, null);
                            if (path != null) {
                                if (this.addIfNotDuplicate(paths, path)) {
                                    LOG.debug("Added path {}", path.getId());
                                    i += 1;
                                }
                            }
                            // Advances even when the path was null or a duplicate, which is what
                            // lets the loop make progress.
                            pathContext.advanceToNextPath();
                        }
                    }
                    // Reduction and naming happen only after every path has been built, because
                    // both work across the whole list.
                    paths = this.selectPathsByCatchBlock(paths);
                    this.assignPathNames(extractor, methodInformation, paths);
                } catch (final Throwable e) {
                    LOG.error("Fail to get paths for method {} of class {}", methodInformation.getSignature(), classInformation.getCompleteName(), e);
                    paths = new ArrayList<>();
                }
            }
            return this.toMethodWithPaths(methodInformation, methodExpressionRange, paths);
        }
    }

    /**
     * Paths that exercise a catch block are covered separately from normal paths, so a catch path
     * is never dropped just because normal paths already cover its instructions. Normal paths come
     * first in the result, followed by catch paths.
     */
    private List<Path> selectPathsByCatchBlock(final List<Path> pathCreated) {
        List<Path> pathsWithoutCatchBlock = pathCreated.stream().filter(p -> p.getCatchBlockExercised() == null).collect(Collectors.toCollection(ArrayList::new));
        List<Path> pathsWithCatchBlock = pathCreated.stream().filter(p -> p.getCatchBlockExercised() != null).collect(Collectors.toCollection(ArrayList::new));

        List<Path> pathsSelected = selectGreedyCover(pathsWithoutCatchBlock);
        pathsSelected.addAll(selectGreedyCover(pathsWithCatchBlock));

        return pathsSelected;
    }

    /**
     * Removes entries from the list it is given, which is why callers pass mutable copies. Paths
     * already marked unimportant are kept as they are. The rest are chosen greedily by new
     * instruction coverage, and a path that adds nothing is kept but marked unimportant, so no
     * path is discarded. Example: A covers {1,2,3}, B covers {2,3}, C covers {3,4}; A is picked
     * first, B adds nothing and is marked unimportant, and C adds {4} and is picked.
     */
    private List<Path> selectGreedyCover(final List<Path> paths) {
        List<Path> pathsSelected = new ArrayList<>();

        List<Path> unimportantPaths = paths.stream().filter(Path::isUnimportant).toList();
        pathsSelected.addAll(unimportantPaths);
        paths.removeAll(unimportantPaths);

        // 1. pick the path with the highest instruction count
        Path initialPath = paths.stream().max(
                Comparator.comparingInt(p -> p.getInstructionsConsidered().size())).orElse(null);
        // With no remaining paths, only the unimportant ones are returned.
        if (initialPath == null) return pathsSelected;

        pathsSelected.add(initialPath);
        paths.remove(initialPath);

        // Holds the ids of instructions already covered by a selected path; it grows as each best
        // path is picked.
        Set<String> covered = new HashSet<>(initialPath.getInstructionsConsidered());

        // 2. iteratively pick paths that cover at least 1 new instruction
        while (!paths.isEmpty()) {
            // Each pass either removes every path with nothing new or picks one best path, so the
            // list shrinks and the loop ends.
            Path best = null;
            int bestNewCount = 0;

            for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext(); ) {
                final Path p = iterator.next();
                Set<String> newInstr = new HashSet<>(p.getInstructionsConsidered());
                newInstr.removeAll(covered);

                // Everything this path touches is already covered; it is kept for the test set but
                // flagged unimportant.
                if (newInstr.isEmpty()) {
                    p.setUnimportant(true);
                    pathsSelected.add(p);
                    iterator.remove();
                    continue;
                }

                int newCount = newInstr.size();
                // The strict comparison keeps the earliest path on ties.
                if (newCount > bestNewCount) {
                    bestNewCount = newCount;
                    best = p;
                }


            }

            if (best != null) {
                pathsSelected.add(best);
                paths.remove(best);
                covered.addAll(best.getInstructionsConsidered());
            }
        }



        return pathsSelected;
    }

    /**
     * Sorts paths by branch expressions so the user ids path1, path2 and so on follow that order.
     * The generated name is used unless it equals an internal path id or a name already given, in
     * which case the path's user id is used. Example: two paths both named returnsTrue get
     * returnsTrue and path2.
     */
    private void assignPathNames(final TestNameGenerator extractor, final MethodInformation methodInformation, final List<Path> paths) {
        paths.sort(PathComparatorByBranchExpressions.getInstance());
        final Set<String> pathIds = paths.stream().map(Path::getId).collect(Collectors.toSet());
        IntStream.range(0, paths.size()).forEach(index -> {
            final Path path = paths.get(index);
            final String idPath = "path" + (index + 1);
            path.setIdForUser(idPath);
            final String pathName = extractor.generateName(methodInformation.getName(), methodInformation.getSignature(), path);
            if (!pathIds.contains(pathName)) {
                pathIds.add(pathName);
                path.setTestPathName(pathName);
            }
            else {
                path.setTestPathName(idPath);
            }
        });
    }

    /**
     * Wraps the method's call information with its paths, source range, static flag and
     * instruction fingerprint.
     */
    private MethodWithPaths toMethodWithPaths(final MethodInformation methodInformation, final MethodExpressionRange methodExpressionRange, final List<Path> paths) {
        final MethodCallInfo methodCallInfo = this.toMethodCallInfo(methodInformation);
        return new MethodWithPaths(methodCallInfo, paths, methodExpressionRange, MethodUtil.isStaticAccess(methodInformation.getAccess()),
                methodInformation.getInstructionFingerprint(), methodInformation.getInstructionFingerprintContent());
    }

    /**
     * The ValueCreator has no method name, uuid generator or test value, so parameter values come
     * from declared and generic types alone. Try-catch blocks are gathered from the method and
     * from every internal method it calls, followed transitively.
     */
    private MethodCallInfo toMethodCallInfo(final MethodInformation methodInformation) {
        final ValueCreator valueCreator = new ValueCreator(this.classLoader, null, null, null);
        final List<ParameterInfo> parameterInfos = methodInformation.getParameters().stream()
                .map(parameter -> new ParameterInfo(parameter.getName(), valueCreator.createValueFromTypeAndGenericType(parameter.getType(), parameter.getGenericType()),
                        toAnnotations(parameter.getParameterAnnotations())))
                .toList();
        final List<Annotation> annotations = toAnnotations(methodInformation.getMethodAnnotations());
        final List<String> methodIds = List.of(methodInformation.getSignature());
        final List<TryCatchBlock> tryCatchBlocks = this.collectTryCatchBlocks(methodIds, methodInformation.getTryCatchBlocks(), methodInformation.getAllInstructions());
        return new MethodCallInfo(methodInformation.getName(), methodInformation.getSignature(), parameterInfos, methodInformation.getReturnType(),
                methodInformation.getGenericReturnType(), methodInformation.getThrowsExceptions(), annotations, tryCatchBlocks, methodInformation.getAccess());
    }

    /**
     * Runs the constructor and the method symbolically, then solves the collected constraints. The
     * result gets the solver outcome, changed parameters and collections, read methods, equals
     * flags and suggested values. Model-dependent steps run after solve because they need the
     * model it produced.
     */
    private Path buildPath(final ClassInformation classInformation, final MethodInformation constructorMethod, final MethodInformation staticMethod, final MethodInformation methodInformation,
                           final PathContext pathContext, final String idPath, final UuidGenerator uuidGenerator, final Z3Solver z3Solver, final Value objectTestValue) {
        final ValueSuggester valueSuggester = new ValueSuggester(this.classLoader);
        final Path pathCreated = this.buildPathWithConstructor(classInformation, constructorMethod, staticMethod, methodInformation, pathContext, idPath, uuidGenerator, z3Solver, objectTestValue);
        LOG.debug("End building path: {} for method: {}", idPath, methodInformation.getName());

        // A completed context yields a path only when that path exercised a catch handler;
        // otherwise null is returned before solving.
        if (pathContext.isCompleted()) {
            if (!pathContext.isCompleted() || pathCreated.getIdHandlerCatchBlockExercised() == null) {
                return null;
            }
        }
        final ModelResult modelResult = z3Solver.solve();
        LOG.debug("path: {} / valuesSolved: {} / hasLoopNotFixed: {}", idPath, (modelResult.getSolverResult() != null && modelResult.getSolverResult().isValuesSolved()), pathContext.isExercised());
        if (modelResult.getSolverResult() != null) {
            // The loop flag is copied from the context's exercised state into the solver result,
            // which the debug log above labels hasLoopNotFixed.
            modelResult.getSolverResult().setHadLoopNotFixed(pathContext.isExercised());
        }
        pathCreated.setSolverResult(modelResult.getSolverResult());
        this.recordChangedParameters(pathCreated, methodInformation.getName(), uuidGenerator, objectTestValue, z3Solver, modelResult.getModel());
        this.recordChangedCollections(pathCreated, methodInformation.getName(), uuidGenerator, objectTestValue, z3Solver, modelResult.getModel());
        this.context.resolveReadMethods(pathCreated, classInformation);
        this.context.setEqualsFlags(pathCreated);

        // Suggestions are refined last, after the path has its solver result and changed states,
        // and take the class's overloaded methods into account.
        valueSuggester.improveSuggestions(this.testType, pathCreated, ClassUtil.getOverloadedMethods(classInformation), methodInformation);
        return pathCreated;
    }

    /**
     * Recurses into internal method calls and carries the chain of signatures already visited, so
     * recursive call cycles stop. Because the chain is per branch, not global, a method reached
     * along two different call routes contributes its blocks twice. Every block is created with
     * offset 0.
     */
    private List<TryCatchBlock> collectTryCatchBlocks(final List<String> previousInternalMethodsCalledSignature, final List<TryCatchBlockInformation> tryCatchBlocksInformation, final List<Instruction> instructions) {
        if (instructions == null || tryCatchBlocksInformation == null) {
            return new ArrayList<>();
        }
        final List<TryCatchBlock> tryCatchBlocks = tryCatchBlocksInformation.stream().map(t -> InstructionHandlerUtil.createTryCatchBlock(0, t)).collect(Collectors.toList());
        instructions.stream().filter(MethodCallInstructionInternalMethod.class::isInstance).forEach(i -> {
            final MethodInformation parsedMethod = ((MethodCallInstructionInternalMethod) i).getParsedMethod();
            if (parsedMethod != null && !previousInternalMethodsCalledSignature.contains(parsedMethod.getSignature())) {
                final List<String> newPreviousInternalMethods = new ArrayList<>(previousInternalMethodsCalledSignature);
                newPreviousInternalMethods.add(parsedMethod.getSignature());
                tryCatchBlocks.addAll(this.collectTryCatchBlocks(newPreviousInternalMethods, parsedMethod.getTryCatchBlocks(), parsedMethod.getAllInstructions()));
            }
        });
        return tryCatchBlocks;
    }

    /**
     * For each basic, non-string value, the symbolic expression built without content is asserted
     * equal to the one built from the given content. Boolean values with Boolean content use
     * assertBoolValue instead. Each value is marked as constrained, and the solver's expressions
     * are cleared once all values are asserted.
     */
    private void addValueConstraints(final Z3Solver z3Solver, final List<Value> valuesToSolve) {
        valuesToSolve.stream().filter(value -> value.getIxnevioType() == IxnevioType.BASIC && !TypeUtil.isString(value.getValueType())).forEach(value -> {
            final Value valueNoContent = value.copy();
            valueNoContent.setContent(null);
            final Expr expr1 = z3Solver.getExpr(valueNoContent, false);
            if (TypeUtil.isBooleanType(value.getValueType()) && (value.getContentValue() instanceof Boolean)) {
                z3Solver.assertBoolValue(value, (Boolean) value.getContentValue());
            }
            else {
                final Expr expr2 = z3Solver.getExpr(value, true);
                z3Solver.addAssertion(z3Solver.getContext().mkEq(expr2, expr1));
            }
            z3Solver.markConstrained(value.getUuid());
        });
        z3Solver.clearExpressions();
    }



    /**
     * Builds one path in a fixed order: reset fields, run the static initializer and reset
     * resettable fields, run the constructor for instance methods, create the target object, then
     * run the method. Constructor instructions are placed ahead of the method's own.
     */
    private Path buildPathWithConstructor(final ClassInformation classInformation, final MethodInformation constructorMethod, final MethodInformation staticMethod, final MethodInformation methodInformation,
                                          final PathContext pathContext, final String idPath, final UuidGenerator uuidGenerator, final Z3Solver z3Solver, final Value objectTestValue) {
        final Path pathCreated;
        // Copied before any execution advances the context, so the stored test-case context
        // records the state this path started from, which recreatePath later replays.
        final PathContext parentPathContext = pathContext.copy();
        this.initializeFields(classInformation, uuidGenerator);
        if (staticMethod != null) { // Run the static initializer before building the path
            this.buildConstructorPath(classInformation, staticMethod, idPath, uuidGenerator, z3Solver, objectTestValue,
                    new PathContext(staticMethod.getTryCatchBlocks(), List.of(staticMethod.getMethodIdentification())));
            // Only resettable fields that hold a value are reset in place, after the initializer's
            // path has been built.
            this.updateFieldValues(classInformation);
        }
        List<ParameterInfo> copyParameters = null;
        String applyingFindConstructor = null;
        List<Instruction> parentInstructions = new ArrayList<>();
        // Static methods need no instance, so the constructor is skipped and the target is created
        // without constructor parameters.
        if (constructorMethod != null && !MethodUtil.isStaticAccess(methodInformation.getAccess())) {
            this.bindParameterValues(constructorMethod, uuidGenerator, z3Solver, List.of());
            final Path constructorPath = this.buildConstructorPath(classInformation, constructorMethod, idPath, uuidGenerator, z3Solver, objectTestValue,
                    new PathContext(constructorMethod.getTryCatchBlocks(), List.of(constructorMethod.getMethodIdentification())));
            if (constructorPath != null) {
                copyParameters = constructorPath.getParameters();
                parentInstructions = constructorPath.getPathInstructions();
            }
            // Recorded even when no constructor path was produced, so the path still names the
            // constructor that was applied.
            applyingFindConstructor = constructorMethod.getSignature();
        }
        final Value targetObject = this.createTargetValue(classInformation, copyParameters, constructorMethod);
        final ValueCreator valueCreator = ValueCreator.createValueCreator(this.classLoader, methodInformation.getName(), uuidGenerator, objectTestValue);
        final MethodExecutionState pathState = new MethodExecutionState(valueCreator, classInformation, idPath, methodInformation, targetObject, applyingFindConstructor,
                pathContext, z3Solver, false, methodInformation.isConstructor(), this.testType, 0);
        final PathCreator pathCreator = new PathCreator(this.classLoader, pathState);
        pathCreated = pathCreator.createPath();

        // Inserted at index 0 so the constructor's instructions precede the method's; null entries
        // are filtered out.
        pathCreated.getPathInstructions().addAll(0, parentInstructions
                .stream()
                .filter(Objects::nonNull)
                .toList());
        this.linkFieldProperties(targetObject, pathCreated);
        pathCreated.setTestCasePathContext(parentPathContext);
        // The instructions touched while exploring this path are what selectGreedyCover later
        // compares between paths.
        pathCreated.setInstructionsConsidered(pathContext.getInstructionsConsidered());
        return pathCreated;
    }

    /**
     * Tries constructor paths until one does not end in an exception and returns it. If none does,
     * or 50 attempts pass, it reports a failure reason on the solver and returns the first path
     * built, which may still be null if none was built.
     */
    private Path buildConstructorPath(final ClassInformation classInformation, final MethodInformation constructorMethod, final String idPath, final UuidGenerator uuidGenerator,
                                      final Z3Solver z3Solver, final Value objectTestValue, final PathContext contextMethodConstructorPath) {
        Path pathConstructor = null;
        final Map<String, Value> constructorSavedParameters = new HashMap<>();
        // Copies of the parameter values are saved because building a path overwrites them; the
        // copies are restored before each retry.
        constructorMethod.getParameters().forEach(parameter -> constructorSavedParameters.put(parameter.getName(), parameter.getParserStackValue().getValue().copy()));
        int i = 0;
        while (contextMethodConstructorPath.hasRemainingPaths()) {
            if (++i > 50) {
                z3Solver.reportFailure(ExpressionCreatorFailureReasons.MAX_TRIES_REACHED);
                return pathConstructor;
            }
            final ValueCreator valueCreator = ValueCreator.createValueCreator(this.classLoader, constructorMethod.getName(), uuidGenerator, objectTestValue);
            final MethodExecutionState pathState = new MethodExecutionState(valueCreator, classInformation, idPath, constructorMethod, null, null,
                    contextMethodConstructorPath, z3Solver, false, constructorMethod.isConstructor(), this.testType, 0);
            final PathCreator pathCreator = new PathCreator(this.classLoader, pathState);
            final Path currentPath = pathCreator.createPath();
            // The first attempt is kept as a fallback when every path throws.
            if (pathConstructor == null) {
                pathConstructor = currentPath;
            }
            if (IxnevioType.EXCEPTION != currentPath.getValueExpectedToBeReturned().getIxnevioType()) {
                return currentPath;
            }
            constructorMethod.getParameters().forEach(parameter -> parameter.getParserStackValue().setValue(constructorSavedParameters.get(parameter.getName()).copy()));
            contextMethodConstructorPath.advanceToNextPath();
        }
        z3Solver.reportFailure(ExpressionCreatorFailureReasons.NO_CONSTRUCTOR_PATH_WITHOUT_EXCEPTION);
        return pathConstructor;
    }

    /**
     * A field gets a fresh Value holding its Java default when it requires an initial value, is
     * resettable, or is BASIC with a non-null default from defaultValueOfJavaInitialization. All
     * other fields, and their linked fields, are set to null, so each path starts from the same
     * field state.
     */
    private void initializeFields(final ClassInformation classInformation, final UuidGenerator uuidGenerator) {
        classInformation.getFields().forEach(fieldMember -> {
            final String fieldType = fieldMember.getType();
            final Object defaultFieldValue = TypeUtil.defaultValueOfJavaInitialization(fieldType);
            IxnevioType ixnevioType = IxnevioType.getIxnevioType(this.classLoader, fieldType);
            if (fieldMember.requiresInitialValue() || fieldMember.isResettable() || (ixnevioType == IxnevioType.BASIC && defaultFieldValue != null)) {
                // A null default turns the value into a NULL value while keeping the field's
                // declared type.
                if (defaultFieldValue == null) {
                    ixnevioType = IxnevioType.NULL;
                }
                final Value valueCreatedFromField = Value.builder()
                        .ixnevioType(ixnevioType)
                        .content(RegularContent.create(defaultFieldValue))
                        .valueType(fieldType)
                        .genericValueType(fieldMember.getGenericType())
                        .uuid(uuidGenerator.generate(fieldType, null))
                        .fixed(false)
                        .build();
                fieldMember.setValue(valueCreatedFromField);
            }
            else {
                fieldMember.setValue(null);
                if (fieldMember.getLinkedField() != null) {
                    fieldMember.getLinkedField().setValue(null);
                }
            }

        });
    }

    /**
     * Changes the existing Value objects in place instead of replacing them, so anything the
     * initializer's path linked to those values sees the reset type and content.
     */
    private void updateFieldValues(final ClassInformation classInformation) {
        classInformation.getFields().forEach(fieldMember -> {
            final String fieldType = fieldMember.getType();
            final Object defaultFieldValue = TypeUtil.defaultValueOfJavaInitialization(fieldType);
            IxnevioType ixnevioType = IxnevioType.getIxnevioType(this.classLoader, fieldType);
            final Value value = fieldMember.getValue();
            if (value != null && fieldMember.isResettable()) {
                if (defaultFieldValue == null) {
                    ixnevioType = IxnevioType.NULL;
                }
                value.setIxnevioType(ixnevioType);
                value.setContent(RegularContent.create(defaultFieldValue));
                value.setValueType(this.classLoader, fieldType);
                value.setGenericValueType(fieldMember.getGenericType());
            }
        });
    }

    /**
     * For each parameter, asks the ValueCreator for a new value describing how its cached
     * collection or array changed. When one exists, a ChangedState is recorded; if a model was
     * produced, both the old and the new collections are evaluated against it.
     */
    private void recordChangedParameters(final Path path, final String methodRepresentation, final UuidGenerator uuidGenerator, final Value objectTestValue,
                                         final Z3Solver z3Solver, final Model model) {
        final ValueCreator valueCreator = new ValueCreator(this.classLoader, methodRepresentation, uuidGenerator, objectTestValue);
        path.getParameters().forEach(parameterInfo -> {
            final Value value = parameterInfo.getValue();
            final Value auxValue = valueCreator.createNewValueForChangedCollectionOrArray(value.getValueType(), value.getGenericValueType(), z3Solver.getCachedCollection(value), z3Solver);
            if (auxValue != null) {
                path.getChangedStates().add(new ChangedState(value.getUuid(), parameterInfo.getName(), auxValue));

                if (model != null) {
                    z3Solver.evaluateCollection(model, new ArrayList<>(), z3Solver.getCachedCollection(value));
                    z3Solver.evaluateCollection(model, new ArrayList<>(), z3Solver.getCachedCollection(auxValue));
                }
            }
        });
    }

    /**
     * Does the same for collection values returned by field, local-variable and transitive call
     * dependencies, but only evaluates them against the model and records no ChangedState.
     */
    private void recordChangedCollections(final Path path, final String methodName, final UuidGenerator uuidGenerator,
                                          final Value objectTestValue, final Z3Solver z3Solver, final Model model) {
        final List<Value> collectionsCalled = path.getAllDependencies().stream()
                .filter(d -> (d instanceof FieldCallDependency || d instanceof LocalVariableCallDependency || d instanceof TransitiveCallDependency))
                .map(ExternalCallDependency.class::cast)
                .map(ExternalCallDependency::getValueExpectedToBeReturned)
                .filter(v -> v.getIxnevioType() == IxnevioType.COLLECTION).toList();
        final ValueCreator valueCreator = new ValueCreator(this.classLoader, methodName, uuidGenerator, objectTestValue);
        collectionsCalled.forEach(c -> {
            final Value auxValue = valueCreator.createNewValueForChangedCollectionOrArray(c.getValueType(), c.getGenericValueType(), z3Solver.getCachedCollection(c), z3Solver);
            if (auxValue != null && model != null) {
                z3Solver.evaluateCollection(model, new ArrayList<>(), z3Solver.getCachedCollection(c));
                z3Solver.evaluateCollection(model, new ArrayList<>(), z3Solver.getCachedCollection(auxValue));
            }
        });
    }

    /**
     * Stores each internal field's object in the target's properties map, unless that object is a
     * constructor parameter, the return value of another field call, or the field is final. Any
     * content other than StaticMethodReturnContent is cast to NewInstanceContent, which matches
     * the two kinds createTargetValue produces. The map is changed in place on the target value.
     */
    private void linkFieldProperties(final Value value, final Path path) {
        final List<FieldCallDependency> fieldCallDependencies = path.getAllDependencies().stream()
                .filter(FieldCallDependency.class::isInstance)
                .map(FieldCallDependency.class::cast)
                .filter(FieldCallDependency::isInternalField)
                .toList();
        final List<Value> externalCallValues = fieldCallDependencies.stream().map(FieldCallDependency::getValueExpectedToBeReturned).toList();
        List<Value> parameters;
        Map<String, Value> propertiesMap;
        if (value.getContent() instanceof StaticMethodReturnContent) {
            propertiesMap = ((StaticMethodReturnContent) value.getContent()).getPropertiesMap();
            parameters = ((StaticMethodReturnContent) value.getContent()).getParameters().stream().map(ParameterExercised::getValue).toList();
        }
        else {
            propertiesMap = ((NewInstanceContent) value.getContent()).getPropertiesMap();
            parameters = ((NewInstanceContent) value.getContent()).getParameters().stream().map(ParameterExercised::getValue).toList();
        }
        fieldCallDependencies.forEach(fieldCallDependency -> {
            if (!parameters.contains(fieldCallDependency.getValueOfObjectBeingCalled()) && !externalCallValues.contains(fieldCallDependency.getValueOfObjectBeingCalled()) &&
                    !ClassWrapper.isFinalMember(this.classLoader, value.getValueType(), fieldCallDependency.getFieldName())) {
                propertiesMap.put(fieldCallDependency.getFieldName(), fieldCallDependency.getValueOfObjectBeingCalled());
            }
        });
    }

    /**
     * A static constructorMethod means the object comes from a static factory call; otherwise it
     * is a new instance, flagged when the constructor is private. A null or empty parameter list
     * gives no parameters. Every target uses the fixed uuid target.
     */
    private Value createTargetValue(final ClassInformation classInformation, final List<ParameterInfo> constructorParameters, final MethodInformation constructorMethod) {
        final List<ParameterExercised> parameterExercised;
        if (CollectionUtils.isEmpty(constructorParameters)) {
            parameterExercised = List.of();
        }
        else {
            parameterExercised = constructorParameters.stream().map(parameterInfo -> new ParameterExercised(parameterInfo.getName(), parameterInfo.getValue())).toList();
        }
        final boolean isPrivateApplying = constructorMethod != null && MethodUtil.isPrivateAccess(constructorMethod.getAccess());
        final ObjectContent objectContent;
        if (constructorMethod != null && MethodUtil.isStaticAccess(constructorMethod.getAccess())) {
            objectContent = new StaticMethodReturnContent(classInformation.getCompleteName(), constructorMethod.getName(), parameterExercised);
        }
        else {
            objectContent = new NewInstanceContent(classInformation.getCompleteName(), parameterExercised, isPrivateApplying);
        }
        return Value.builder()
                .ixnevioType(IxnevioType.OBJECT)
                .uuid("target")
                .valueType(classInformation.getCompleteName())
                .genericValueType(classInformation.getGenericType())
                .content(objectContent).build();
    }

    /**
     * Returns true and appends the path when no earlier path matches. Normal paths match on return
     * value, absent handler, instructions and parameters. A catch path with no dependency nested
     * in a try block matches a normal path with the same return, instructions and parameters. Any
     * other catch path matches on return, handler, dependency count and parameters, not on
     * instructions.
     */
    private boolean addIfNotDuplicate(final List<Path> paths, final Path p) {
        boolean partialEquals;
        if (p.getIdHandlerCatchBlockExercised() == null) {
            partialEquals = paths.stream().anyMatch(path -> p.getValueExpectedToBeReturned().equals(path.getValueExpectedToBeReturned()) &&
                    Objects.equals(p.getIdHandlerCatchBlockExercised(), path.getIdHandlerCatchBlockExercised()) &&
                    p.getPathInstructions().equals(path.getPathInstructions()) && p.getParameters().equals(path.getParameters()));
        }
        else {
            if (p.getDependencies().stream().allMatch(Predicate.not(Dependency::isNestedInTryBlock))) {
                partialEquals = paths.stream().anyMatch(path -> path.getIdHandlerCatchBlockExercised() == null && p.getValueExpectedToBeReturned().equals(path.getValueExpectedToBeReturned()) &&
                        p.getPathInstructions().equals(path.getPathInstructions()) && p.getParameters().equals(path.getParameters()));
            }
            else {
                partialEquals = paths.stream().anyMatch(path -> p.getValueExpectedToBeReturned().equals(path.getValueExpectedToBeReturned()) &&
                        Objects.equals(p.getIdHandlerCatchBlockExercised(), path.getIdHandlerCatchBlockExercised()) &&
                        p.getDependencies().size() == path.getDependencies().size() && p.getParameters().equals(path.getParameters()));

            }
        }
        if (!partialEquals) {
            paths.add(p);
            return true;
        }
        return false;
    }

    /**
     * Gives each parameter a uuid generated from its type and the method name. A value in
     * valuesToSolve with that uuid is reused; otherwise a fresh Value with null content is
     * created. Reused arrays and collections that carry suggested content get a solver expression,
     * and their nested uuids are registered. The value is then set on the parameter's parser stack
     * value.
     */
    private void bindParameterValues(final MethodInformation methodInformation, final UuidGenerator uuidGenerator,
                                     final Z3Solver z3Solver, final List<Value> valuesToSolve) {
        for (final ParameterInformation parameter : methodInformation.getParameters()) {
            final String uuid = uuidGenerator.generate(parameter.getType(), methodInformation.getName());
            Value value = this.findValueByUuid(uuid, valuesToSolve);
            if (value == null) {
                value = new Value(IxnevioType.getIxnevioType(this.classLoader, parameter.getType()), null, parameter.getType(), parameter.getGenericType(), uuid, false);
            }
            else {
                if (List.of(IxnevioType.ARRAY, IxnevioType.COLLECTION).contains(value.getIxnevioType()) && value.getSuggestedContent() != null) {
                    z3Solver.createArrayCollectionExpr(value);
                    // Registering the nested uuids marks them as used in the generator.
                    this.registerNestedUuids(value, uuidGenerator);
                }
            }
            parameter.getParserStackValue().setValue(value);
        }
    }

    /**
     * Marks this value's uuid as used and recurses into collection values or array element values.
     * Any other suggested content has no children.
     */
    private void registerNestedUuids(final Value value, final UuidGenerator uuidGenerator) {
        Collection<Value> values = new ArrayList<>();
        uuidGenerator.addUuidUsed(value.getUuid());
        if (value.getSuggestedContent() instanceof CollectionContent) {
            values = ((CollectionContent) value.getSuggestedContent()).getValues();
        }
        else {
            if (value.getSuggestedContent() instanceof ArrayContent) {
                values = ((ArrayContent) value.getSuggestedContent()).getValues().values();
            }
        }
        values.forEach(v -> this.registerNestedUuids(v, uuidGenerator));
    }

    /**
     * Returns the first value whose uuid equals the given one, or null; an empty list always gives
     * null.
     */
    private Value findValueByUuid(final String uuid, final List<Value> valuesToSolve) {
        return valuesToSolve.stream().filter(value -> uuid.equals(value.getUuid())).findFirst().orElse(null);
    }

    /**
     * Forwards the cancel to the running strategy, if any, and sets the flag that the path loop
     * checks on its next iteration.
     */
    public void cancel() {
        if (this.strategy != null) {
            this.strategy.cancel();
        }
        this.cancelled = true;
    }

    /**
     * Any value other than MULTITHREADED, including null, selects the default strategy.
     */
    private ClassModelCreationStrategy selectStrategy(final ClassModelCreationStrategyType classModelCreationStrategyType) {
        return classModelCreationStrategyType == ClassModelCreationStrategyType.MULTITHREADED ? new ParallelClassModelCreator() : new DefaultClassModelCreationStrategy();
    }

}
