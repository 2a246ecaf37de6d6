/*
 * Builds a ClassModel for one class by walking each method it chooses into execution paths and
 * solving each path's constraints with Z3. create sets the test type, picks a multithreaded or
 * default strategy and passes this creator to it. For each method, createMethodWithPaths repeats
 * while its TestCasePathContext reports a new scenario, giving every attempt a fresh UuidGenerator
 * and Z3ContextManager: parameters are prepared, buildPath runs the static initialiser, a
 * constructor and then the method, and buildPathAndSolve solves the result and adjusts collection
 * expressions. Kept paths are de-duplicated, greedily ranked by new instructions covered, sorted,
 * named and pruned. Field and parameter stack values stored in ClassInformation are reset and
 * overwritten for every path, so path building locks on the ClassInformation instance.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.NewPathNameGenerator;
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
import ai.ixnevio.core.parser.asm.MethodIdentification;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.FieldStackValue;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerSourceCodeUtil;
import ai.ixnevio.core.parser.asm.instruction.util.UuidGenerator;
import ai.ixnevio.core.parser.asm.instruction.util.ValueCreator;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.parser.model.ChangedState;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.PathComparatorByBranchExpressions;
import ai.ixnevio.core.parser.model.PathInstruction;
import ai.ixnevio.core.parser.model.TargetObject;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;
import ai.ixnevio.core.parser.model.dependency.LocalVariableCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;
import ai.ixnevio.core.parser.source.MethodExpressionRange;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.Z3LoadLibraries;
import ai.ixnevio.core.smt.z3.expression.ConstraintNotSolvedException;
import ai.ixnevio.core.smt.z3.utils.ExpressionCreatorFailureReasons;
import ai.ixnevio.core.util.TestTypeUtil;

import com.microsoft.z3.Expr;
import com.microsoft.z3.Model;
import com.microsoft.z3.Sort;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import static ai.ixnevio.core.common.util.MethodUtil.isBridgeAccess;
import static ai.ixnevio.core.common.util.MethodUtil.isNativeAccess;
import static ai.ixnevio.core.common.util.MethodUtil.isPrivateAccess;
import static ai.ixnevio.core.common.util.MethodUtil.isStaticAccess;
import static ai.ixnevio.core.common.util.MethodUtil.isSyntheticAccess;
import static ai.ixnevio.core.enums.TestType.INTEGRATION_TEST;
import static ai.ixnevio.core.enums.TestType.UNIT_TEST;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.ARRAY;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.COLLECTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.EXCEPTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.getIxnevioType;
import static ai.ixnevio.core.parser.ClassModelCreationStrategyType.MULTITHREADED;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * One instance carries per-run state (cancellation flag, chosen strategy, test type) that create
 * and recreatePath overwrite, so it is reused across runs rather than rebuilt.
 */
@Slf4j
public class ClassModelCreator {

	/**
	 * Reset to false by create and getMethodWithPaths and set by cancel. createMethodWithPaths
	 * checks it once per path attempt and returns null for the method when it is set.
	 */
	private boolean isCancelled;

	/**
	 * Assigned only by create, so cancel forwards to a strategy only after create has run at least
	 * once.
	 */
	private ClassModelCreationStrategy strategy;

	/**
	 * INTEGRATION_TEST when TestTypeUtil.isController accepts the complete class name, otherwise
	 * UNIT_TEST. Every MethodPathBuilderContext and the suggestion improver read it, and
	 * getMethodWithPaths does not set it, so create or recreatePath must have set it before paths
	 * are built.
	 */
	@Getter
	private TestType testType;

	public ClassModelCreator() {
		// Fails at construction when the Z3 native libraries are not loaded, so no later path
		// solving is attempted without them.
		if (!Z3LoadLibraries.isLibrariesLoaded()) {
			log.error("Required libraries was not loaded.");
			throw new IxnevioException("Required libraries not loaded");
		}
	}

	/**
	 * Builds the paths of one method looked up in the class's signature map. The constructor and
	 * static initialiser are chosen again on every call. It resets the cancellation flag but
	 * leaves testType as the last create call set it.
	 */
	MethodWithPaths getMethodWithPaths(ClassInformation classInformation,
									   NewPathNameGenerator pathNameGenerator,
									   MethodIdentification methodIdentification) {
		this.isCancelled = false;
		MethodInformation defaultConstructor = ClassModelCreatorUtil.chooseConstructor(classInformation);
		MethodInformation initialisationMethod = findInitialisationMethod(classInformation);
		return createMethodWithPaths(classInformation,
				classInformation.getMethodSignatureInfo().get(methodIdentification),
				defaultConstructor, initialisationMethod, pathNameGenerator);
	}

	public ClassModel create(ContextWrapper contextWrapper,
							 ClassModelCreationStrategyType type,
							 ClassInformation classInformation,
							 List<String> methodSignature) {
		this.isCancelled = false;

		// The epoch-millisecond difference is only logged, for example 1500 for a build taking one
		// and a half seconds.
		var startTime = Instant.now().toEpochMilli();
		log.info("Creating ClassModel for {}", classInformation.getSimpleName());

		// A null type, as passed by the shorter create overloads, gives the default strategy,
		// because only MULTITHREADED selects the multithreaded one.
		this.strategy = getClassModelCreationStrategy(type);
		this.testType = TestTypeUtil.isController(classInformation.getCompleteName())
				? INTEGRATION_TEST : UNIT_TEST;

		ClassModel model = this.strategy.create(contextWrapper, this,
				classInformation, methodSignature);

		var endTime = Instant.now().toEpochMilli();
		log.info("Class model loading time for class '{}' is '{}' ",
				classInformation.getSimpleName(), endTime - startTime);

		return model;
	}

	ClassModel createClassModel(ClassInformation classInformation,
								List<MethodCallInfo> constructors,
								List<MethodWithPaths> methods,
								TestType testType) {
		return new ClassModel(classInformation, constructors, methods, testType);
	}

	/**
	 * Built from every method in classInformation, including those whose class name differs from
	 * the class, each as a name/signature pair.
	 */
	static NewPathNameGenerator createNewPathNameGenerator(ClassInformation classInformation) {
		return new NewPathNameGenerator(classInformation.getMethods()
				.stream().map(methodInformation -> new ImmutablePair<>(methodInformation.getName(),
						methodInformation.getSignature())).toList());
	}

