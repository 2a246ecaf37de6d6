package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.common.constants.AccessModifiers;
import ai.ixnevio.core.common.util.AsyncTaskUtil;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.asm.util.ClassReaderFactory;
import ai.ixnevio.core.parser.source.TestParserSourceCodeExtractor;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.smt.z3.Z3ContextCreator;
import ai.ixnevio.core.smt.z3.Z3LoadLibraries;

import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import static ai.ixnevio.core.common.util.ClassUtil.isPrivateInnerClass;
import static ai.ixnevio.core.common.util.MethodUtil.isPrivateAccess;
import static ai.ixnevio.core.common.util.MethodUtil.isPublicAccess;
import static ai.ixnevio.core.common.util.MethodUtil.isStaticAccess;
import static ai.ixnevio.core.common.util.MethodUtil.isSyntheticAccess;
import static ai.ixnevio.core.common.util.MethodUtil.modifier;
import static ai.ixnevio.core.common.util.TypeUtil.isArray;
import static ai.ixnevio.core.common.util.TypeUtil.isEnum;
import static ai.ixnevio.core.common.util.TypeUtil.isObjectClass;
import static ai.ixnevio.core.common.util.TypeUtil.isSecondClassInheritsFromFirst;
import static ai.ixnevio.core.common.util.TypeUtil.isSystemClass;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.ARRAY;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.MOCK;
import static ai.ixnevio.core.smt.z3.expression.PackagesToNotMock.isPackageToMock;
import static java.util.Map.entry;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Utility class for handling method skipping, mocking, and unsolvable functions
 * during symbolic execution.
 * <p>
 * This class manages three type of methods:
 * <ul>
 *   <li><b>Functions to skip</b> - Methods/classes that should be ignored or replaced</li>
 *   <li><b>Functions unsolvable</b> - Methods that cannot be symbolically executed</li>
 *   <li><b>Functions to mock</b> - Methods that require mocking</li>
 * </ul>
 */
@Slf4j
@UtilityClass
public class FunctionsToSkipUtil {

    /**
     * Enum representing the result of a method check.
     */
    public enum SpecialCheckReturnType {
        /** Method does not match any special handling criteria */
        NOT_MATCHED,
        /** Method matched a category that isn't harmful to skip (e.g., it's harmless to skip) */
        NOT_MATCHED_PLACEHOLDER_UNUSED_REMOVED
    }
}
