package com.alrolio

import com.alrolio.console.Console

/** A test that drives the app through the JS console and reads what it prints. */
abstract class ConsoleTest {
    protected val lines = mutableListOf<String>()
    protected val console = Console { lines.add(it) }

    /** Runs the commands; returns the lines they printed. */
    protected fun run(vararg commands: String): List<String> {
        val from = lines.size
        commands.forEach { console.run(it) }
        return lines.subList(from, lines.size).toList()
    }
}
