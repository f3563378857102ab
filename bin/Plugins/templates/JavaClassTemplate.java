//% Template of one pipeline class on the runtime library; ClassGen fills it in, once for the
//% pipeline (topLevel) and once for each pipeline it includes, which becomes a nested class.
//% The class of the pipeline is left open: JavaDeployerTemplate closes it after the nested ones.
%if topLevel
%public% class %class% extends AbstractPipeline
%endif
%if !topLevel
%public% static class %class% extends AbstractPipeline
%endif
{
	public static final String %declareExecProperties%;

	%declareAll%

%if topLevel
	public %class%() throws PipelineException
	{
		// The no-argument form creates its own manager, which close() below closes because the
		// top-level class owns it.
		this(new RuntimeManager());
	}

	public %class%(RuntimeManager manager) throws PipelineException
	{
		super("%class%", manager, %absoluteBaseURI%, "%runtimeVersion%");
		manager.setExecutionLog("%execLog%");
		manager.setProperty(%setExecProperties%);
		%registerCFS%
		build();
	}
%endif
%if !topLevel
	public %class%(String name, RuntimeManager manager, Environment parentEnvironment) throws PipelineException
	{
		super(name, manager);
		// A nested class shares its parent's manager, so it checks its runtime version here; the
		// top-level class passes the version to super instead.
		manager.checkVersion("%runtimeVersion%", this);
		setParentEnvironment(parentEnvironment);
		setRelativeURI(%relativeBaseURI%);
		build();
	}
%endif

	private void build() throws PipelineException
	{
		%newAll%
		%newPublicPorts%
		%connectAll%
	}

	public boolean init() throws Exception
	{
		%initAll%
		return true;
	}

	public void process() throws Exception
	{
		%processAll%
	}

	public void close()
	{
		%closeAll%
		super.close();
%if topLevel
		getManager().close();
%endif
	}
%if main

	public static void main(String[] args) throws Exception
	{
		%class% pipeline = new %class%();
		// close() runs even when go() throws, so the manager is closed too.
		try
		{
			pipeline.go();
		}
		finally
		{
			pipeline.close();
		}
	}
%endif
%if !topLevel
}
%endif
