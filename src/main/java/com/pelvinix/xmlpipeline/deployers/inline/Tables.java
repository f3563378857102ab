/*
 * Decides how data moves between two linked pipeline nodes and builds the edge object that carries
 * it. Integer constants number the sink input ports (0 to 25) and the source output ports (0 to
 * 16), and byte constants name the kinds of edge representation. The three-level edgeTable maps an
 * implementation (_JAVA or _DNET), a source output port and a sink input port to one of those
 * kinds, and it is filled by the static blocks when the class loads. createEdge asks both nodes
 * for their port types, reads the matching cell, and then either constructs an edge or throws
 * InlineUnsupportedException.
 */
package com.pelvinix.xmlpipeline.deployers.inline;

import com.ellefen.xmlconverter.utilities.Translate;
import com.pelvinix.xmlpipeline.PipelineNode;
import com.pelvinix.xmlpipeline.deployers.inline.edge.ByteArrayEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.DOMEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.EdgeGen;
import com.pelvinix.xmlpipeline.deployers.inline.edge.OutputStreamEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.PipelineOutputEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.SAXEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.StringEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.TempFileEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.TinyTreeEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XQSequenceEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlReaderEdge;
import com.pelvinix.xmlpipeline.deployers.inline.edge.XmlWriterEdge;
import com.pelvinix.xmlpipeline.deployers.inline.node.NodeGen;

/**
 * Define constants, enums, and tables
 */
public class Tables {

    // possible input ports
    static final public int IN_CONVTO = 0;
    static final public int IN_CONVFROM = 1;
    static final public int IN_SAXON_XSL_CTXT = 2;
    static final public int IN_SAXON_XSL_NODE_PARM = 3;
    static final public int IN_SAXON_XSL_TEXT_PARM = 4;
    static final public int IN_BUILTIN_XSL_CTXT = 5;
    static final public int IN_BUILTIN_XSL_NODE_PARM = 6;
    static final public int IN_BUILTIN_XSL_TEXT_PARM = 7;
    static final public int IN_SAXON_XQ_CTXT = 8;
    static final public int IN_SAXON_XQ_NODE_PARM = 9;
    static final public int IN_SAXON_XQ_TEXT_PARM = 10;
    static final public int IN_DDXQ_CTXT = 11;
    static final public int IN_DDXQ_NODE_PARM = 12;
    static final public int IN_DDXQ_TEXT_PARM = 13;
    static final public int IN_SAXON_VAL = 14;
    static final public int IN_BUILTIN_VAL = 15;
    static final public int IN_DDXQ_VAL = 16;
    static final public int IN_PIPEOUTPUT = 17;
    static final public int IN_STOP = 18;
    static final public int IN_WARN = 19;
    static final public int IN_PARSE = 20;
    static final public int IN_SERIALIZE = 21;
    static final public int IN_FO_RENDERX = 22;
    static final public int IN_CHOOSE = 23;
    static final public int IN_PIPELINE = 24;
    /**
     * Input port numbers run from 0 to 25 with no gaps and serve as column indexes into each
     * edgeTable row, so every row holds 26 entries in this order. Adding a port means adding a
     * column to every row, including unsupported_node.
     */
    static final public int IN_FO_APACHE = 25;

    // possible output ports
    static final public int OUT_NONE = 0;
    static final public int OUT_CONVTO = 1;
    static final public int OUT_CONVFROM = 2;
    static final public int OUT_SAXON_XSL= 3;
    static final public int OUT_BUILTIN_XSL = 4;
    static final public int OUT_SAXON_XQ = 5;
    static final public int OUT_DDXQ = 6;
    static final public int OUT_SAXON_VAL = 7;
    static final public int OUT_BUILTIN_VAL = 8;
    static final public int OUT_DDXQ_VAL = 9;
    static final public int OUT_PIPEINPUT = 10;
    static final public int OUT_PIPELINE = 11;
    static final public int OUT_FO = 12;
    static final public int OUT_WARN = 13;
    static final public int OUT_PARSE = 14;
    static final public int OUT_SERIALIZE = 15;
    /**
     * Output port numbers run from 0 to 16 and index the second level of edgeTable. OUT_LAST, one
     * past the highest, sizes that level, so a new output port has to fit below it and OUT_LAST
     * has to grow with it.
     */
    static final public int OUT_CHOOSE = 16;
    
    // placeholder for last value
    static final private int OUT_LAST = 17;
    
