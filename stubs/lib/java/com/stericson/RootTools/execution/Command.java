package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' Command: shell command lines under an id. The shell running it sets its
 * state from its own thread; a command no shell has taken is neither executing nor finished.
 */
public abstract class Command {
    private final int _id;
    private final String[] _command;
    protected volatile boolean _executing;
    protected volatile boolean _finished;

    public Command(int id, String... command) {
        _id = id;
        _command = command;
    }

    public boolean isExecuting() {
        return _executing;
    }

    public boolean isFinished() {
        return _finished;
    }
}
