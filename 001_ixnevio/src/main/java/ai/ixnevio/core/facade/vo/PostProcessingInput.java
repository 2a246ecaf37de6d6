package ai.ixnevio.core.facade.vo;

import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PostProcessingInput {
    private String sourceCodePath;
    private File testFile;
    private List<String> failedTestCases;
    private List<String> todoAndSuccessTestCases;
    private TestInputParameters inputParameters;

}
