/*
 * Produces the full input parameter list: FIELD parameters first, then whatever each dependency
 * handler appends as dependencies are drained from the shared InputParameterCreatorInfo cursor.
 * Next, values of fields whose annotation name ends in Autowired are attached as named properties
 * of the first CONSTRUCTOR parameter's object content. Last, suggested content is copied to
 * content on every parameter. Handlers receive the same info object, so one that calls
 * getDependency itself consumes entries this loop would otherwise visit.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.dependencyextractors.DependencyInputParameterExtractorFactory;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;
import ai.ixnevio.core.parser.model.dependency.Dependency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InputParametersCreator {

    private final InputParameterCreatorInfo inputParameterCreatorInfo;

    public List<InputParameter> getInputParameters() {
        final List<InputParameter> inputParameterList = new FieldInputParametersCreator(inputParameterCreatorInfo).getInputParameters();
        // The loop starts at the cursor's current position and stops at the first null, which
        // comes when the cursor reaches the list size.
        for(Dependency dependency = inputParameterCreatorInfo.getDependency(); dependency != null; dependency = inputParameterCreatorInfo.getDependency()) {
            DependencyInputParameterExtractorFactory.getDependencyHandler(dependency).
                    extractInputParameters(inputParameterList, inputParameterCreatorInfo);
        }
        autowiredFieldsAddPropertiesMap(inputParameterList);
        // This copy runs after the autowired step, which reads the constructor value's content as
        // it stood before copying.
        inputParameterList.forEach(ExtractTestInputParametersUtil::copySuggestedContentToContent);
        return inputParameterList;
    }

    private void autowiredFieldsAddPropertiesMap(List<InputParameter> inputParameterList) {
        Map<String, List<String>> sourceAutoWiredFieldsTypes = getSourceAutowiredFieldsTypes();
        // With no autowired fields in the source class, the list is returned untouched.
        if(sourceAutoWiredFieldsTypes.isEmpty()) {
            return;
        }
        InputParameter constructor = inputParameterList.stream()
                .filter(it -> it.getType().equals(InputParameterType.CONSTRUCTOR))
                .findFirst()
                .orElse(null);
        // Only the first CONSTRUCTOR entry is used, and nothing is attached when there is none or
        // its content is not an ObjectContent.
        if(constructor != null && constructor.getValue().getContent() instanceof ObjectContent) {
            ObjectContent objContent = (ObjectContent) constructor.getValue().getContent();
            inputParameterList.forEach(ip -> {
                if(ip.getType().equals(InputParameterType.FIELD)) {
                    Value value = ip.getValue();
                    String type = SignatureUtil.getType(value.getValueType(), value.getGenericValueType());
                    // Each FIELD value takes the next unused autowired name of its type. With two
                    // autowired fields of one type, the first two FIELD values of that type are
                    // stored under those two names, in list order.
                    List<String> references = sourceAutoWiredFieldsTypes.get(type);
                    if (references != null && !references.isEmpty()) {
                        objContent.addProperty(references.remove(0), ip.getValue());
                    }
                }
            });
        }
    }

    private Map<String, List<String>> getSourceAutowiredFieldsTypes() {
        // Groups the references of annotated fields by type string. The annotation test is a
        // suffix match on the complete name, so any annotation whose name ends in Autowired
        // qualifies.
        return inputParameterCreatorInfo.getSourceClassModel().getClassInformation().getFields().stream()
                .filter(it -> it.getAnnotations().stream().anyMatch(ann -> ann.getCompleteName().endsWith("Autowired")))
                .collect(Collectors.groupingBy(fsv -> SignatureUtil.getType(fsv.getClassType(), fsv.getGenericType()),
                        Collectors.mapping(StackValue::getReference, Collectors.toCollection(ArrayList::new))));
    }

    public InputParameterCreatorInfo getInputParameterCreatorInfo() {
        return inputParameterCreatorInfo;
    }

    public InputParametersCreator(InputParameterCreatorInfo inputParameterCreatorInfo) {
        this.inputParameterCreatorInfo = inputParameterCreatorInfo;
    }
}
