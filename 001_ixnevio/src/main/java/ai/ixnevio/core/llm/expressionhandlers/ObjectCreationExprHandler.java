/*
 * Rebuilds a constructor call (new T(...)) for a generated method, and when the call creates the
 * class being generated, also brings the matching constructor into that class. The copy keeps the
 * original scope, type and anonymous body as clones. Each argument goes through the handler picked
 * by ExpressionHandlerFactory, and any statements that handler produces are placed ahead of the
 * rebuilt call. The constructor is found by resolving the call to its source declaration and
 * matching its signature string through LLMMethodCreator.
 */
package ai.ixnevio.core.llm.expressionhandlers;

import ai.ixnevio.core.llm.ExpressionHandlerFactory;
import ai.ixnevio.core.llm.LLMMethodCreator;
import ai.ixnevio.core.llm.data.ExpressionMetadata;
import ai.ixnevio.core.llm.util.ExpressionHandlerUtil;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserConstructorDeclaration;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@EqualsAndHashCode(callSuper = false)
@Slf4j
@RequiredArgsConstructor
public class ObjectCreationExprHandler extends AbstractExpressionHandler {

  private final ObjectCreationExpr objectCreationExpr;

  @Override
  public List<Node> handleExpression(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode,
      LLMMethodCreator llmMethodCreator) {

    final List<Node> statementList = new ArrayList<>();

    final var newObjectCreationExpr = new ObjectCreationExpr();

    objectCreationExpr.getScope().ifPresent(scope-> newObjectCreationExpr.setScope(scope.clone()));

    newObjectCreationExpr.setType(objectCreationExpr.getType().clone());

    objectCreationExpr.getAnonymousClassBody().ifPresent(body -> {
      final NodeList<BodyDeclaration<?>> newBody = new NodeList<>();
      body.forEach(member -> newBody.add(member.clone()));
      newObjectCreationExpr.setAnonymousClassBody(newBody);
    });

    final NodeList<Expression> arguments = new NodeList<>();

    // Arguments that only get the default handler are cloned as is. For any other argument,
    // statement output goes to statementList and expression output becomes arguments, so one
    // argument may yield several nodes or none.
    objectCreationExpr.getArguments().forEach(node -> {
      AbstractExpressionHandler exprHandler = ExpressionHandlerFactory.getExpressionHandler(node);
      if (exprHandler instanceof DefaultExpressionHandler) {
        arguments.add(node.clone());
      } else {
        exprHandler.handleExpression(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator).forEach(resultNode -> {
          if (resultNode instanceof Statement stmt)
            statementList.add(stmt);
          else if(resultNode instanceof Expression resultExpr) {
            // Detached from whatever parent the handler gave it, so the new argument list becomes
            // its owner.
            resultExpr.setParentNode(null);
            arguments.add(resultExpr);
          }
        });
      }
    });

    newObjectCreationExpr.setArguments(arguments);

    statementList.add(newObjectCreationExpr);

    // Runs after the list is complete; anything it produces is added to the class node, not
    // returned.
    handleIfConstructor(branchExpressionList, expressionMetadata, parentNode, llmMethodCreator);

    return statementList;
  }

  private void handleIfConstructor(List<BranchExpression> branchExpressionList, ExpressionMetadata expressionMetadata, Node parentNode,
      LLMMethodCreator llmMethodCreator) {

    // Only a call that creates the creator's own class type is considered. A missing constructor
    // or a missing enclosing class node ends the step quietly.
    if (objectCreationExpr.getTypeAsString().equals(llmMethodCreator.getClassOrInterfaceType())) {
      final var constructorDeclaration = llmMethodCreator.getConstructorDecl(getDeclaration());

      if (constructorDeclaration != null) {
        TypeDeclaration<?> classNode = ExpressionHandlerUtil.findClassNode(parentNode);
        if(classNode != null){
          // Only ConstructorDeclaration results become class members; any other output is dropped.
          ExpressionHandlerFactory.getExpressionHandler(constructorDeclaration).handleExpression(branchExpressionList, expressionMetadata, classNode, llmMethodCreator).forEach(node -> {
            if(node instanceof ConstructorDeclaration addedConstructor)
              classNode.addMember(addedConstructor);
          });
        }
      }
    }
  }

  private String getDeclaration(){
    try{
      // Signature without modifiers or throws clause, e.g. Point(int x, int y). Returns null when
      // resolution fails (logged) or when the constructor does not come from parsed source.
      if(!(objectCreationExpr.resolve() instanceof JavaParserConstructorDeclaration<?> jpcd))
        return null;
      return jpcd.getWrappedNode().getDeclarationAsString(false, false);
    }catch(Exception ex){
      log.warn("Exception while getting parameters for method: ", ex);
    }
    return null;
  }

}