    // possible data representations on an edge
    static final byte EDGE_UNKNOWN = 0;
    static final byte EDGE_DOM = 1;
    /**
     * createEdge's switch needs these values to be distinct bytes, but they need not be
     * contiguous. EDGE_DOM_NET and EDGE_TMPFILE_STRM lie outside the 0 to 30 run of the others.
     */
    static final byte EDGE_DOM_NET = 65;
    static final byte EDGE_FILE	   = 2;
    static final byte EDGE_FILE_INPUT = 3;
    static final byte EDGE_FILE_OUTPUT = 4;
    static final byte EDGE_IN_STRM     = 5;
    static final byte EDGE_OUT_STRM    = 6;
    static final byte EDGE_OUT_STRM_NET = 7;
    static final byte EDGE_PIPE_IN     = 8;
    static final byte EDGE_PIPE_OUT    = 9;
    static final byte EDGE_PIPE_OUT_NET = 10;
    static final byte EDGE_SAX         = 11;
    static final byte EDGE_STRING      = 12;
    static final byte EDGE_STR_NET     = 13;
    static final byte EDGE_STR_INPUT   = 14;
    static final byte EDGE_TMPFILE     = 15;
    static final byte EDGE_TMPFILE_STRM     = 66;
    static final byte EDGE_TMP_NET     = 16;
    static final byte EDGE_TINYTREE    = 17;
    static final byte EDGE_URL_INPUT   = 18;
    static final byte EDGE_URL_OUTPUT  = 19;
    static final byte EDGE_XMLRDR      = 20;
    static final byte EDGE_XMLRDR_NET  = 21;
    static final byte EDGE_XMLRDR_DOM  = 22;
    static final byte EDGE_XDM_DEST    = 23; 
    static final byte EDGE_XMLWTR      = 24;
    static final byte EDGE_XQSEQ      = 25;
    static final byte EDGE_XQSEQ_NET  = 26;
    /**
     * createEdge builds no edge for this kind, so a lookup that lands on a REUSE cell ends in the
     * internal-error exception thrown by unexpected.
     */
    static final byte EDGE_REUSE       = 27;
    static final byte EDGE_ILLOGICAL   = 28;  // doesn't make sense, type mismatch
    /**
     * Leads to InlineUnsupportedException naming only the source node. It fills unsupported_node
     * and most rows' warn, parse and serialize columns.
     */
    static final byte EDGE_LIBRARY     = 29;
    /**
     * Has no case label in createEdge, so it falls to the default branch. Every explicitly built
     * row uses it in the IN_STOP column (18).
     */
    static final byte EDGE_INTERNAL_ERR = 30;	// should never occur

    /**
     * First index into edgeTable. createEdge's language argument must be one of these two values,
     * because anything else is out of bounds for the two-slot array.
     */
    static final int _JAVA = 0;
    static final int _DNET = 1;

    /**
     * Indexed as edgeTable[language][source output port][sink input port]. Each cell holds one of
     * the EDGE_ constants.
     */
    static final byte [][][] edgeTable = new byte[2][][];
    static {
    	// The second-level arrays are created here, before the later static block, because static
    	// initialisers run in source order and the row assignments below write into these arrays.
    	edgeTable[_JAVA] = new byte[OUT_LAST][];
    	edgeTable[_DNET] = new byte[OUT_LAST][];
    }
    
    /**
     * A single 26-entry row of EDGE_LIBRARY, shared by every output port that has no inline
     * support. Since many slots point at this same array, changing one of its entries changes it
     * for all of them.
     */
    static final byte[] unsupported_node = new byte[] {
    	EDGE_LIBRARY,	// CONVTO
    	EDGE_LIBRARY,	// CONV_FROM
    	EDGE_LIBRARY,	// SAXON_XSL_CTXT
    	EDGE_LIBRARY,	// SAXON_XSL_NODE
    	EDGE_LIBRARY,	// SAXON_XSL_TEXT
    	EDGE_LIBRARY,	// BUILTIN_XSL_CTXT
    	EDGE_LIBRARY,	// BUILTIN_XSL_NODE
    	EDGE_LIBRARY,	// BUILTIN_XSL_TEXT
    	EDGE_LIBRARY,	// SAXON_XQ_CTXT
    	EDGE_LIBRARY,	// SAXON_XQ_NODE
    	EDGE_LIBRARY,	// SAXON_XQ_TEXT
    	EDGE_LIBRARY,	// DDXQ_CTXT
    	EDGE_LIBRARY,	// DDXQ_NODE
    	EDGE_LIBRARY,	// DDXQ_TEXT
    	EDGE_LIBRARY,	// SAXON_VAL
    	EDGE_LIBRARY,	// BUILTIN_VAL
    	EDGE_LIBRARY,	// DDXQ_VAL
    	EDGE_LIBRARY,	// PIPEOUTPUT
    	EDGE_LIBRARY,	// STOP
    	EDGE_LIBRARY,	// WARN
    	EDGE_LIBRARY,	// PARSE
    	EDGE_LIBRARY,   // SERIALIZE
    	EDGE_LIBRARY,	// FO_RENDERX
    	EDGE_LIBRARY,	// CHOOSE
    	EDGE_LIBRARY,    // NESTED PIPELINE
    	EDGE_LIBRARY     // FO_APACHE
     	};
    
