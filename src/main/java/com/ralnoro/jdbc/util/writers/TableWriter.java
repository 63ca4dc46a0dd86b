/*
 * Contract shared by the writers: export a JTable's rows, either all of them or only the selected
 * ones, under a title, throwing on failure.
 */
package com.ralnoro.jdbc.util.writers;

import javax.swing.JTable;

public interface TableWriter 
{
	public void writeAllRows(String title, JTable table) throws Exception;
	public void writeSelectedRows(String title, JTable table) throws Exception;
}
