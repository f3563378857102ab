/*
 * Runs the inherited JAXP validation with Saxon's schema factory, making a new factory on every
 * getSchemaFactory call.
 */
package com.pelvinix.xmlpipeline.runtime;

import com.saxonica.jaxp.SchemaFactoryImpl;

import javax.xml.validation.SchemaFactory;

public class SaxonValidateOperation 
	extends JAXPValidateOperation {
		
	public SaxonValidateOperation(String name, Environment env) {
		super(name,env);
		}
		
	public SchemaFactory getSchemaFactory() {
		return new SchemaFactoryImpl();
}}
