package com.pelvinix.xmlpipeline.deployers.inline;

/** Indicies of the code fragments within a CodeGen object. */
public interface    Constants {

    /** Index for the Declare fragment. */
    int DECLARE_IDX       = 0;
    /** Index for the Create fragment. */
    int CREATE_IDX        = 1;
    /** Index for the SetParms fragment. */
    int SETPARMS_IDX      = 2;
    /** Index for the Start fragment. */
    int START_IDX         = 3;
    /** Index for the Finish fragment. */
    int FINISH_IDX        = 4;
    /** Index for the Cleanup fragment. */
    int CLEANUP_IDX       = 5;
    /** Index for the CloseSource fragment. */
    int CLOSE_SOURCE_IDX  = 6;
    /** Index for the CloseResult fragment. */
    int CLOSE_RESULT_IDX  = 7;
   /** Index for the CreateSource fragment. */
    int CREATE_SOURCE_IDX = 8;
   /** Index for the CreateResult fragment. */
   int CREATE_RESULT_IDX = 9;
    /** The last fragment index. */
    int LAST_FRAGMENT_IDX = 10;
}
