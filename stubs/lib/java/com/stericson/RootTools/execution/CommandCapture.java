package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' CommandCapture: a Command whose lines run in order; nothing here reads
 * their output.
 */
public class CommandCapture extends Command {
    public CommandCapture(int id, String... command) {
        super(id, command);
    }
}
