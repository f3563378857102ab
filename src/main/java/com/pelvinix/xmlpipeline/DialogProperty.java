/*
 * One setting shown in a deployer dialog, with a name, value, help text, type code, optional
 * choices, numeric id and its own ValidateResult, which AbstractDeployer folds into its combined
 * result.
 */
package com.pelvinix.xmlpipeline;

import com.ellefen.xmlconverter.utilities.Translate;

public class DialogProperty
{
	protected String m_name;
	protected String m_value;
	protected String m_help;
	protected int m_type;
	protected String[] m_choices;
	protected int m_id;
	protected ValidateResult m_validateResult;

	public DialogProperty(
		String name,
		String defaultValue,
		int type,
		String[] choices,
		int id,
		String help)
	{
		// A null name is rejected first; then only the dialog type codes are accepted, so
		// TYPE_NODE or an unknown code throws IllegalArgumentException.
		if (name == null)
		{
			throw new IllegalArgumentException(Translate.format("pp.dp.ArgException1"));
		}
		switch (type)
		{
			case DeployerProperty.TYPE_STRING :
			case DeployerProperty.TYPE_INT :
			case DeployerProperty.TYPE_URL :
			case DeployerProperty.TYPE_OUTPUT_URL :
			case DeployerProperty.TYPE_CHOICE :
			case DeployerProperty.TYPE_BOOLEAN :
			case DeployerProperty.TYPE_DIRECTORY :
			{
				m_name = name;
				m_value = defaultValue;
				m_type = type;
				m_choices = choices;
				m_id = id;
				m_help = help;
				m_validateResult = new ValidateResult();
				return;
			}
			default :
			{
				throw new IllegalArgumentException(Translate.format("pp.dp.ArgException2"));
			}
		}
	}

	public String getName()
	{
		return m_name;
	}

	public String getValue()
	{
		return m_value;
	}

	public String getHelp()
	{
		return m_help;
	}

	public int getType()
	{
		return m_type;
	}

	public String[] getChoices()
	{
		return m_choices;
	}

	public int getID()
	{
		return m_id;
	}

	public ValidateResult setValue(String newValue)
	{
		if (m_type == DeployerProperty.TYPE_BOOLEAN)
		{
			// Yes or True in any case becomes Yes, and anything else, empty included, becomes No;
			// a null value throws NullPointerException here.
			if (newValue.equalsIgnoreCase("Yes") || newValue.equalsIgnoreCase("True"))
			{
				newValue = "Yes";
			}
			else
			{
				newValue = "No";
			}
		}
		m_value = newValue;
		validate();
		return m_validateResult;
	}

	public void validate()
	{
		// The base check only clears the result; setValue and AbstractDeployer both call validate,
		// so an override decides what the stored result holds.
		m_validateResult.reset();
	}
}
