/*
 * Swing table model that shows a vector of AspParameter objects as rows and lets every cell be
 * edited in place. refresh copies the given elements into the model's own row vector and notifies
 * listeners. getValueAt and setValueAt then read and write the shared AspParameter objects by
 * column. The isAdmin flag picks the column set: admins get five columns with column 4 as the
 * password flag, and other users get six, with column 4 as the address flag and column 5 as the
 * WAP URL flag.
 */
package com.ralnoro.email.client.asp;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.asp.AspParameter;

import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 *  Table model for the ASP parameter collection.
 */
public class ParameterModel
    extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	/**
	 * The rows actually shown. They are the same AspParameter objects as in the given vector, so
	 * cell edits change those objects directly.
	 */
	private Vector m_items = new Vector();
  /**
   * The vector last passed in; only dump reads it.
   */
  private Vector parameters = null;
  private Properties m_props = EmailServerClientUtils.getProperties();
  private boolean isAdmin = false;

  public ParameterModel( Vector parms, boolean isAdmin ) {
    parameters = parms;
    this.isAdmin = isAdmin;
    refresh( parms );
  }

  public void refresh( Vector parms ) {
    parameters = parms;
    resetTableModel();
    // The rows are cleared before copying so repeated refreshes don't duplicate them. The change
    // event fires last so the table redraws from the finished list.
    populateTableModel( parms );
    fireTableDataChanged();
  }

  /**
   *  quick clear of vector
   */
  public void resetTableModel() {
    m_items.clear();
  }

  /**
   *  Add the contents of the parameters vector to table model
   */
  public void populateTableModel( Vector parms ) {
    try {
      if ( parms != null ) {
        if ( parms.size() > 0) {
          for ( int j = 0; j < parms.size(); j++ ) {
            // An element that is not an AspParameter throws here; the exception is printed,
            // earlier elements stay in the model and later ones are skipped.
            AspParameter p = (AspParameter) parms.get( j );
            m_items.add( p );
          }
        }
      }
    }
    catch ( Exception e ) {
      System.out.println( e );
    }
  }

  public int getColumnCount() {
    if ( isAdmin == true ) { return 5; }
    else { return 6; }
  }

  public int getRowCount() {
    return m_items.size();
  }

  public String getColumnName( int col ) {
    switch ( col ) {
      case 0:
        return m_props.getProperty( "HttpParm.txt" );
      case 1:
        return m_props.getProperty( "LabelHeader.txt" );
      case 2:
        return m_props.getProperty( "DefValHeader.txt" );
      case 3:
        return m_props.getProperty( "ParmRequired.txt" );
      case 4:
        if ( isAdmin == true ) {
          return m_props.getProperty( "PasswordHeader.txt" );
        } else {
          return m_props.getProperty( "Address.txt" );
        }
      case 5:
        return "WAP URL";
    }
    return "";
  }

  public void setValueAt( Object value, int row, int col ) {
    // Columns 0 to 2 store the value's string form, and columns 3 to 5 cast it to Boolean, so a
    // non-Boolean value there throws ClassCastException. An unknown column changes nothing but
    // still fires the update.
    AspParameter item = (AspParameter) m_items.get( row );
    switch ( col ) {
      case 0:
        item.setName( value.toString() );
        break;
      case 1:
        item.setLabel( value.toString() );
      	break;
      case 2:
        item.setDefaultValue( value.toString() );
      	break;
      case 3:
			System.out.println( value );  
			System.out.println( value.getClass() );
			Boolean b = (Boolean)value;
			item.setIsRequired( b );
        break;
      case 4:
        Boolean b2 = (Boolean)value;
        if ( isAdmin == true ) {
          item.setIsPassword( b2 );
        } else {
          item.setIsAddressVar( b2 );
        }
        break;
      case 5:
        Boolean b3 = (Boolean)value;
        item.setIsWapUrl( b3 );
        break;
    }
    fireTableCellUpdated( row, col );
  }

  public Object getValueAt( int row, int col ) {
    AspParameter item = (AspParameter) m_items.get( row );
    switch ( col ) {
      case 0:
        return item.getName();
      case 1:
        return item.getLabel();
      case 2:
        return item.getDefaultValue();
      case 3:
        // The flag columns return Boolean objects, the same type setValueAt casts to when the
        // value comes back.
        return new Boolean( item.isRequired() );
      case 4:
        if ( isAdmin == true ) {
          return new Boolean( item.isPassword() );
        } else {
          return new Boolean( item.isAddressVar() );
        }
      case 5:
        return new Boolean( item.isWapUrl() );
    }
    // Columns outside 0 to 5 read as an empty string.
    return "";
  }

  public Object getObjectAt( int row ) {
    return m_items.get( row );
  }

  public boolean isCellEditable( int row, int col ) {
    return true;
  }

  public void clear() {
    m_items.clear();
  }

  public Vector getParameters() {
    // Returns the model's own row vector rather than the vector passed in, so callers see later
    // refreshes and clears.
    return m_items;
  }

  public void dump() {
    // Prints the vector last passed to refresh, not the model's rows, and leaves out the WAP URL
    // flag.
    if ( parameters != null ) {
      try {
        if ( parameters.size() > 0) {
          for ( int j = 0; j < parameters.size(); j++ ) {
            AspParameter p = (AspParameter) parameters.get( j );
            System.out.println( "Label : " + p.getLabel() );
            System.out.println( "DefaultValue : " + p.getDefaultValue() );
            System.out.println( "Name : " + p.getName() );
            System.out.println( "Required : " + p.isRequired() );
            if ( isAdmin == true ) {
              System.out.println( "Password : " + p.isPassword() );
            } else {
              System.out.println( "AddressVar : " + p.isAddressVar() );
            }
          }
        }
      }
      catch ( Exception e ) {
        System.out.println( e );
      }
    }
  }

}
