/*
 * Handles an object that is one item of an array returned by a reflection call. Writing emits the
 * variables for the array-returning call under the array's uuid, then a
 * VariableArrayItemFromEvalYAML whose value is "ELEMENT <arrayUuid> <index>". Reading parses that
 * string and looks up the translated array value in the context's value translator. So the array
 * variable has to be translated before the item. Reading also overwrites the target of the shared
 * array call content with the item type plus "[]".
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayReturnItemReflectionCallContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.yaml.variables.VariableArrayItemFromEvalYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableArrayItemFromReflectionCreator implements VariableCreator {

    @Override
    public boolean apply(TranslatorContext context, Value value) {
        return value.getIxnevioType() == IxnevioType.OBJECT &&
                value.getContent() instanceof ArrayReturnItemReflectionCallContent;
    }

    @Override
    public boolean apply(TranslatorContext context, VariableYAML variable) {
        // A variable that the context recorded as added as a string is never treated as an array
        // item, whatever its YAML class.
        if (context.wasVariableAddedAsString(variable.getName())) {
            return false;
        }
        return variable instanceof VariableArrayItemFromEvalYAML;
    }

    @Override
    public List<VariableYAML> toVariable(TranslatorContext context, Value value) {

        context.getImportsHandler().add(value.getValueType());

        // The cast relies on apply having already matched ArrayReturnItemReflectionCallContent.
        ArrayReturnItemReflectionCallContent content = (ArrayReturnItemReflectionCallContent) value.getContent();
        MethodReturnContentFromValue arrayContentFromReflection = content.getArrayReturnReflectionCallContent();

        //first, need to declare the array reflection call

        Value arrayValue = new Value(
                IxnevioType.OBJECT,
                arrayContentFromReflection,
                arrayContentFromReflection.getTarget(),
                null,
                content.getArrayUuid(),
                false
        );
        // The array call is translated through the shared VariableCreators as an ordinary OBJECT
        // value typed by the call target, so its variables come before the item in the returned
        // list.
        List<VariableYAML> arrayVariable = VariableCreators.getInstance().toVariable(context, arrayValue);

        //then, we create the ArrayItemFromEvalYAML

        String valueStr = String.format("ELEMENT %s %s",
                content.getArrayUuid(),
                content.getIndex()
        );

        return CollectionsUtil.joinLists(arrayVariable, List.of(new VariableArrayItemFromEvalYAML(value.getUuid(), valueStr)));
    }

    @Override
    public List<UuidTypePair> toUuidTypePair(TranslatorContext context, VariableYAML v) {
        return Collections.emptyList();
    }

    @Override
    public Value toValue(TranslatorContext context, VariableYAML variableYAML) {

        String uuid = variableYAML.getName();

        // Both groups are greedy, so the split happens at the last whitespace: "ELEMENT a1 3"
        // gives array uuid "a1" and index 3. A non-integer index makes parseInt throw
        // NumberFormatException.
        final String regex = "^ELEMENT\\s(.*)\\s(.*)$";
        final Pattern pattern = Pattern.compile(regex);
        String arrayItemElementExpression = variableYAML.getValue().toString();
        Matcher matcher = pattern.matcher(arrayItemElementExpression);

        if (matcher.matches()) {
            CachedValueTranslator valueTranslator = context.getValueTranslator();

            String arrayUuid = matcher.group(1);
            Value arrayValue = valueTranslator.getValue(arrayUuid);

            // A missing array value, or one whose content is not a method return, ends in the
            // IllegalArgumentException below.
            if (arrayValue != null && arrayValue.getContent() instanceof MethodReturnContentFromValue methodReturnContentFromValue) {

                ArrayReturnItemReflectionCallContent arrayItemReflectionContent =
                        new ArrayReturnItemReflectionCallContent(arrayUuid, methodReturnContentFromValue, Integer.parseInt(matcher.group(2)));

                // The item's class is read from the uuid/type cache under the item's own uuid;
                // this creator adds no pairs to that cache.
                UuidTypePair uuidTypePair = context.getUuidTypeCache().get(uuid);

                //set the array call target to the array type of the item type
                methodReturnContentFromValue.setTarget(uuidTypePair.getFullClassName() + "[]");

                return new Value(
                        IxnevioType.OBJECT,
                        arrayItemReflectionContent,
                        uuidTypePair.getFullClassName(),
                        null,
                        uuid,
                        false
                );
            } else {
                throw new IllegalArgumentException("arrayValue not found with uuid " + arrayUuid);
            }
        } else {
            // Raised when the value text does not match the ELEMENT pattern.
            throw new IllegalArgumentException("Could not get the array item element expression from " + arrayItemElementExpression);
        }
    }
}