	/**
	 * A method is kept only if it belongs to this class, passes isMethodToAnalyse and, when a
	 * signature list is given, its signature is in that list. A null or empty list applies no
	 * signature filter. For example, with signatures ["a()V"] only a method whose getSignature is
	 * exactly "a()V" survives.
	 */
	public List<MethodInformation> getMethodsToAnalyse(ClassInformation classInformation,
													   List<MethodCallInfo> constructors,
													   List<String> methodSignature) {
		Set<String> methodSignatureSet = new HashSet<>();
		if (methodSignature != null) {
			methodSignatureSet.addAll(methodSignature);
		}
		return classInformation.getMethods()
				.stream()
				// filter out anonymous classes
				.filter(methodInformation -> classInformation.getCompleteName().equals(methodInformation.getClassName()))
				.filter(method -> {
					boolean analyseMethod = isMethodToAnalyse(method);
					// With no public constructor or static factory there is no way to build a
					// target object, so only static methods remain. An instance method is dropped
					// even when it is listed in methodSignature.
					if (constructors.isEmpty()) {
						analyseMethod = analyseMethod && isStaticAccess(method.getAccess());
					}
					if (!methodSignatureSet.isEmpty()) {
						analyseMethod = analyseMethod && methodSignatureSet.contains(method.getSignature());
					}
					return analyseMethod;
				}).toList();
	}

	/**
	 * Public constructors and static factory methods declared by this class itself become
	 * MethodCallInfo entries whose parameter values come only from the declared types.
	 */
	public List<MethodCallInfo> buildConstructors(ClassInformation classInformation) {
		var constructorsToAnalyse = classInformation.getMethods()
				.stream()
				// filter out anonymous classes
				.filter(methodInformation -> classInformation.getCompleteName().equals(methodInformation.getClassName()))
				.filter(method -> ClassModelCreatorUtil.isPublicConstructor(method) || ClassModelCreatorUtil.isStaticFactoryMethod(classInformation, method))
				.toList();
		return constructorsToAnalyse.stream().map(this::createMethodInfo).toList();
	}

	/**
	 * Leaves out private, synthetic, native and bridge methods, constructors, the main method and
	 * hashCode. Static methods are not excluded here.
	 */
	private boolean isMethodToAnalyse(MethodInformation method) {
		return !isPrivateAccess(method.getAccess())
				&& !isSyntheticAccess(method.getAccess())
				&& !isNativeAccess(method.getAccess())
				&& !isBridgeAccess(method.getAccess())
				&& !method.isConstructor()
				&& !ClassModelCreatorUtil.isMainMethod(method)
				&& !ClassModelCreatorUtil.isHashCodeMethod(method);
	}

	/**
	 * "<clinit>" is the JVM name of a class's static initialiser. The result is null when this
	 * class has none, and buildPath then skips the static initialisation step.
	 */
	private static MethodInformation findInitialisationMethod(ClassInformation classInformation) {
		return classInformation.getMethods()
				.stream()
				.filter(methodInformation -> methodInformation.getName().equals("<clinit>") &&
						classInformation.getCompleteName().equals(methodInformation.getClassName()))
				.findFirst()
				.orElse(null);
	}

	public ClassModel create(ContextWrapper contextWrapper,
							 ClassInformation classInformation,
							 List<String> methodSignatures) {
		// A null strategy type falls back to the default strategy.
		return this.create(contextWrapper, null, classInformation, methodSignatures);
	}

	public ClassModel create(ContextWrapper contextWrapper,
							 ClassInformation classInformation) {
		// A null signature list analyses every method that passes the other filters.
		return this.create(contextWrapper, null, classInformation, null);
	}

	/**
	 * Rebuilds one existing path of one method with values fixed by the user and returns a
	 * ClassModel holding only that method. The method lookup uses orElseThrow, so an unknown
	 * source-code signature ends with NoSuchElementException. Unsatisfiable values surface as
	 * ConstraintNotSolvedException, while any other failure yields the method with an empty path
	 * list.
	 */
	public ClassModel recreatePath(ClassInformation classInformation,
								   List<MethodCallInfo> constructors,
								   String sourceCodeMethodModelSignature,
								   Path oldPath, List<Value> valuesSuggested,
								   Map<String, Value> valuesPreDefined,
								   Value valueExceptionToThrow,
								   String constructorSignature) {

		this.testType = TestTypeUtil.isController(classInformation.getCompleteName())
				? INTEGRATION_TEST : UNIT_TEST;

		MethodInformation methodInformation = classInformation
				.getMethods()
				.stream()
				.filter(m -> Objects.equals(m.getSourceCodeSignature(), sourceCodeMethodModelSignature)
						&& Objects.equals(m.getClassName(), classInformation.getCompleteName()))
				.findFirst()
				.orElseThrow();
		List<Path> paths = new ArrayList<>();
		// A method with no instructions skips rebuilding and is returned with no paths.
		if (methodInformation.getAllInstructions() != null) {
			try {
				MethodInformation constructor;
				// An explicit constructor signature takes precedence over the constructor
				// chooseConstructor would pick when building the original path.
				if (constructorSignature != null) {
					constructor = ClassModelCreatorUtil.getConstructor(classInformation, constructorSignature);
				} else {
					constructor = ClassModelCreatorUtil.chooseConstructor(classInformation);
				}
				MethodInformation initialisationMethod = findInitialisationMethod(classInformation);
				String pathName = oldPath.getId();
				// The copy replays the scenario state that buildPath stored on the old path, and
				// copying keeps the old path's context unchanged.
				TestCasePathContext testCasePathContext = oldPath.getTestCasePathContext().copy();

				var uuidGenerator = new UuidGenerator();
				try (var z3ContextManager = new Z3ContextManager()) {
					z3ContextManager.setRecreatingPath(true);
					// Parameters are prepared before constraints are added. A suggested value
					// replaces a parameter only when its uuid equals the one generateWithKey
					// produces from the parameter name with this fresh generator.
					prepareParametersForMethod(methodInformation, uuidGenerator, z3ContextManager, valuesSuggested);
					log.debug("Start recreating path: {} for method: {}", pathName, methodInformation.getName());

					// Adds one equality or boolean constraint per suggested basic, non-string
					// value with a uuid, so the solver must reproduce the user's values.
					addNewConstraints(z3ContextManager, valuesSuggested);

					Path newPath = buildPathAndSolve(classInformation, constructor, initialisationMethod,
							methodInformation, testCasePathContext, pathName, uuidGenerator, z3ContextManager,
							valuesPreDefined, valuesSuggested, valueExceptionToThrow);
					// A null path means buildPathAndSolve discarded it: the context was analysing
					// try/catch blocks and the rebuilt path exercised no catch handler.
					if (newPath == null) {
						throw new ConstraintNotSolvedException("Values informed could not solve the problem.");
					}

					// The rebuilt path keeps the user-facing name and the unimportant flag of the
					// path it replaces.
					newPath.setTestPathName(oldPath.getTestPathName());
					newPath.setUnimportant(oldPath.isUnimportant());

					paths.add(newPath);
				}
			} catch (ConstraintNotSolvedException e) {
				// Rethrown separately so the following catch-all does not turn an unsatisfiable
				// user suggestion into an empty path list.
				throw e;
			} catch (Throwable ex) {
				log.error("Fail to recreate path {} for method {} of class {}", oldPath.getId(),
						methodInformation.getSignature(), classInformation.getCompleteName(), ex);
				paths = new ArrayList<>();
			}
		}

		// The declaration range is looked up even when rebuilding failed, so the method is always
		// returned, possibly with no paths.
		MethodExpressionRange methodDeclarationExpressionFromSourceCode = InstructionHandlerSourceCodeUtil.getMethodDeclarationExpressionFromSourceCode(classInformation,
				methodInformation.getName(), methodInformation.getParameters());
		var methodWithPaths = buildMethodWithPaths(methodInformation, methodDeclarationExpressionFromSourceCode, paths);
		List<MethodWithPaths> methodWithPathsList = List.of(methodWithPaths);
		return new ClassModel(classInformation, constructors, methodWithPathsList, testType);
	}

