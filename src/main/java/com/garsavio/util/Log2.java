package com.garsavio.util;

/**
 * The name the android side uses for the agent's log; see Log.
 */
public class Log2 extends Log {
}
