/*
 * Describes an app's latest release: name, version string, numeric version code and a url.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class RomInfoResponse(val appName: String,
                           val latestVersion: String,
                           val latestVersionCode: Long,
                           val url: String) : Serializable