	/**
	 * Enumerates the method's scenarios into paths. It returns null when the method has no source
	 * declaration or the run is cancelled. Field and parameter stack values live on the shared
	 * ClassInformation, so building paths of methods of the same class is serialised on it.
	 */
	private MethodWithPaths createMethodWithPaths(ClassInformation classInformation,
												  MethodInformation methodInformation,
												  MethodInformation constructor,
												  MethodInformation initialisationMethod,
												  NewPathNameGenerator pathNameGenerator) {
		synchronized (Objects.requireNonNull(classInformation)) {
			log.info("Creating methodWithPaths for method {} of class {}",
					methodInformation.getName(), classInformation.getCompleteName());
			MethodExpressionRange methodDeclarationExpressionFromSourceCode = InstructionHandlerSourceCodeUtil.getMethodDeclarationExpressionFromSourceCode(classInformation,
					methodInformation.getName(), methodInformation.getParameters());
			if (methodDeclarationExpressionFromSourceCode == null) {
				log.info("Skipping method {} because it does not have source code associated",
						methodInformation.getName());
				return null;
			}

			List<Path> paths = new ArrayList<>();
			// Without instructions the method is reported with an empty path list and no solving
			// is attempted.
			if (methodInformation.getAllInstructions() == null) {
				return buildMethodWithPaths(methodInformation, methodDeclarationExpressionFromSourceCode, paths);
			}

			try {
				// The context starts from the method's try/catch blocks and its identification.
				// Each buildPath advances it, which is what makes isExistNewScenario eventually
				// false.
				TestCasePathContext testCasePathContext = new TestCasePathContext(
						methodInformation.getTryCatchBlockInformationList(),
						List.of(methodInformation.getMethodIdentification()));

				// pathIndex grows only when a path is kept, so temporary names stay contiguous: if
				// the second attempt duplicates the first, the third attempt is still named
				// "path2". tries counts every attempt.
				int pathIndex = 1;
				int tries = 0;
				while (testCasePathContext.isExistNewScenario()) {
					if (isCancelled) {
						return null;
					}
					// Caps the loop at 50 attempts even while the context still reports scenarios,
					// so a context that never runs out cannot hang the build.
					if (++tries > 50) {
						log.debug("Breaking the loop because it reached 50 tries!");
						break;
					}
					String pathName = "path" + pathIndex;
					var uuidGenerator = new UuidGenerator();
					// A fresh generator and Z3 context per attempt keeps uuids and constraints of
					// one path out of the next. The manager is closed by try-with-resources.
					try (var z3ContextManager = new Z3ContextManager()) {
						prepareParametersForMethod(methodInformation, uuidGenerator, z3ContextManager, List.of());

						log.debug("Start building path: {} for method: {}", pathName, methodInformation.getSignature());
						Path newPath = buildPathAndSolve(classInformation, constructor, initialisationMethod,
								methodInformation, testCasePathContext, pathName, uuidGenerator,
								z3ContextManager, null, List.of(), null);
						// Only a non-duplicate path advances pathIndex, because
						// addIfNotAlreadyExists returns true only when it actually appends.
						if (newPath != null && addIfNotAlreadyExists(paths, newPath)) {
							log.debug("Added path {}", newPath.getId());
							pathIndex++;
						}
						// Called after every attempt, kept or not, so the context's try/catch
						// analysis state is updated before the loop checks isExistNewScenario
						// again.
						testCasePathContext.checkNecessityOfAnalysingTryCatchBlocks();
					}
				}
				// The order matters. Marking returns a mutable ArrayList that
				// adjustOrderAndSetTestPathName can sort in place. Naming still sees the
				// unimportant paths, and only afterwards are they filtered into an unmodifiable
				// list.
				paths = markAllUnimportantPaths(paths);
				adjustOrderAndSetTestPathName(pathNameGenerator, methodInformation, paths);
				paths = removeAllUnimportantPaths(paths);
			} catch (Throwable ex) {
				log.error("Fail to get paths for method {} of class {}",
						methodInformation.getSignature(), classInformation.getCompleteName(), ex);
				paths = new ArrayList<>();
			}
			return buildMethodWithPaths(methodInformation, methodDeclarationExpressionFromSourceCode, paths);
		}
	}

	List<Path> removeAllUnimportantPaths(List<Path> paths) {
		// Stream.toList returns an unmodifiable list, so callers must not sort or add to the
		// result.
		return paths.stream().filter(Predicate.not(Path::isUnimportant)).toList();
	}

	/**
	 * Paths without catch block exercised are prioritized.
	 * <p>1. We will first find the paths that go through the most instructions.</p>
	 * <p>2. Then we will ignore the paths that do not have any instructions that have not been executed yet.</p>
	 * <p>3. Then, with the remaining paths, we will look for the ones that go through the most instructions that have not been executed yet. We repeat this until there are no more non-executed instructions.</p>
	 * <p>The paths with catch block exercised are then included in the set, thus making sure that we do not forget to execute any instructions.</p>
	 * <p>Paths are only marked as unimportant here; they are filtered out later.</p>
	 */
	private List<Path> markAllUnimportantPaths(List<Path> paths) {
		List<Path> pathsWithoutCatchBlockExercised = paths.stream().filter(p -> p.getCatchBlockExercised() == null).collect(Collectors.toCollection(ArrayList::new));
		List<Path> pathsWithCatchBlockExercised = paths.stream().filter(p -> p.getCatchBlockExercised() != null).collect(Collectors.toCollection(ArrayList::new));

		// The two groups are ranked independently, each with its own covered-instruction set. The
		// result lists paths without a catch block first, then the catch-block paths.
		List<Path> newPaths = markUnimportantPaths(pathsWithoutCatchBlockExercised);
		newPaths.addAll(markUnimportantPaths(pathsWithCatchBlockExercised));

		return newPaths;
	}

