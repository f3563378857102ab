/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.pelvinix.xmlpipeline.runtime;

public class DDXQSequenceImpl
{
}
