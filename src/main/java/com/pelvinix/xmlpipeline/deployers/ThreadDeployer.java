/*
 * A JavaDeployer subclass whose only addition is a no-argument constructor.
 */
package com.pelvinix.xmlpipeline.deployers;

public class ThreadDeployer extends JavaDeployer {

    public ThreadDeployer() {
    }
}