    static {
      /*
       * the first dimension of this table is the implementation,
       * the second the output port of the source node,
       * the third the input port of the sink node
       */
    	edgeTable[_JAVA][OUT_CONVTO] = new byte[] {
    		EDGE_ILLOGICAL, EDGE_SAX,
    		EDGE_SAX, EDGE_TINYTREE, EDGE_STRING,
    		EDGE_SAX, EDGE_LIBRARY, EDGE_STRING,
    		EDGE_XMLRDR, EDGE_XMLRDR, EDGE_STRING,
    		EDGE_XMLRDR, EDGE_XMLRDR, EDGE_STRING,
    		EDGE_TMPFILE, EDGE_TMPFILE, EDGE_TMPFILE,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_ILLOGICAL, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_ILLOGICAL };
    	// _DNET rows line up with the _JAVA rows column for column but choose other kinds. For
    	// example, a CONVTO source feeding IN_SAXON_XSL_CTXT (column 2) gets EDGE_SAX under _JAVA
    	// but EDGE_XMLRDR_DOM here.
    	edgeTable[_DNET][OUT_CONVTO] = new byte[] {
    		EDGE_ILLOGICAL, EDGE_XMLRDR_NET,
    		EDGE_XMLRDR_DOM, EDGE_XMLRDR_DOM, EDGE_STR_NET,
    		EDGE_XMLRDR_NET, EDGE_TMP_NET, EDGE_STR_NET,
    		EDGE_XMLRDR_DOM, EDGE_XMLRDR_DOM, EDGE_STR_NET,
    		EDGE_XMLRDR_NET, EDGE_XMLRDR_NET, EDGE_STR_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_TMP_NET,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	// Apart from column 0 (EDGE_OUT_STRM) and the validator columns (temp file), a CONVFROM
    	// source feeds only the text-parameter columns 4, 7, 10 and 13 with EDGE_STRING. Its
    	// context and node-parameter columns are EDGE_ILLOGICAL.
    	edgeTable[_JAVA][OUT_CONVFROM] = new byte[] {
    		EDGE_OUT_STRM, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STRING,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STRING,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STRING,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STRING,
    		EDGE_TMPFILE, EDGE_TMPFILE, EDGE_TMPFILE,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_LIBRARY, EDGE_ILLOGICAL };
    	edgeTable[_DNET][OUT_CONVFROM] = new byte[] {
    		EDGE_OUT_STRM_NET, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STR_NET,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STR_NET,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STR_NET,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_STR_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_TMP_NET,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_INTERNAL_ERR, EDGE_ILLOGICAL, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	// Columns 5 to 7, the builtin XSL ports, hold EDGE_INTERNAL_ERR, so linking this source to
    	// them ends in createEdge's default branch.
    	edgeTable[_JAVA][OUT_SAXON_XSL] = new byte[] {
    		EDGE_OUT_STRM, EDGE_SAX,
    		EDGE_SAX, EDGE_TINYTREE, EDGE_STRING,
    		EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_TMPFILE, EDGE_TMPFILE, EDGE_STRING,
    		EDGE_TMPFILE, EDGE_TMPFILE, EDGE_STRING,
    		EDGE_TMPFILE, EDGE_TMPFILE, EDGE_TMPFILE,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_SAX, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_SAX };
    	// Every _DNET row also puts EDGE_INTERNAL_ERR in columns 22 and 25, where most _JAVA rows
    	// place EDGE_SAX, EDGE_REUSE or EDGE_ILLOGICAL.
    	edgeTable[_DNET][OUT_SAXON_XSL] = new byte[] {
    		EDGE_OUT_STRM_NET, EDGE_XMLWTR,
    		EDGE_XDM_DEST, EDGE_XDM_DEST, EDGE_STR_NET,
    		EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_XDM_DEST, EDGE_XDM_DEST, EDGE_STR_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_STR_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_TMP_NET,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	// This row mirrors the SAXON_XSL row. Here columns 2 to 4, the Saxon XSL ports, are
    	// internal errors, and several node and validator sinks get EDGE_TMPFILE_STRM, which
    	// occurs in no other row.
    	edgeTable[_JAVA][OUT_BUILTIN_XSL] = new byte[] {
    		EDGE_OUT_STRM, EDGE_SAX,
    		EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_SAX, EDGE_TMPFILE_STRM, EDGE_STRING,
    		EDGE_TMPFILE_STRM, EDGE_TMPFILE_STRM, EDGE_STRING,
    		EDGE_TMPFILE_STRM, EDGE_TMPFILE_STRM, EDGE_STRING,
    		EDGE_TMPFILE_STRM, EDGE_TMPFILE_STRM, EDGE_TMPFILE_STRM,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_SAX, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_SAX };
    	edgeTable[_DNET][OUT_BUILTIN_XSL] = new byte[] {
    		EDGE_OUT_STRM_NET, EDGE_XMLWTR,
    		EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_STR_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_STR_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_STR_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_TMP_NET,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	// Columns 11 to 13, the DDXQ ports, are internal errors for a Saxon XQ source. Its node
    	// results reach Saxon XQ context and node ports (8 and 9) as EDGE_XQSEQ.
    	edgeTable[_JAVA][OUT_SAXON_XQ] = new byte[] {
    		EDGE_OUT_STRM, EDGE_XMLRDR,
    		EDGE_SAX, EDGE_TINYTREE, EDGE_STRING,
    		EDGE_SAX, EDGE_TMPFILE, EDGE_STRING,
    		EDGE_XQSEQ, EDGE_XQSEQ, EDGE_STRING,
    		EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_TMPFILE, EDGE_TMPFILE, EDGE_TMPFILE,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_SAX, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_SAX };
    	edgeTable[_DNET][OUT_SAXON_XQ] = new byte[] {
    		EDGE_OUT_STRM_NET, EDGE_XMLWTR,
    		EDGE_DOM_NET, EDGE_XQSEQ_NET, EDGE_XQSEQ_NET,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_STR_NET,
    		EDGE_DOM_NET, EDGE_XQSEQ_NET, EDGE_XQSEQ_NET,
    		EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_TMP_NET, EDGE_TMP_NET, EDGE_TMP_NET,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	// This row is the reverse of the SAXON_XQ row: columns 8 to 10 are internal errors, and
    	// DDXQ context and node ports (11 and 12) get EDGE_XQSEQ. Column 6 is the only EDGE_DOM
    	// cell in the table.
    	edgeTable[_JAVA][OUT_DDXQ] = new byte[] {
    		EDGE_OUT_STRM, EDGE_XMLRDR,
    		EDGE_SAX, EDGE_TINYTREE, EDGE_STRING,
    		EDGE_SAX, EDGE_DOM, EDGE_STRING,
    		EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_XQSEQ, EDGE_XQSEQ, EDGE_STRING,
    		EDGE_TMPFILE, EDGE_TMPFILE, EDGE_TMPFILE,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_SAX, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_SAX };
    	// DDXQ output has no _DNET support, so every sink port resolves to EDGE_LIBRARY.
    	edgeTable[_DNET][OUT_DDXQ] = unsupported_node;
    	// Validator sources are mostly EDGE_REUSE. Here columns 15 and 16 are internal errors,
    	// while the BUILTIN_VAL row below instead marks columns 14 and 16.
    	edgeTable[_JAVA][OUT_SAXON_VAL] = new byte[] {
    		EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_REUSE, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_REUSE };
    	edgeTable[_DNET][OUT_SAXON_VAL] = new byte[] {
    		EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_INTERNAL_ERR, EDGE_INTERNAL_ERR,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	edgeTable[_JAVA][OUT_BUILTIN_VAL] = new byte[] {
    		EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_INTERNAL_ERR, EDGE_REUSE, EDGE_INTERNAL_ERR,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_REUSE, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_REUSE };
    	edgeTable[_DNET][OUT_BUILTIN_VAL] = new byte[] {
    		EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_INTERNAL_ERR, EDGE_REUSE, EDGE_INTERNAL_ERR,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	// A pipeline input source is EDGE_REUSE for every transform and validator column from 0 to
    	// 16, including the validator columns that the validator rows partly refuse.
    	edgeTable[_JAVA][OUT_PIPEINPUT] = new byte[] {
    		EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_REUSE, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_REUSE };
    	edgeTable[_DNET][OUT_PIPEINPUT] = new byte[] {
    		EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_REUSE, EDGE_REUSE, EDGE_REUSE,
    		EDGE_PIPE_OUT_NET, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_INTERNAL_ERR };
    	// FO output is EDGE_ILLOGICAL for nearly every port. Column 17 gets EDGE_PIPE_OUT, column
    	// 18 is an internal error, and columns 19 to 21 and 24 are EDGE_LIBRARY.
    	edgeTable[_JAVA][OUT_FO] = new byte[] {
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_ILLOGICAL,
    		EDGE_PIPE_OUT, EDGE_INTERNAL_ERR, EDGE_LIBRARY, EDGE_LIBRARY, EDGE_LIBRARY,
    		EDGE_ILLOGICAL, EDGE_ILLOGICAL, EDGE_LIBRARY, EDGE_ILLOGICAL };
    	// After these assignments, every output port from 0 to 16 has a row for both
    	// implementations, so no edgeTable slot is left null. The ports set below all share
    	// unsupported_node.
    	edgeTable[_JAVA][OUT_NONE] = unsupported_node;
    	edgeTable[_DNET][OUT_NONE] = unsupported_node;
    	edgeTable[_JAVA][OUT_PIPELINE] = unsupported_node;
    	edgeTable[_DNET][OUT_PIPELINE] = unsupported_node;
    	edgeTable[_DNET][OUT_FO] = unsupported_node;
    	edgeTable[_JAVA][OUT_WARN] = unsupported_node;
    	edgeTable[_DNET][OUT_WARN] = unsupported_node;
    	edgeTable[_JAVA][OUT_PARSE] = unsupported_node;
    	edgeTable[_DNET][OUT_PARSE] = unsupported_node;
    	edgeTable[_JAVA][OUT_SERIALIZE] = unsupported_node;
    	edgeTable[_DNET][OUT_SERIALIZE] = unsupported_node;
    	edgeTable[_JAVA][OUT_CHOOSE] = unsupported_node;
    	edgeTable[_DNET][OUT_CHOOSE] = unsupported_node;
    	edgeTable[_JAVA][OUT_DDXQ_VAL] = unsupported_node;
    	edgeTable[_DNET][OUT_DDXQ_VAL] = unsupported_node;
    }
    
    /**
     * Builds the edge between one source node and one port of a sink node. Each constructed edge
     * receives eTree and both node generators. An out-of-range language or port number throws
     * ArrayIndexOutOfBoundsException instead of InlineUnsupportedException.
     */
    static EdgeGen createEdge(ExecTree eTree, int language, NodeGen sourceNodeGen, PipelineNode.PortInfo sourcePortInfo, NodeGen sinkNodeGen, PipelineNode.PortInfo sinkPortInfo) {
	int opt = sourceNodeGen.getOutputPortType();
	// The source's port type comes from its node alone, while the sink's port type depends on
	// which sink port the edge attaches to, so sinkPortInfo is passed along.
	int ipt = sinkNodeGen.getInputPortType(sinkPortInfo);
	// Example: for language _JAVA, a CONVTO source (opt 1) and a sink on IN_SAXON_XSL_NODE_PARM
	// (ipt 3), the cell is EDGE_TINYTREE, so a TinyTreeEdge is returned.
	switch(edgeTable[language][opt][ipt]) {
	case EDGE_SAX:
	    return (new SAXEdge(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_STRING:
		// One table kind has two representations: a source that needs a binary result gets a
		// byte-array edge, and any other source gets a String edge.
		if(sourceNodeGen.requiresBinaryResult()) {
		    return (new ByteArrayEdge(eTree, sourceNodeGen, sinkNodeGen));
		} else {
		    return (new StringEdge(eTree, sourceNodeGen, sinkNodeGen));
		}
	case EDGE_TINYTREE:
	    return (new TinyTreeEdge(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_DOM:
	    return (new DOMEdge(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_XDM_DEST:
	    return (new DOMEdge.XdmDestinationEdge(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_FILE:
	    // EDGE_FILE occurs in no table row, so reaching it is reported through unexpected with the
	    // raw indexes and the cell value.
	    throw unexpected(language, opt, ipt);
	// EDGE_DOM_NET, EDGE_XDM_DEST and EDGE_XMLRDR_DOM build nested edge classes whose names refer
	// to Xdm types, each chosen directly by its cell value.
	case EDGE_DOM_NET:
		return (new DOMEdge.XdmNodeEdge(eTree, sourceNodeGen, sinkNodeGen)); 
	case EDGE_OUT_STRM:
	    return (new OutputStreamEdge(eTree, sourceNodeGen, sinkNodeGen)); 
	case EDGE_OUT_STRM_NET:
	    return (new OutputStreamEdge.Net(eTree, sourceNodeGen, sinkNodeGen)); 
	case EDGE_PIPE_OUT:
	    return (new PipelineOutputEdge(eTree, sourceNodeGen, sinkNodeGen)); 
	case EDGE_PIPE_OUT_NET:
	    return (new PipelineOutputEdge.Net(eTree, sourceNodeGen, sinkNodeGen)); 
	case EDGE_STR_NET:
		if(sourceNodeGen.requiresBinaryResult()) {
		    return (new ByteArrayEdge.Net(eTree, sourceNodeGen, sinkNodeGen));
		} else {
		    return (new StringEdge.Net(eTree, sourceNodeGen, sinkNodeGen));
		}	
	case EDGE_TMPFILE_STRM:
		return (new TempFileEdge.TempFileWithStream(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_TMP_NET:
	    return (new TempFileEdge.Net(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_TMPFILE:
	    return (new TempFileEdge(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_XMLRDR:
	    return (new XmlReaderEdge(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_XMLRDR_NET:
	    return (new XmlReaderEdge.Net(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_XMLRDR_DOM:
	    return (new XmlReaderEdge.XmlReaderToXdmNode(eTree, sourceNodeGen, sinkNodeGen));
	case EDGE_FILE_INPUT:
	case EDGE_FILE_OUTPUT:
	case EDGE_IN_STRM:
	case EDGE_PIPE_IN:
	case EDGE_STR_INPUT:
	case EDGE_URL_INPUT:
	case EDGE_URL_OUTPUT:
		// These endpoint kinds appear in no table row either, and like EDGE_FILE they are reported
		// as internal errors through unexpected.
		throw unexpected(language, opt, ipt);
	case EDGE_XMLWTR:
	    // Only _DNET rows contain EDGE_XMLWTR, and it builds the Net variant of XmlWriterEdge.
	    return (new XmlWriterEdge.Net(eTree, sourceNodeGen, sinkNodeGen));			
	case EDGE_XQSEQ:
	    return (new XQSequenceEdge(eTree, sourceNodeGen, sinkNodeGen));			
	case EDGE_XQSEQ_NET:
	    return (new XQSequenceEdge.Net(eTree, sourceNodeGen, sinkNodeGen));		
	// EDGE_REUSE cells come from validator and pipeline-input sources and are not turned into
	// edges here. Reaching this case throws through unexpected.
	case EDGE_REUSE:
	    throw unexpected(language, opt, ipt);
	// The two node types do not fit together: the message names both the source and the sink, and
	// the exception is tied to the source node.
	case EDGE_ILLOGICAL:
	    throw new InlineUnsupportedException(sourceNodeGen.getPipelineNode(), Translate.format("pp.id.Unsupport6", sourceNodeGen.getPipelineNode().getName(), sinkNodeGen.getPipelineNode().getName()));
	case EDGE_LIBRARY:
	    // No inline support for the source: the message names only the source node.
	    throw new InlineUnsupportedException(sourceNodeGen.getPipelineNode(), Translate.format("pp.id.Unsupport3", sourceNodeGen.getPipelineNode().getName()));
	case EDGE_UNKNOWN:
	default:
	    // Handles EDGE_UNKNOWN, EDGE_INTERNAL_ERR and any byte without its own case label, such as
	    // every cell in the IN_STOP column.
	    throw new InlineUnsupportedException(sourceNodeGen.getPipelineNode(), Translate.format("pp.id.InternalErr", sourceNodeGen.getPipelineNode().getName()));
	}
    }

    /**
     * It should not be possible for this to occur.
     */
    private static InlineUnsupportedException unexpected(int language, int opt, int ipt) {
	// Throws rather than returns. The declared return type lets callers write throw
	// unexpected(...), which the compiler treats as ending the case. The message carries the
	// language, both port numbers and the raw cell value as decimal strings, and no pipeline node
	// is attached.
	throw new InlineUnsupportedException(null, Translate.format("pp.id.InternalErr3", Integer.toString(language), Integer.toString(opt), Integer.toString(ipt), Integer.toString(edgeTable[language][opt][ipt])));
    }

}
