/*
 * Abstract OCFContainer base with a container path and a RootFile slot, both set to null by its
 * constructor.
 */
package com.talbeza.util.epub;

public abstract class AbstractJSONContainer implements OCFContainer {
    
    private final String containerPath;
    private RootFile rootFile;
    
    public AbstractJSONContainer() {
        this.containerPath = null;
        this.rootFile = null;
    }
    
    final class RootFile {
        
    }
}
