package com.stericson.RootTools.execution;

import java.io.IOException;

/**
 * Stand-in for RootTools' Shell: what RootTools.getShell hands out, taking commands to run in order.
 */
public interface Shell {
    /** Queues command and returns it, to be watched with isExecuting/isFinished. */
    Command add(Command command) throws IOException;
}
