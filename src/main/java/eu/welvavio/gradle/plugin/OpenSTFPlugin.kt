/*
 * Extension helpers for a Gradle project: run a command from the root directory and return its
 * output, read root extra properties, and load or overwrite the root's session.properties.
 * openSTFSetRemoteDevice writes the file that openSTFProperties reads.
 */
package eu.welvavio.gradle.plugin

import java.util.Properties
import java.util.concurrent.TimeUnit

import org.gradle.api.Project
import org.gradle.kotlin.dsl.extra

private const val REMOTE_DEVICE = "REMOTE_DEVICE"

/**
 * Arguments are split on single spaces, so quoted arguments are not kept together.
 */
fun Project.runCommand(command: String): String {
    return ProcessBuilder()
        .command(command.split(" "))
        .directory(this.project.rootDir)
        .redirectOutput(ProcessBuilder.Redirect.PIPE)
        .redirectError(ProcessBuilder.Redirect.PIPE)
        .start()
        .let {
            it.inputStream
                .let { stream ->
                    // give the command up to a minute to finish, else stop it, before collecting its output
                    if (!it.waitFor(60, TimeUnit.SECONDS)) it.toHandle().destroyForcibly()
                    stream.bufferedReader().readText()
                }
                .also { _ -> it.destroy() }
        }
}

fun Project.getProp(name: String, defaultValue: String? = null): String? {
    return this.rootProject.extra.let {
        // The default is used only when the name is absent; a present non-String value fails the
        // cast.
        if (it.has(name)) it.get(name) as String else defaultValue
    }
}

fun Project.openSTFProperties(): Properties {
    val file = this.rootProject.file("./session.properties")

    return Properties()
        .also {

            // Throws if session.properties does not exist yet.
            file.inputStream()
                .use {
                    stream ->
                    it.load(stream)
                }
        }
}

fun Project.openSTFSetRemoteDevice(remoteDevice: String) {
    val file = this.rootProject.file("./session.properties")
    // Replaces the whole file, so "abc" leaves just REMOTE_DEVICE=abc.
    file.writeText("$REMOTE_DEVICE=$remoteDevice")
}
