package com.ralnoro.email.client.config;

import com.ralnoro.email.client.TableSorter;

import java.util.Vector;

/**
 * A TableSorter over the advanced server properties. Methods that take a displayed row map the
 * view row to the model row first; the "At" methods and getTotalRowCount index the list of all
 * properties and pass straight through.
 */
public class PropertyTableSorter extends TableSorter
{
	private static final long serialVersionUID = 1L;

	private PropertiesParameterModel m_pmodel = null;

	public PropertyTableSorter(PropertiesParameterModel model)
	{
		super(model);
		m_pmodel = model;
	}

	public void refresh()
	{
		m_pmodel.refresh();
	}

	public void displaySelectedGroup(String group)
	{
		m_pmodel.displaySelectedGroup(group);
	}

	public boolean addProperty(String name)
	{
		return m_pmodel.addProperty(name);
	}

	/**
	 * The row is only used for the deleted event; a row past the end is passed on unchanged.
	 */
	public boolean deleteProperty(String name, int row)
	{
		int mrow = (row >= 0 && row < getRowCount()) ? modelIndex(row) : row;
		return m_pmodel.deleteProperty(name, mrow);
	}

	// all-properties indexing

	public int getTotalRowCount()
	{
		return m_pmodel.getTotalRowCount();
	}

	public String getPropertyNameAt(int row)
	{
		return m_pmodel.getPropertyNameAt(row);
	}

	public String getPropertyValueAt(int row)
	{
		return m_pmodel.getPropertyValueAt(row);
	}

	public String getDefaultValueAt(int row)
	{
		return m_pmodel.getDefaultValAt(row);
	}

	// displayed-row indexing

	public String getPropertyName(int row)
	{
		return m_pmodel.getPropertyName(modelIndex(row));
	}

	public String getDefaultValue(int row)
	{
		return m_pmodel.getDefaultVal(modelIndex(row));
	}

	public Vector getChoices(int row)
	{
		return m_pmodel.getChoices(modelIndex(row));
	}

	public int getMax(int row)
	{
		return m_pmodel.getMax(modelIndex(row));
	}

	public int getMin(int row)
	{
		return m_pmodel.getMin(modelIndex(row));
	}

	public boolean isBooleanOverrideValue(int row)
	{
		return m_pmodel.isBooleanOverrideValue(modelIndex(row));
	}

	public boolean isBooleanValue(int row)
	{
		return m_pmodel.isBooleanValue(modelIndex(row));
	}

	public boolean isChoice(int row)
	{
		return m_pmodel.isChoice(modelIndex(row));
	}

	public boolean isChoiceEditable(int row)
	{
		return m_pmodel.isChoiceEditable(modelIndex(row));
	}

	public boolean isEmailAddressValue(int row)
	{
		return m_pmodel.isEmailAddressValue(modelIndex(row));
	}

	public boolean isIntegerValue(int row)
	{
		return m_pmodel.isIntegerValue(modelIndex(row));
	}

	public boolean isJDBCDriverValue(int row)
	{
		return m_pmodel.isJDBCDriverValue(modelIndex(row));
	}

	public boolean isPasswordValue(int row)
	{
		return m_pmodel.isPasswordValue(modelIndex(row));
	}

	public boolean isTableURIValue(int row)
	{
		return m_pmodel.isTableURIValue(modelIndex(row));
	}
}
