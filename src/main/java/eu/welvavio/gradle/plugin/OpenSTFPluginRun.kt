/*
 * Drives OpenSTF device sessions from Gradle tasks. Each public method reads the same three
 * project properties, builds an OpenSTF client and lists devices. It then either claims a free
 * device and runs "adb connect" on it, or disconnects and releases devices. The session pair
 * shares state: createSessionDevice stores the claimed device's connect URL through
 * openSTFSetRemoteDevice, and disconnectFromSessionDevice later reads it back as REMOTE_DEVICE, so
 * the create call must come first. Every method blocks the calling thread through runBlocking and
 * throws IllegalStateException when any property is missing.
 */
package eu.welvavio.gradle.plugin

import eu.welvavio.openstf.OpenSTF
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.gradle.api.Project
import org.gradle.api.Task

class OpenSTFPluginRun(private val project: Project) {
    /**
     * These are read once at construction. If any of the three is null, every method throws before
     * contacting the server.
     */
    private val accessToken = project.getProp("STF_ACCESS_TOKEN")
    private val scheme = project.getProp("STF_REMOTE_SCHEME")
    private val host = project.getProp("STF_REMOTE_HOST_PORT")

    fun connectFirstDevice(task: Task) {
        runBlocking {
            if (accessToken != null && scheme != null && host != null) {
                val openStf = OpenSTF(scheme, host, accessToken)

                val devices = openStf.devices()

                // Takes the first device, in the order devices() returns them, that is present,
                // not in use and not already remote-connected.
                devices.firstOrNull {
                    !it.localInfo.using && it.localInfo.present && !it.localInfo.remoteConnect
                }?.run {
                    // Control is taken for 60 minutes first; remoteConnect then yields the URL
                    // that adb connects to.
                    control(60.minutes)
                    val remoteConnectUrl = remoteConnect()

                    val adbCmd = "adb connect $remoteConnectUrl"

                    project.runCommand(adbCmd)
                } ?: throw IllegalStateException("couldn't find a device")
            } else {
                throw IllegalStateException("check your STF_ACCESS_TOKEN, STF_REMOTE_SCHEME & STF_REMOTE_HOST_PORT values")
            }
        }
    }

    fun disconnectRemotes(task: Task) = runBlocking {
        if (accessToken != null && scheme != null && host != null) {
            val openStf = OpenSTF(scheme, host, accessToken)

            val devices = openStf.devices()

            // Keeps the first token of each "adb devices" line, splitting on space and then on
            // tab. For example, "host:7401\tdevice" gives "host:7401", and the header line gives
            // "List", which matches no device.
            val foundDevices = project.runCommand("adb devices").split("\n").map {
                it.split(" ").first().split("\t").firstOrNull()
            }.filterNotNull().run {
                // Keeps only the devices whose remoteConnectUrl appears among those serials.
                devices.filter {
                    any { target ->
                        target == it.localInfo.remoteConnectUrl
                    }
                }
            }

            foundDevices.forEach {
                // Failures are swallowed per device, so one failed disconnect or revoke does not
                // stop the rest.
                runCatching {
                    project.runCommand("adb disconnect ${it.localInfo.remoteConnectUrl}")
                    it.revoke()
                }
            }
        } else {
            throw IllegalStateException("check your STF_ACCESS_TOKEN, STF_REMOTE_SCHEME & STF_REMOTE_HOST_PORT values")
        }
    }

    fun createSessionDevice(task: Task) {
        runBlocking {
            if (accessToken != null && scheme != null && host != null) {
                val openStf = OpenSTF(scheme, host, accessToken)

                val devices = openStf.devices()

                devices.firstOrNull {
                    !it.localInfo.using && it.localInfo.present && !it.localInfo.remoteConnect
                }?.run {
                    control(60.minutes)

                    // Unlike connectFirstDevice, a null URL throws here. The trimmed text is what
                    // gets stored and passed to adb.
                    val remoteConnectUrl = remoteConnect()!!.trim()

                    val adbCmd = "adb connect $remoteConnectUrl"

                    // The URL is recorded before adb connects, so disconnectFromSessionDevice can
                    // find the device later.
                    project.openSTFSetRemoteDevice(remoteConnectUrl)

                    project.runCommand(adbCmd)
                } ?: throw IllegalStateException("couldn't find a device")
            } else {
                throw IllegalStateException("check your STF_ACCESS_TOKEN, STF_REMOTE_SCHEME & STF_REMOTE_HOST_PORT values")
            }
        }
    }

    fun disconnectFromSessionDevice(task: Task) {
        runBlocking {
            if (accessToken != null && scheme != null && host != null) {
                val properties = project.openSTFProperties()
                val remoteDevice: String? = properties.getProperty("REMOTE_DEVICE")

                val openStf = OpenSTF(scheme, host, accessToken)

                val devices = openStf.devices()

                devices.firstOrNull {
                    // If REMOTE_DEVICE is absent, remoteDevice is null and only a device whose
                    // current URL is also null matches.
                    it.current().remoteConnectUrl == remoteDevice
                }?.run {
                    // runCatching always yields a Result, so errors from adb or revoke are
                    // swallowed. Only a missing device reaches the throw.
                    runCatching {
                        project.runCommand("adb disconnect ${localInfo.remoteConnectUrl}")
                        revoke()
                    }
                } ?: throw IllegalStateException("couldn't find the device $remoteDevice")
            } else {
                throw IllegalStateException("check your STF_ACCESS_TOKEN, STF_REMOTE_SCHEME & STF_REMOTE_HOST_PORT values")
            }
        }
    }
}
