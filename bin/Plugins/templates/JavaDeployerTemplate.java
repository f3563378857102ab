//% Template of the file that JavaDeployer -inline No writes; ClassGen fills it in.
//% %allClasses% puts the pipeline's class there, left open, followed by the classes of the
//% pipelines it includes; the last line closes the pipeline's class around them.
%package%

import com.pelvinix.xmlpipeline.runtime.*;

// This file was automatically generated from:
// %sourcePipeline%
//
// The following directories and jars must be in your classpath:
// %jars%

%allClasses%
}