	/**
	 * Mutates the list it receives, which is why markAllUnimportantPaths passes freshly collected
	 * ArrayLists. Paths already flagged unimportant lead the result unchanged. Example: A{1,2,3},
	 * B{2,3,4,5}, C{1,2}. B is taken first, with four instructions, so the covered set is
	 * {2,3,4,5}. A and C each add only {1}, and strict ">" keeps A, the first one met. In the next
	 * round C adds nothing and is flagged, giving [B, A, C].
	 */
	private List<Path> markUnimportantPaths(List<Path> paths) {
		List<Path> newPaths = new ArrayList<>(paths.stream().filter(Path::isUnimportant).toList());
		paths.removeAll(newPaths);
		// Stream.max keeps the earliest path among equal sizes, and null means no path was left
		// after moving out the unimportant ones.
		Path pathMoreInstructions = paths.stream().max(Comparator.comparingInt(path -> path.getInstructionsConsidered().size())).orElse(null);
		if (pathMoreInstructions == null) return newPaths;

		newPaths.add(pathMoreInstructions);
		paths.remove(pathMoreInstructions);
		Set<Integer> allInstructionsConsidered = new HashSet<>(pathMoreInstructions.getInstructionsConsidered());
		while (!paths.isEmpty()) {
			Path pathWithMoreDifferentInstructions = null;
			int maxDifference = 0;
			for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext(); ) {
				Path next = iterator.next();
				Set<Integer> instructionsConsidered = new HashSet<>(next.getInstructionsConsidered());
				instructionsConsidered.removeAll(allInstructionsConsidered);
				// A path adding no uncovered instruction is flagged and dropped from the
				// candidates for good, since the covered set only grows.
				if (instructionsConsidered.isEmpty()) {
					next.setUnimportant(true);
					newPaths.add(next);
					iterator.remove();
				} else {
					int difference = instructionsConsidered.size();
					if (difference > maxDifference) {
						maxDifference = difference;
						pathWithMoreDifferentInstructions = next;
					}
				}
			}
			// Each round either removes some paths or takes the best candidate, so the while loop
			// always shrinks the list and ends.
			if (pathWithMoreDifferentInstructions != null) {
				newPaths.add(pathWithMoreDifferentInstructions);
				paths.remove(pathWithMoreDifferentInstructions);
				allInstructionsConsidered.addAll(pathWithMoreDifferentInstructions.getInstructionsConsidered());
			}
		}
		return newPaths;
	}

	/**
	 * Sorts the paths in place with PathComparatorByBranchExpressions and then names them by
	 * position. A generated name is used unless it equals an existing path id or a name already
	 * given in this pass. Otherwise the path falls back to "path" plus its sorted position.
	 * Example: if the first and second paths both generate "x", the first gets "x" and the second
	 * gets "path2".
	 */
	private void adjustOrderAndSetTestPathName(NewPathNameGenerator pathNameGenerator,
											   MethodInformation methodInformation,
											   List<Path> paths) {
		paths.sort(PathComparatorByBranchExpressions.getInstance());
		Set<String> testPathNames = paths.stream().map(Path::getId).collect(Collectors.toSet());
		IntStream.range(0, paths.size())
				.forEach(index -> {
					Path path = paths.get(index);
					String pathIdForUser = "path" + (index + 1);
					String testPathName = pathNameGenerator.generatePathName(methodInformation.getName(),
							methodInformation.getSignature(), path);
					if (!testPathNames.contains(testPathName)) {
						testPathNames.add(testPathName);
						path.setTestPathName(testPathName);
					} else {
						path.setTestPathName(pathIdForUser);
					}
				});
	}

	/**
	 * Wraps the paths with call information, the source declaration range, the static flag and the
	 * instruction fingerprint data.
	 */
	private MethodWithPaths buildMethodWithPaths(MethodInformation methodInformation,
												 MethodExpressionRange methodDeclarationExpressionFromSourceCode,
												 List<Path> paths) {
		MethodCallInfo methodCallInfo = createMethodInfo(methodInformation);
		return new MethodWithPaths(methodCallInfo, paths, methodDeclarationExpressionFromSourceCode,
				isStaticAccess(methodInformation.getAccess()), methodInformation.getInstructionFingerprint(),
				methodInformation.getInstructionFingerprintContent());
	}

	private MethodCallInfo createMethodInfo(MethodInformation methodInformation) {
		// Built without a uuid generator, predefined values or exception value, so parameter
		// values reflect only declared and generic types, independent of any path.
		var valueCreator = new ValueCreator(null, null, null);
		List<ParameterInfo> parameters = methodInformation.getParameters().stream()
				.map(mp -> new ParameterInfo(mp.getName(), mp.getVariableName(),
						valueCreator.createValueFromTypeAndGenericType(mp.getType(), mp.getGenericType())))
				.toList();
		return new MethodCallInfo(methodInformation.getName(), methodInformation.getSignature(),
				parameters, methodInformation.getReturnType(), methodInformation.getGenericReturnType(),
				methodInformation.getThrowsExceptions(), methodInformation.getAccess(),
				methodInformation.getSourceCodeSignature());
	}

	/**
	 * Builds a path, then discards it, or solves it and post-processes it. Returns null only
	 * through the try/catch check below. The collection adjustments come after solving because
	 * they evaluate expressions against the solver's model.
	 */
	private Path buildPathAndSolve(ClassInformation classInformation,
								   MethodInformation constructor,
								   MethodInformation initialisationMethod,
								   MethodInformation methodInformation,
								   TestCasePathContext testCasePathContext,
								   String pathName, UuidGenerator uuidGenerator,
								   Z3ContextManager z3ContextManager,
								   Map<String, Value> valuesPreDefined,
								   List<Value> valuesSuggested,
								   Value valueExceptionToThrow) {
		Path newPath = buildPath(classInformation, constructor, initialisationMethod,
				methodInformation, testCasePathContext, pathName, uuidGenerator, z3ContextManager,
				valuesPreDefined, valuesSuggested, valueExceptionToThrow);
		log.debug("End building path: {} for method: {}", pathName, methodInformation.getName());

		// When analysing is true the second disjunct reduces to a null catch handler id, so the
		// path is dropped exactly when try/catch blocks are being analysed and it exercised no
		// catch handler.
		if (testCasePathContext.isAnalysingTryCatchBlocks()
				&& (!testCasePathContext.isAnalysingTryCatchBlocks()
				|| newPath.getIdHandlerCatchBlockExercised() == null)) {
			return null;
		}

		// The solver result may be null; the loop flag is copied onto it only when present, while
		// the path receives it either way.
		var solverResultWithModel = z3ContextManager.solveValues();
		log.debug("path: {} / valuesSolved: {} / hasLoopNotFixed: {}", pathName,
				solverResultWithModel.getSolverResult() != null
						&& solverResultWithModel.getSolverResult().isValuesSolved(),
				testCasePathContext.isHasLoopNotFixed());
		if (solverResultWithModel.getSolverResult() != null) {
			solverResultWithModel.getSolverResult().setHadLoopNotFixed(testCasePathContext.isHasLoopNotFixed());
		}
		newPath.setSolverResult(solverResultWithModel.getSolverResult());
		// A null model skips only the evaluation step, and changed parameter states are still
		// recorded.
		adjustCollectionParameterExpressions(newPath, uuidGenerator, valuesPreDefined, z3ContextManager,
				solverResultWithModel.getModel(), valueExceptionToThrow);
		adjustExpressionsForExternalCollection(newPath, uuidGenerator, valuesPreDefined, z3ContextManager,
				solverResultWithModel.getModel(), valueExceptionToThrow);

		ClassModelCreatorUtil.setReadMethodInfoForFieldsChanged(newPath, classInformation);

		// Runs last, on the fully solved and adjusted path, and uses the test type set earlier by
		// create or recreatePath.
		ClassModelCreatorSuggestionImprovementsUtil.improveSuggestions(this.testType, newPath, uuidGenerator);
		return newPath;
	}

	/**
	 * The user can fix the values in the path.
	 * So we need to add some constraints to be considered in the solving process.
	 * The uuid attribute of the value tells which constraint is involved.
	 */
	private void addNewConstraints(Z3ContextManager z3ContextManager, List<Value> valuesSuggested) {
		// Only BASIC, non-string values carrying a uuid become constraints, so suggestions for
		// strings, objects or collections are left to prepareParametersForMethod.
		valuesSuggested.stream().filter(value -> value.getIxnevioType() == IxnevioType.BASIC
						&& value.getUuid() != null && !TypeUtil.isString(value.getValueType()))
				.forEach(value -> {
					// Clearing the content on a copy gives an expression without the user's
					// content, while the original is passed unchanged. Equating the two pins the
					// solved value to the suggestion.
					Value copyWithoutContent = value.copy();
					copyWithoutContent.setContent(null);
					Expr<? extends Sort> expressionForValueOfUser = z3ContextManager.createExpressionForValue(copyWithoutContent, false);
					// A Boolean suggestion goes through the dedicated boolean addConstraint
					// instead of an equality of expressions.
					if (TypeUtil.isBooleanType(value.getValueType()) && value.getContentValue() instanceof Boolean booleanValue) {
						z3ContextManager.addConstraint(value, booleanValue.booleanValue());
					} else {
						Expr<? extends Sort> expressionForValueModel = z3ContextManager.createExpressionForValue(value, true);
						z3ContextManager.addConstraint(z3ContextManager.getContext().mkEq(expressionForValueModel, expressionForValueOfUser));
					}
					z3ContextManager.addUuidWithSomeConstraint(value.getUuid());
				});
		z3ContextManager.clearMapUuidPairExprValue();
	}

	/**
	 * Build new Path to be analyzed by the z3 solver.
	 *
	 * @param classInformation         ClassInformation object that is already filled.
	 * @param constructor              Constructor used to create the target object; not used for static methods.
	 * @param initialisationMethod     Static constructor.
	 * @param methodInformation        Method to be analyzed.
	 * @param testCasePathContext      TestCasePathContext to be considered when building the path.
	 * @param pathName                 Temporary path name to be used. The final path name should be adjusted later.
	 * @param uuidGenerator            Generator of the value uuids.
	 * @param z3ContextManager         Expression context.
	 * @param valuesPreDefined         Values defined in advance, by name.
	 * @param valuesSuggested          Values to be used for the parameters, matched by uuid.
	 * @param valueExceptionToThrow    Exception value to be used when building the path.
	 * @return New path to be analyzed by the z3 solver, without solved values.
	 */
	private Path buildPath(ClassInformation classInformation,
						   MethodInformation constructor,
						   MethodInformation initialisationMethod,
						   MethodInformation methodInformation,
						   TestCasePathContext testCasePathContext,
						   String pathName, UuidGenerator uuidGenerator,
						   Z3ContextManager z3ContextManager,
						   Map<String, Value> valuesPreDefined,
						   List<Value> valuesSuggested,
						   Value valueExceptionToThrow) {
		// The copy is taken before the builder advances the live context. It is stored on the path
		// so recreatePath can replay this scenario later, while instructionsConsidered is read
		// from the advanced context.
		TestCasePathContext testCasePathContextCopy = testCasePathContext.copy();

		// Resets field values first so nothing from the previous path leaks into the static
		// initialiser or the constructor.
		startAllFields(classInformation, uuidGenerator);
		if (initialisationMethod != null) {
			TestCasePathContext testCasePathContextForStaticConstructor =
					new TestCasePathContext(initialisationMethod.getTryCatchBlockInformationList(),
							List.of(initialisationMethod.getMethodIdentification()));
			// The static initialiser's own path is discarded. Only its effect on field stack
			// values is kept, and restartFieldsFromThis then resets the fields owned by this.
			getPathWithoutExceptionAsResult(classInformation, initialisationMethod, pathName, uuidGenerator,
					z3ContextManager, valuesPreDefined, testCasePathContextForStaticConstructor, valueExceptionToThrow);
			restartFieldsFromThis(classInformation);
			// Clears a failure mark that getPathWithoutExceptionAsResult may have set for the
			// static initialiser, so it is not carried into the method's path.
			z3ContextManager.cleanCouldNotCreateSomeExpressionCreator();
		}

		String constructorSignature = null;
		List<ParameterInfo> constructorParameters = null;
		List<PathInstruction> constructorPathInstructions = new ArrayList<>();
		List<BranchExpression> pathConstructorBranches = new ArrayList<>();
		// The constructor runs only for instance methods. For static methods the target object is
		// still created, but with no arguments, branches or constructor instructions.
		if (constructor != null && !isStaticAccess(methodInformation.getAccess())) {
			prepareParametersForMethod(constructor, uuidGenerator, z3ContextManager, valuesSuggested);
			TestCasePathContext testCasePathContextForConstructor =
					new TestCasePathContext(constructor.getTryCatchBlockInformationList(),
							List.of(constructor.getMethodIdentification()));
			// Null is possible only when the constructor context offers no scenario at all, and
			// the defaults above are then kept.
			Path pathConstructor = getPathWithoutExceptionAsResult(classInformation, constructor, pathName,
					uuidGenerator, z3ContextManager, valuesPreDefined, testCasePathContextForConstructor,
					valueExceptionToThrow);
			if (pathConstructor != null) {
				constructorParameters = pathConstructor.getParameters();
				constructorPathInstructions = pathConstructor.getPathInstructions();
				pathConstructorBranches = pathConstructor.getBranches();
			}
			constructorSignature = constructor.getSignature();
		}

		Value targetObjectValue = createTargetObject(classInformation, constructorParameters, constructor);
		TargetObject targetObject = new TargetObject(targetObjectValue, pathConstructorBranches);

		// A fresh ValueCreator is made for the method itself, separate from those made inside
		// getPathWithoutExceptionAsResult for the constructor.
		var valueCreator = ValueCreator.createValueCreator(uuidGenerator, valuesPreDefined, valueExceptionToThrow);

		var methodPathBuilderContext = new MethodPathBuilderContext(valueCreator, classInformation,
				pathName, methodInformation, targetObject, constructorSignature,
				testCasePathContext, z3ContextManager, false, methodInformation.isConstructor(), this.testType, 0);
		Path newPath = new MethodPathBuilder(methodPathBuilderContext).buildPath();
		// Inserting at index 0 puts the constructor's instructions before the method's own, and
		// null entries are filtered out.
		newPath.getPathInstructions().addAll(0, constructorPathInstructions.stream().filter(Objects::nonNull).toList());
		includeFieldsInSetIfNotInConstructor(targetObjectValue, newPath, classInformation);

		newPath.setTestCasePathContext(testCasePathContextCopy);
		newPath.setInstructionsConsidered(testCasePathContext.getInstructionsConsidered());
		return newPath;
	}

	/**
	 * Tries the scenarios of a constructor or static initialiser, up to 50, and returns the first
	 * path whose expected return is not an EXCEPTION. Between tries it restores the solver from a
	 * text snapshot and the parameters from backup copies, so every try starts from the same
	 * state. If no try succeeds it marks the failure reason and returns the first path built,
	 * which may end in an exception, or null when there was no scenario.
	 */
	private Path getPathWithoutExceptionAsResult(ClassInformation classInformation,
												 MethodInformation constructor,
												 String pathName, UuidGenerator uuidGenerator,
												 Z3ContextManager z3ContextManager, Map<String, Value> valuesPreDefined,
												 TestCasePathContext testCasePathContextForConstructor,
												 Value valueExceptionToThrow) {
		Path firstPath = null;
		Map<String, Value> valuesMapBackup = new HashMap<>();
		// Needs every parameter to already have a real value, as set by
		// prepareParametersForMethod. Copies are stored and copied again on restore, so a try
		// cannot alter the backup.
		constructor.getParameters().forEach(p -> valuesMapBackup.put(p.getName(), p.getParserStackValue().getRealValue().copy()));
		int tries = 0;
		// The snapshot is taken once, before any try. A blank snapshot means restart alone resets
		// the solver.
		String saveSolver = z3ContextManager.getSolverAsString();
		while (testCasePathContextForConstructor.isExistNewScenario()) {
			if (++tries > 50) {
				z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.MAX_TRIES_REACHED);
				return firstPath;
			}
			var valueCreator = ValueCreator.createValueCreator(uuidGenerator, valuesPreDefined, valueExceptionToThrow);
			Path path = new MethodPathBuilder(new MethodPathBuilderContext(valueCreator,
					classInformation, pathName, constructor, null,
					null, testCasePathContextForConstructor,
					z3ContextManager, false, constructor.isConstructor(), this.testType, 0)).buildPath();
			if (firstPath == null) {
				firstPath = path;
			}
			if (EXCEPTION != path.getValueExpectedToBeReturned().getIxnevioType()) {
				return path;
			}
			z3ContextManager.restart();
			if (isNotBlank(saveSolver)) {
				z3ContextManager.loadSolverFromString(saveSolver);
			}
			constructor.getParameters().forEach(p ->
					p.getParserStackValue().setRealValue(valuesMapBackup.get(p.getName()).copy()));
			testCasePathContextForConstructor.checkNecessityOfAnalysingTryCatchBlocks();
		}
		z3ContextManager.markCouldNotCreateSomeExpressionCreator(ExpressionCreatorFailureReasons.NO_CONSTRUCTOR_PATH_WITHOUT_EXCEPTION);
		return firstPath;
	}

	/**
	 * When analyzing a new path, we need to be sure no value is being inserted from the previous run.
	 */
	private void startAllFields(ClassInformation classInformation, UuidGenerator uuidGenerator) {
		classInformation.getFields().forEach(fieldStackValue -> {
			String classType = fieldStackValue.getClassType();
			Object defaultValue = TypeUtil.defaultValueOfJavaInitialization(classType);
			IxnevioType ixnevioType = getIxnevioType(classType);

			// Defaults go to internal fields, to fields owned by this, and to basic-type fields
			// with a non-null default and no owner reference. Every other field, such as one
			// reached through another object, is cleared together with its owner's value.
			if (fieldStackValue.isInternal()
					|| fieldStackValue.isOwnerReferenceThis()
					|| (ixnevioType == IxnevioType.BASIC && defaultValue != null
					&& fieldStackValue.getOwnerReference() == null)) {
				// A type whose default is null gets a NULL-typed value with null content. A basic
				// type keeps BASIC and its default as content.
				if (defaultValue == null) {
					ixnevioType = IxnevioType.NULL;
				}
				Value value = Value.builder()
						.ixnevioType(ixnevioType)
						.content(RegularContent.create(defaultValue))
						.valueType(classType)
						.genericValueType(fieldStackValue.getGenericType())
						.uuid(uuidGenerator.generateWithType(classType, "field"))
						.fixed(false)
						.build();
				fieldStackValue.setRealValue(value);
			} else {
				fieldStackValue.setRealValue(null);
				if (fieldStackValue.getOwnerReferenceStackValue() != null) {
					fieldStackValue.getOwnerReferenceStackValue().setRealValue(null);
				}
			}
		});
	}

	/**
	 * Only fields owned by this that already have a value are reset, and the existing Value is
	 * mutated in place. Its uuid and any references to it survive, and fields not owned by this
	 * keep what the static initialiser left.
	 */
	private void restartFieldsFromThis(ClassInformation classInformation) {
		classInformation.getFields().forEach(fieldStackValue -> {
			String classType = fieldStackValue.getClassType();
			Object defaultValue = TypeUtil.defaultValueOfJavaInitialization(classType);
			IxnevioType ixnevioType = getIxnevioType(classType);
			Value realValue;
			if ((realValue = fieldStackValue.getRealValue()) != null
					&& fieldStackValue.isOwnerReferenceThis()) {
				if (defaultValue == null) {
					ixnevioType = IxnevioType.NULL;
				}
				realValue.setIxnevioType(ixnevioType);
				realValue.setContent(RegularContent.create(defaultValue));
				realValue.setValueType(classType);
				realValue.setGenericValueType(fieldStackValue.getGenericType());
			}
		});
	}

	/**
	 * Some parameters can be changed, so we need to add new constraints to control the new values.
	 */
	private void adjustCollectionParameterExpressions(Path newPath, UuidGenerator uuidGenerator,
													  Map<String, Value> valuesPreDefined,
													  Z3ContextManager z3ContextManager,
													  Model model, Value valueExceptionToThrow) {
		// A parameter counts as changed only when createNewValueForChangedCollectionOrArray
		// returns a value. It is then recorded as a ChangedState under the parameter's uuid and
		// name, and, with a model, both the initial and final sequences are evaluated.
		ValueCreator valueCreator = new ValueCreator(uuidGenerator, valuesPreDefined, valueExceptionToThrow);
		newPath.getParameters().forEach(parameterInfo -> {
			Value parameterInfoValue = parameterInfo.getValue();
			Value finalStateValue = valueCreator.createNewValueForChangedCollectionOrArray(parameterInfoValue.getValueType(), parameterInfoValue.getGenericValueType(),
					z3ContextManager.getSequenceValueExpressions(parameterInfoValue), z3ContextManager);
			if (finalStateValue != null) {
				newPath.getChangedStates().add(new ChangedState(parameterInfoValue.getUuid(), parameterInfo.getName(), finalStateValue));
				if (model != null) {
					z3ContextManager.evaluateCollection(model, new ArrayList<>(), z3ContextManager.getSequenceValueExpressions(parameterInfoValue));
					z3ContextManager.evaluateCollection(model, new ArrayList<>(), z3ContextManager.getSequenceValueExpressions(finalStateValue));
				}
			}
		});
	}

	/**
	 * Some external collections can also be changed, so we need to add new constraints to control the new values.
	 */
	private void adjustExpressionsForExternalCollection(Path newPath, UuidGenerator uuidGenerator, Map<String, Value> valuesPreDefined, Z3ContextManager z3ContextManager, Model model, Value valueExceptionToThrow) {
		List<Value> collectionValuesFromExternalCallDependencies = newPath.getAllDependencies().stream()
				.filter(dependency -> dependency instanceof FieldCallDependency
						|| dependency instanceof LocalVariableCallDependency
						|| dependency instanceof TransitiveCallDependency)
				.map(ExternalCallDependency.class::cast)
				.map(ExternalCallDependency::getValueExpectedToBeReturned)
				.filter(value -> value.getIxnevioType() == COLLECTION)
				.toList();
		ValueCreator valueCreator = new ValueCreator(uuidGenerator, valuesPreDefined, valueExceptionToThrow);
		collectionValuesFromExternalCallDependencies.forEach(collectionValue -> {
			Value newValue = valueCreator.createNewValueForChangedCollectionOrArray(collectionValue.getValueType(), collectionValue.getGenericValueType(),
					z3ContextManager.getSequenceValueExpressions(collectionValue), z3ContextManager);
			if (newValue != null && model != null) {
				z3ContextManager.evaluateCollection(model, new ArrayList<>(), z3ContextManager.getSequenceValueExpressions(collectionValue));
				z3ContextManager.evaluateCollection(model, new ArrayList<>(), z3ContextManager.getSequenceValueExpressions(newValue));
			}
		});
	}

	/**
	 * Values of internal fields that are neither constructor parameters nor returned by field calls are set as
	 * properties of the target object, unless the field is final.
	 * For controllers, autowired fields without a value are added as mocks.
	 */
	private void includeFieldsInSetIfNotInConstructor(Value targetObject, Path newPath, ClassInformation classInformation) {
		List<FieldCallDependency> fieldCallDependencies = newPath.getAllDependencies().stream()
				.filter(FieldCallDependency.class::isInstance)
				.map(FieldCallDependency.class::cast)
				.filter(FieldCallDependency::isInternalField)
				.toList();
		List<Value> valuesReturnedOfFieldCallDependencies = fieldCallDependencies.stream()
				.map(ExternalCallDependency::getValueExpectedToBeReturned)
				.toList();
		Map<String, Value> propertiesMap;
		List<Value> parametersValues;
		// getObjectContent produces only these two content kinds, which is what the cast in the
		// else branch relies on.
		if (targetObject.getContent() instanceof StaticMethodReturnContent staticMethodReturnContent) {
			propertiesMap = staticMethodReturnContent.getPropertiesMap();
			parametersValues = staticMethodReturnContent.getParameters().stream().map(ParameterExercised::getValue).toList();
		} else {
			NewInstanceContent newInstanceContent = (NewInstanceContent) targetObject.getContent();
			propertiesMap = newInstanceContent.getPropertiesMap();
			parametersValues = newInstanceContent.getParameters().stream().map(ParameterExercised::getValue).toList();
		}
		fieldCallDependencies.forEach(fieldCallDependency -> {
			// A field becomes a property only if its value is not a constructor argument, is not
			// returned by another internal field call, and is not final on the target type.
			// Matching uses the values' own equals.
			if (!parametersValues.contains(fieldCallDependency.getValueOfObjectBeingCalled())
					&& !valuesReturnedOfFieldCallDependencies.contains(fieldCallDependency.getValueOfObjectBeingCalled())
					&& !ClassWrapper.isFinalMember(targetObject.getValueType(), fieldCallDependency.getFieldName())) {
				propertiesMap.put(fieldCallDependency.getFieldName(), fieldCallDependency.getValueOfObjectBeingCalled());
			}
		});

		// When TestTypeUtil.isController accepts the class, autowired fields still holding a NULL
		// value are added as MOCK copies keyed by field reference. The copy leaves the field's own
		// value NULL.
		if (TestTypeUtil.isController(classInformation.getCompleteName())) {
			classInformation.getFields().stream()
					.filter(f -> f.getRealValue() != null
							&& f.getRealValue().getIxnevioType() == IxnevioType.NULL
							&& hasAnnotationAutowired(f))
					.forEach(f -> {
						Value value = f.getRealValue().copy();
						value.setIxnevioType(IxnevioType.MOCK);
						propertiesMap.put(f.getReference(), value);
					});
		}
	}

	boolean hasAnnotationAutowired(FieldStackValue f) {
		// Matches by suffix of the annotation's complete name, so any annotation type whose name
		// ends in "Autowired" counts.
		return f.getAnnotations().stream().anyMatch(a -> a.getCompleteName().endsWith("Autowired"));
	}

	/**
	 * The target value always has uuid "target" and OBJECT type. A null or empty parameter list
	 * yields a call with no arguments.
	 */
	private Value createTargetObject(ClassInformation classInformation,
									 List<ParameterInfo> parameters,
									 MethodInformation constructor) {
		List<ParameterExercised> parameterExercisedList;
		if (CollectionUtils.isEmpty(parameters)) {
			parameterExercisedList = List.of();
		} else {
			parameterExercisedList = parameters
					.stream()
					.map(p -> new ParameterExercised(p.getName(), p.getValue()))
					.toList();
		}
		ObjectContent content = getObjectContent(classInformation, constructor, parameterExercisedList);
		return Value.builder()
				.ixnevioType(IxnevioType.OBJECT)
				.uuid("target")
				.valueType(classInformation.getCompleteName())
				.genericValueType(classInformation.getGenericType())
				.content(content)
				.build();
	}

	private static ObjectContent getObjectContent(ClassInformation classInformation, MethodInformation constructor, List<ParameterExercised> parameterExercisedList) {
		ObjectContent content;
		// A static constructor is treated as a static factory call. A null or non-static
		// constructor yields a new-instance call, whose LinkedHashMap keeps properties in
		// insertion order.
		if (constructor != null && isStaticAccess(constructor.getAccess())) {
			content = new StaticMethodReturnContent(classInformation.getCompleteName(),
					constructor.getName(), parameterExercisedList);

		} else {
			content = new NewInstanceContent(classInformation.getCompleteName(),
					parameterExercisedList, new LinkedHashMap<>());
		}
		return content;
	}

	/**
	 * Appends the path only if no equivalent one exists and returns true only then, which drives
	 * pathIndex. Paths with no catch handler are compared by return value, instructions and
	 * parameters against other handler-less paths. A catch-handler path whose dependencies are all
	 * outside try blocks is a duplicate of an identical handler-less path. Otherwise catch paths
	 * are compared by return value, target object, handler id, dependency count and parameters,
	 * ignoring instructions.
	 */
	private boolean addIfNotAlreadyExists(List<Path> paths, Path newPath) {
		boolean alreadyAdded;
		if (newPath.getIdHandlerCatchBlockExercised() == null) {
			alreadyAdded = paths.stream().anyMatch(path -> newPath.getValueExpectedToBeReturned().equals(path.getValueExpectedToBeReturned())
					&& Objects.equals(newPath.getIdHandlerCatchBlockExercised(), path.getIdHandlerCatchBlockExercised())
					&& newPath.getPathInstructions().equals(path.getPathInstructions())
					&& newPath.getParameters().equals(path.getParameters()));
		} else {
			boolean allDependencyIsNotNestedInTryBlock = newPath.getDependencies().stream().allMatch(Predicate.not(Dependency::isNestedInTryBlock));
			if (allDependencyIsNotNestedInTryBlock) {
				alreadyAdded = paths.stream().anyMatch(path -> path.getIdHandlerCatchBlockExercised() == null &&
						newPath.getValueExpectedToBeReturned().equals(path.getValueExpectedToBeReturned())
						&& newPath.getPathInstructions().equals(path.getPathInstructions())
						&& newPath.getParameters().equals(path.getParameters()));
			} else {
				alreadyAdded = paths.stream().anyMatch(path -> newPath.getValueExpectedToBeReturned().equals(path.getValueExpectedToBeReturned())
						&& Objects.equals(newPath.getValueTargetObject(), path.getValueTargetObject())
						&& Objects.equals(newPath.getIdHandlerCatchBlockExercised(), path.getIdHandlerCatchBlockExercised())
						&& newPath.getDependencies().size() == path.getDependencies().size()
						&& newPath.getParameters().equals(path.getParameters()));
			}
		}

		if (!alreadyAdded) {
			paths.add(newPath);
			return true;
		}
		return false;
	}

	/**
	 * Method parameters are used to create parameters values.
	 * Users can inform values to be used to generate new tests.
	 * If values not informed, we suggest a new value for parameter.
	 */
	private void prepareParametersForMethod(MethodInformation methodInformation,
											UuidGenerator uuidGenerator,
											Z3ContextManager z3ContextManager, List<Value> valuesSuggested) {
		for (MethodParameter parameter : methodInformation.getParameters()) {
			// The uuid depends only on the parameter name and the generator, which is what lets
			// recreatePath match suggestions by uuid.
			String uuid = uuidGenerator.generateWithKey(parameter.getName());
			Value value = getValueSuggested(uuid, valuesSuggested);
			// Without a suggestion the parameter gets a content-less, unfixed value of its
			// declared type. A matching suggestion is used as the very same object, not a copy.
			if (value == null) {
				value = new Value(getIxnevioType(parameter.getType()), null,
						parameter.getType(), parameter.getGenericType(), uuid, false);
			} else if (List.of(ARRAY, COLLECTION).contains(value.getIxnevioType())
					&& value.getSuggestedContent() != null) {
				// Array and collection suggestions with content get sequence expressions, and
				// their uuids, including nested ones, are registered with the generator.
				z3ContextManager.createSequenceValueExpressions(value);
				addIdsAlreadyUsed(value, uuidGenerator);
			}
			parameter.getParserStackValue().setRealValue(value);
		}
	}

	/**
	 * Walks nested suggested content depth-first; elements without CollectionContent or
	 * ArrayContent end the recursion. Array elements are taken from the content map's values.
	 */
	private void addIdsAlreadyUsed(Value value, UuidGenerator uuidGenerator) {
		Collection<Value> values = new ArrayList<>();
		uuidGenerator.addUuidUsed(value.getUuid());
		if (value.getSuggestedContent() instanceof CollectionContent collectionContent) {
			values = collectionContent.getValues();
		} else if (value.getSuggestedContent() instanceof ArrayContent arrayContent) {
			values = arrayContent.getValues().values();
		}
		values.forEach(v -> addIdsAlreadyUsed(v, uuidGenerator));
	}

	private Value getValueSuggested(String uuid, List<Value> valuesSuggested) {
		// Returns the first value with an equal uuid; values with a null uuid never match.
		return valuesSuggested.stream().filter(v -> uuid.equals(v.getUuid())).findFirst().orElse(null);
	}

	/**
	 * Forwards to the strategy when one exists and then raises the flag. A later create or
	 * getMethodWithPaths resets the flag, so a cancel issued before those calls has no lasting
	 * effect.
	 */
	public void cancel() {
		if (this.strategy != null) {
			this.strategy.cancel();
		}
		this.isCancelled = true;
	}

	private ClassModelCreationStrategy getClassModelCreationStrategy(ClassModelCreationStrategyType type) {
		// Any value other than MULTITHREADED, null included, selects the default strategy.
		if (type == MULTITHREADED) {
			return new MultiThreadedClassModelCreation();
		}
		return new DefaultClassModelCreation();
	}

}
