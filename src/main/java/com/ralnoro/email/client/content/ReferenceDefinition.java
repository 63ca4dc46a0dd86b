package com.ralnoro.email.client.content;

/**
 * One reference found in a custom expression template: its name, its default value, its type
 * (0 for a $$VAR_ reference, edited by picking a variable; 1 for a $$VAL_ reference, edited as
 * text), the whole marker text to replace, and the value the user gave. The value starts empty.
 */
public class ReferenceDefinition
{
   private String m_name = "";
   private String m_default_value = "";
   private int m_type = 0;
   private String m_string_to_substitute = null;
   private String m_value = "";

   public ReferenceDefinition(String name, String defaultValue, int type, String stringToSubstitute)
   {
      m_name = name;
      m_default_value = defaultValue;
      m_type = type;
      m_string_to_substitute = stringToSubstitute;
   }

   public String getName()
   {
      return m_name;
   }

   public String getDefaultValue()
   {
      return m_default_value;
   }

   public int getType()
   {
      return m_type;
   }

   public String getStringToSubstitute()
   {
      return m_string_to_substitute;
   }

   public String getValue()
   {
      return m_value;
   }

   public void setValue(String value)
   {
      m_value = value;
   }
}
