// Stand-in for `extra` of Gradle's Kotlin DSL, which no registry serves: the extra properties of
// an ExtensionAware object, compiled with the plugin.
package org.gradle.kotlin.dsl

import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtraPropertiesExtension

val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties
