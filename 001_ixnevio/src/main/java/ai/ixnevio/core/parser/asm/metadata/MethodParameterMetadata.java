package ai.ixnevio.core.parser.asm.metadata;

import ai.ixnevio.core.parser.asm.analyzer.annotation.AnnotationInformation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A parameter of a method read from bytecode. The type and generic type are fixed when parsed; the
 * name is filled in later by MethodMetadataVisitor, and the annotations by the metadata extractor
 * cache. genericType is null when the parameter has no resolved generic.
 */
@Data
public class MethodParameterMetadata {
    private String name;
    private final String type;
    private final String genericType;
    private final List<AnnotationInformation> parameterAnnotations = new ArrayList<>();

    public MethodParameterMetadata(String type, String genericType) {
        this.type = type;
        this.genericType = genericType;
    }
}
