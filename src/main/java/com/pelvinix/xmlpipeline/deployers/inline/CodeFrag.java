package com.pelvinix.xmlpipeline.deployers.inline;

/************************************************
 * This abstract class represents a fragment of code.
 *
 ************************************************/
public abstract class CodeFrag{

    /*******************************
     * Writes the code of this fragment.
     *
     *******************************/
    public abstract void emitFragment();

   /**
    * Marker type for fragments that emit declarations.
    */
   public abstract static class DeclareFrag extends CodeFrag {
   }

}
