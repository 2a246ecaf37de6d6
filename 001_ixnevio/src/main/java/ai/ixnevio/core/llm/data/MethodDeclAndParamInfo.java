/*
 * Pairs a JavaParser method declaration with a list of parameter type strings, using
 * Lombok-generated accessors and an all-arguments constructor.
 */
package ai.ixnevio.core.llm.data;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MethodDeclAndParamInfo {
    MethodDeclaration methodDeclaration;
    List<String> paramTypes;
}
