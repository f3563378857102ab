/*
 * Hands out Java identifiers that are unique within one set by appending "_2", "_3" and so on to
 * repeated seeds. Names registered through add are only checked for duplicates.
 */
package com.pelvinix.xmlpipeline.deployers;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.utilities.Identifiers;

import java.util.HashSet;

/************************************************
 * This class keeps track of variable names during
 * generation of java code.
 *
 ************************************************/
public class VariableNameSet
{

    HashSet m_set;

    public VariableNameSet()
   {
      m_set = new HashSet();
   }

   /**
    * Copies the names, so names taken later in either set do not affect the other.
    */
   public VariableNameSet( VariableNameSet theOther )
   {
      m_set = new HashSet(theOther.m_set);
   }

   public String getUniqueName( String seed )
   {
      String varName = Identifiers.makeValidIdentifier( seed );

      // Replace the leading 'C' of these prefixes with a lower-case 'c'
      if ( varName.startsWith( "ConvertToXML" ) |
           varName.startsWith( "ConvertFromXML" ) )
         varName = "c" + varName.substring(1);

      // With "edge" already taken, the loop tries "edge_2", finds it free and returns it; the next
      // call yields "edge_3".
      if ( m_set.contains( varName ) ) {
         int i;
         for(i=2; m_set.contains( varName + "_" + i ); ++i){}
         varName += "_" + i;
      }
      m_set.add( varName );
      return varName;
   }

   public void add( String name )
   {
      // Unlike getUniqueName, a duplicate is an error rather than being renamed.
      if ( m_set.contains(name) )
         throw new RuntimeException( Translate.format("pp.vn.Already", name) );

      m_set.add( name );
   }

}
